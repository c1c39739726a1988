/*
 * String helpers for text shown to players. apply fills %key% placeholders by plain text
 * replacement. chat turns an & followed by a letter from CODES into the section-sign form, and
 * actionBar sends the result of chat to a player.
 */
package net.beltaza.killreward.lib.text;

import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Text for players: placeholders and colour codes.
 */
public final class Text {

    /** The colour and format codes that may follow an {@code &}. */
    private static final String CODES = "0123456789abcdefklmnorx";

    /**
     * Static helpers only.
     */
    private Text() {
    }

    /** Fills each {@code %key%} with its value; unknown placeholders stay as written. */
    public static String apply(String text, Map<String, String> values) {
        if (text == null) return "";
        String out = text;
        for (Map.Entry<String, String> value : values.entrySet()) {
            // Keys are replaced in map order, so a value that itself contains %other% may be
            // filled by a later entry; a null value is written as the text null.
            out = out.replace("%" + value.getKey() + "%", String.valueOf(value.getValue()));
        }
        return out;
    }

    /** Turns {@code &} colour codes into the section-sign codes the client reads. */
    public static String chat(String text) {
        char[] chars = text.toCharArray();
        // Stops one character before the end, so a trailing & is left alone; "&Ahi" becomes
        // "§ahi", while "&&a" becomes "&§a".
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** Shows the text, colour codes turned, on the player's action bar. */
    public static void actionBar(Player player, String text) {
        player.sendActionBar(chat(text));
    }
}
