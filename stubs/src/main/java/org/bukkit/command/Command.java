// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit.command;

/** A command of the server. */
public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
