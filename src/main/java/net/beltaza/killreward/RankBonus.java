package net.beltaza.killreward;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.permissions.Permissible;

/**
 * A payout multiplier taken from the killer's permissions: numbered nodes under
 * a prefix, and named nodes with their own multiplier.
 *
 * <p>The strongest match wins rather than the first one met.</p>
 */
public final class RankBonus {

    /** Under the default prefix, numbered levels up to this one need not be set explicitly. */
    private static final int DECLARED = 5;
    private static final String DEFAULT_PREFIX = "skkillreward.multiplier.";

    private final String numericPrefix;
    private final int numericHighest;
    /** Named permission nodes and the multiplier each one pays. */
    private final Map<String, Double> named = new LinkedHashMap<>();

    public RankBonus(ConfigurationSection cfg, Logger log) {
        // An empty prefix turns numbered levels off entirely.
        this.numericPrefix = cfg == null
                ? "" : String.valueOf(cfg.getString("numeric-permission-prefix", "")).trim();
        // Clamped to 0..64: this decides how many permission checks run per payout.
        this.numericHighest = cfg == null ? 0
                : Math.max(0, Math.min(64, cfg.getInt("numeric-highest-checked", 0)));

        ConfigurationSection perms = cfg == null ? null : cfg.getConfigurationSection("permissions");
        for (String node : leafKeys(perms)) {
            double m = perms.getDouble(node, 1.0);
            if (m > 1.0) named.put(node, m);
            else log.warning("rank-bonus.permissions." + node + " is " + m
                    + " - a multiplier of 1 or less never wins, so it is ignored.");
        }
    }

    /**
     * Deep keys, so nested sections become dotted paths that read as permission nodes.
     */
    private static List<String> leafKeys(ConfigurationSection s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        for (String k : s.getKeys(true)) {
            if (!s.isConfigurationSection(k)) out.add(k);
        }
        return out;
    }

    /** The multiplier this player earns; never below 1.0. */
    public double multiplierFor(Permissible p) {
        if (p == null) return 1.0;
        double best = 1.0;

        if (!numericPrefix.isEmpty()) {
            // Highest numbered level first; the first one held wins.
            for (int i = numericHighest; i >= 2; i--) {
                // Low levels under the default prefix also count when only
                // inherited; every other numbered node must be set explicitly.
                boolean aliasedDonor = i <= DECLARED
                        && DEFAULT_PREFIX.equals(numericPrefix);
                // Explicit unless it is a low level under the default prefix.
                if (Perms.has(p, numericPrefix + i, !aliasedDonor)) {
                    best = i;
                    break;
                }
            }
        }

        for (Map.Entry<String, Double> e : named.entrySet()) {
            // A named node replaces the numbered level only when it pays more and is explicitly
            // set.
            if (e.getValue() > best && Perms.has(p, e.getKey(), true)) best = e.getValue();
        }
        return best;
    }
}
