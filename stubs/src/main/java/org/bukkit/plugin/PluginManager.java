// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Keeps the plugins and hands events to their listeners. */
public interface PluginManager {

    /** The installed plugin of this name, or null. */
    Plugin getPlugin(String name);

    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);
}
