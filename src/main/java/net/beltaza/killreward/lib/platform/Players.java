/*
 * Static helpers over Bukkit's online players. each hands one action per player to
 * Scheduler.atEntity, so on Folia it runs on that player's region thread and elsewhere on the main
 * thread. visibleNames collects the names a sender is allowed to see.
 */
package net.beltaza.killreward.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The online players, reached in a way that also holds on Folia.
 */
public final class Players {

    /**
     * Static helpers only.
     */
    private Players() {
    }

    /** Does something for every online player, each on the thread that owns it. */
    public static void each(Plugin plugin, Consumer<Player> action) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each action is scheduled on its own; on Folia they run later and in no fixed order,
            // so each() can return before any of them has run.
            Scheduler.atEntity(plugin, player, () -> action.accept(player));
        }
    }

    /** The names of the online players the sender can see; the console sees everyone. */
    public static List<String> visibleNames(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A sender that is not a player, such as the console, skips the canSee check and gets
            // every name.
            if (!(sender instanceof Player viewer) || viewer.canSee(player)) names.add(player.getName());
        }
        return names;
    }
}
