// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit;

/** The statistics the server keeps per player. */
public enum Statistic {
    /** Time played, in ticks despite its name. */
    PLAY_ONE_MINUTE
}
