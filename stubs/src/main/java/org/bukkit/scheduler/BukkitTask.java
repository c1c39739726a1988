// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit.scheduler;

/** A task on the server's scheduler. */
public interface BukkitTask {

    void cancel();
}
