// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A plugin, as the server and other plugins see it. */
public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    /** A file packaged with the plugin, or null. */
    InputStream getResource(String filename);

    /** Copies a packaged file into the data folder. */
    void saveResource(String resourcePath, boolean replace);

    Logger getLogger();

    Server getServer();

    void onEnable();

    void onDisable();
}
