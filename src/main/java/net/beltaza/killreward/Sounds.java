package net.beltaza.killreward;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The configured sounds, loaded once as (sound, volume, pitch) triples keyed by
 * their config section name.
 */
public final class Sounds {

    private record Cue(String key, float volume, float pitch) {}

    private final Map<String, Cue> byKey = new HashMap<>();

    public Sounds(ConfigurationSection cfg) {
        if (cfg == null) return;
        // Entries are keyed by section name, not by sound; keys that are not sections are ignored.
        for (String name : cfg.getKeys(false)) {
            ConfigurationSection sec = cfg.getConfigurationSection(name);
            if (sec == null) continue;
            // Trimmed and lowercased; a section without a name is skipped.
            String key = sec.getString("name", "").trim().toLowerCase(Locale.ROOT);
            if (key.isEmpty()) continue;
            // Kept as a sound key string and resolved by the client when played.
            byKey.put(name, new Cue(key,
                    (float) sec.getDouble("volume", 1.0),
                    (float) sec.getDouble("pitch", 1.0)));
        }
    }

    public void play(Player p, String name) {
        Cue cue = byKey.get(name);
        // An unknown name or a missing player plays nothing.
        if (cue == null || p == null) return;
        p.playSound(p.getLocation(), cue.key(), cue.volume(), cue.pitch());
    }
}
