package net.beltaza.killreward;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Killstreaks - who kills the most without dying gets more.
 *
 * The tiers below multiply the reward from a certain streak upward.
 *
 * streak:
 *   enabled: true
 *   multipliers:
 *     - streak: 10
 *       multiplier: 1.5
 *     - streak: 25
 *       multiplier: 2
 *   broadcast:
 *     enabled: true
 *     from: 5
 *     every: 5
 */
public final class Streaks {

    /** from is at least 2 - a streak does not start at 1. */
    private record Stufe(int from, double multiplier) {}

    private final boolean enabled;
    /** Sorted descending, so the first hit is the highest matching tier. */
    private final List<Stufe> stufen = new ArrayList<>();
    private final boolean broadcastEnabled;
    private final int broadcastFrom;
    private final int broadcastEvery;

    public Streaks(ConfigurationSection section, Logger logger) {
        // A missing section switches streaks off entirely; inside a section "enabled" defaults to
        // true.
        this.enabled = section != null && section.getBoolean("enabled", true);

        if (section != null) {
            for (Map<?, ?> map : section.getMapList("multipliers")) {
                // A missing or non-numeric value reads as 0, which the check below rejects; a
                // fractional streak is truncated, so 10.9 becomes tier 10.
                int streak = map.get("streak") instanceof Number n ? n.intValue() : 0;
                double multiplier = map.get("multiplier") instanceof Number n ? n.doubleValue() : 0;

                if (streak < 2) {
                    logger.warning("streak.multipliers: 'streak: " + streak
                            + "' is ignored - a tier starts at 2 or higher.");
                    continue;
                }
                if (multiplier <= 0) {
                    logger.warning("streak.multipliers: 'streak: " + streak
                            + "' has no usable multiplier and is ignored.");
                    continue;
                }
                stufen.add(new Stufe(streak, multiplier));
            }
            // Descending order lets multiplier() stop at the first match: with tiers 10 → 1.5 and
            // 25 → 2, streak 30 gets 2, streak 12 gets 1.5 and streak 9 gets 1. The sort is
            // stable, so of two tiers with the same streak the one listed first wins.
            stufen.sort(Comparator.comparingInt(Stufe::from).reversed());
        }

        ConfigurationSection broadcast = section == null ? null : section.getConfigurationSection("broadcast");
        this.broadcastEnabled = broadcast != null && broadcast.getBoolean("enabled", true);
        // A "from" below 2 becomes 2 and an "every" below 1 becomes 1, which keeps the modulo in
        // announces() from dividing by zero.
        this.broadcastFrom = Math.max(2, broadcast == null ? 5 : broadcast.getInt("from", 5));
        this.broadcastEvery = Math.max(1, broadcast == null ? 5 : broadcast.getInt("every", 5));
    }

    public boolean enabled() {
        return enabled;
    }

    /** Multiplier for the current streak. 1 if above no threshold. */
    public double multiplier(int streak) {
        if (!enabled) {
            return 1;
        }
        for (Stufe stufe : stufen) {
            if (streak >= stufe.from) {
                return stufe.multiplier;
            }
        }
        return 1;
    }

    /** Whether this streak is announced: from broadcastFrom on, every broadcastEvery kills. */
    public boolean announces(int streak) {
        if (!enabled || !broadcastEnabled || streak < broadcastFrom) {
            return false;
        }
        // With from 5 and every 5, streaks 5, 10 and 15 are announced; with from 7 and every 3,
        // streaks 7, 10 and 13.
        return (streak - broadcastFrom) % broadcastEvery == 0;
    }

    /** Whether a death with this streak is worth an announcement. */
    public boolean announcesLoss(int streak) {
        // Unlike announces(), this ignores the "every" step: any streak at or above broadcastFrom
        // counts.
        return enabled && broadcastEnabled && streak >= broadcastFrom;
    }

    /** 2.5 stays 2.5, 2.0 becomes 2. */
    public static String format(double value) {
        // Only whole values drop the decimal part; NaN never equals itself and is printed as is.
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }
}
