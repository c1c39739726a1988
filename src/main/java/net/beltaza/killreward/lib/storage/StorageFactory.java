/*
 * Opens a Storage on a file inside the plugin's data folder. The file name comes from the storage
 * settings section, with data.yml as the fallback.
 */
package net.beltaza.killreward.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Builds the storage that a plugin's {@code storage} settings describe.
 */
public final class StorageFactory {

    /** The file used when the settings name none. */
    private static final String DEFAULT_FILE = "data.yml";

    /**
     * Static helpers only.
     */
    private StorageFactory() {
    }

    /** The storage in the plugin's folder; a missing section means the defaults. */
    public static Storage baue(Plugin plugin, ConfigurationSection settings) {
        // A null section and a section without a file key both give data.yml; any name given
        // resolves relative to the data folder.
        String name = settings == null ? DEFAULT_FILE : settings.getString("file", DEFAULT_FILE);
        return new Storage(new File(plugin.getDataFolder(), name));
    }
}
