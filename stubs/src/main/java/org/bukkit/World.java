// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit;

/** A world of the server. */
public interface World {

    String getName();
}
