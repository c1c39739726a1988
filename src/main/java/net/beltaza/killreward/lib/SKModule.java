package net.beltaza.killreward.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base class for a plugin module with its own commands and its own plugin folder.
 */
public abstract class SKModule extends JavaPlugin {

    /**
     * Switches this module off.
     */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * Whether the command is registered by this module.
     */
    protected final boolean owns(PluginCommand command) {
        // A null command counts as not owned; ownership is identity with this module instance.
        return command != null && equals(command.getPlugin());
    }
}
