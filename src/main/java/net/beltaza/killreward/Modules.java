/*
 * Reads the announcement config once into fixed fields and replays it for each player. The
 * constructor pulls the chat, action bar, title, subtitle and timing subsections; send expands
 * placeholders through Text and shows each enabled module to one player; silent lets a caller skip
 * a broadcast when nothing would appear. A missing announcements section leaves every module off.
 */
package net.beltaza.killreward;

import java.util.List;
import java.util.Map;

import net.beltaza.killreward.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The announcement modules - chat lines, the action bar, and the title/subtitle
 * lines - read once from the config.
 */
public final class Modules {

    private final boolean chatOn;
    private final List<String> chat;
    private final boolean barOn;
    private final String bar;
    private final boolean titleOn;
    private final String title;
    private final boolean subtitleOn;
    private final String subtitle;
    /**
     * Title timings in ticks, passed unchanged to sendTitle.
     */
    private final int fadeIn, stay, fadeOut;

    public Modules(ConfigurationSection announcements) {
        // Each subsection is null when the parent or its key is absent, and every later read
        // checks for null.
        ConfigurationSection chatSec = announcements == null ? null : announcements.getConfigurationSection("chat");
        ConfigurationSection barSec = announcements == null ? null : announcements.getConfigurationSection("actionbar");
        ConfigurationSection titleSec = announcements == null ? null : announcements.getConfigurationSection("title");
        ConfigurationSection subSec = announcements == null ? null : announcements.getConfigurationSection("subtitle");
        ConfigurationSection timing = announcements == null ? null : announcements.getConfigurationSection("title-timing");

        this.chatOn = chatSec != null && chatSec.getBoolean("enabled", false);
        // Copied at load time, so later changes to the config do not alter what is sent.
        this.chat = chatSec == null ? List.of() : List.copyOf(chatSec.getStringList("message"));

        this.barOn = barSec != null && barSec.getBoolean("enabled", false);
        // The action bar, title and subtitle use only the first non-empty line of their message
        // list, and later lines are ignored.
        this.bar = firstLine(barSec);

        this.titleOn = titleSec != null && titleSec.getBoolean("enabled", false);
        this.title = firstLine(titleSec);

        this.subtitleOn = subSec != null && subSec.getBoolean("enabled", false);
        this.subtitle = firstLine(subSec);

        this.fadeIn = timing == null ? 10 : Math.max(0, timing.getInt("fade-in-ticks", 10));
        // Stay is floored at 1 but the fades at 0. For example, stay-ticks -5 becomes 1, while
        // fade-in-ticks -5 becomes 0.
        this.stay = timing == null ? 40 : Math.max(1, timing.getInt("stay-ticks", 40));
        this.fadeOut = timing == null ? 10 : Math.max(0, timing.getInt("fade-out-ticks", 10));
    }

    private static String firstLine(ConfigurationSection sec) {
        if (sec == null) return "";
        for (String line : sec.getStringList("message")) {
            if (line != null && !line.isEmpty()) return line;
        }
        return "";
    }

    /** Whether every module is disabled or empty - then there is nothing to broadcast. */
    public boolean silent() {
        // A module also counts as silent when it is enabled but its text is empty. So chat turned
        // on with an empty message list still leaves this true if the other modules are off.
        return (!chatOn || chat.isEmpty())
                && (!barOn || bar.isEmpty())
                && (!titleOn || title.isEmpty())
                && (!subtitleOn || subtitle.isEmpty());
    }

    /**
     * Send the enabled modules to one player, expanding the placeholders in
     * {@code vars}. Chat lines carry the prefix; the action bar and the title
     * carry none. Empty chat lines are sent as blank lines.
     */
    public void send(Player p, String prefix, Map<String, String> vars) {
        if (p == null) return;
        if (chatOn) {
            for (String line : chat) {
                // Blank lines skip the prefix and placeholders, so spacer lines stay empty.
                if (line == null || line.isEmpty()) {
                    p.sendMessage("");
                } else {
                    p.sendMessage(Text.chat(Text.apply(prefix + line, vars)));
                }
            }
        }
        if (barOn && !bar.isEmpty()) {
            Text.actionBar(p, Text.apply(bar, vars));
        }
        String t = titleOn ? Text.apply(title, vars) : "";
        String s = subtitleOn ? Text.apply(subtitle, vars) : "";
        // Title and subtitle go out in one call, which is skipped only when both expand to empty
        // text.
        if (!t.isEmpty() || !s.isEmpty()) {
            p.sendTitle(Text.chat(t), Text.chat(s), fadeIn, stay, fadeOut);
        }
    }
}
