/*
 * Logs one line when a plugin is up, built from the plugin's name and the version in its
 * description, as "<name> <version> is up.".
 */
package net.beltaza.killreward.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * The suite's word that a plugin is up.
 */
public final class Startup {

    /**
     * Static helpers only.
     */
    private Startup() {
    }

    /** Reports that the plugin has started, with its version. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " is up.");
    }
}
