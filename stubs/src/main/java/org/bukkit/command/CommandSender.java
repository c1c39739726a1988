// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

/** Whoever runs a command: a player or the console. */
public interface CommandSender extends Permissible {

    void sendMessage(String message);

    String getName();
}
