// Stand-in for the PlaceholderAPI API (no registry here serves it): only the members SKKillReward calls.
package me.clip.placeholderapi.expansion;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

/** A set of placeholders %identifier_params% that a plugin answers. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered when PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    public List<String> getPlaceholders() {
        return List.of();
    }

    /** The value of %identifier_params%, or null when it is not known. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers the expansion with PlaceholderAPI; false when it is refused. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
