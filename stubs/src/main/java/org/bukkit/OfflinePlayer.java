// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit;

import java.util.UUID;

/** A player who has been on the server, online now or not. */
public interface OfflinePlayer {

    UUID getUniqueId();
}
