// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit.plugin;

/** Services that plugins provide to each other. */
public interface ServicesManager {

    /** The provider of the service, or null when none is registered. */
    <T> T load(Class<T> service);
}
