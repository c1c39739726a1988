// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {
}
