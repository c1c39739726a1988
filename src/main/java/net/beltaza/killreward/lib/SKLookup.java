package net.beltaza.killreward.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Looks up other plugins at the moment they are needed.
 */
public final class SKLookup {

    /**
     * Static helpers only.
     */
    private SKLookup() {
    }

    /**
     * The plugin with this name, or {@code null} when none is installed.
     */
    public static Plugin find(String name) {
        // Asked on every call, so a plugin enabled or disabled after startup is seen.
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
