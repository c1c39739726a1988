/*
 * Forwards Bukkit events to KillRewardPlugin. A death calls onKill with the victim and its killer,
 * then onDeath with the victim. A join stores the player's current name under its UUID in the
 * plugin's store.
 */
package net.beltaza.killreward;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Hands the server's events to the plugin: every player death, with its
 * killer if there was one, and every join, which refreshes the stored name.
 */
final class KillRewardListener implements Listener {

    private final KillRewardPlugin plugin;

    KillRewardListener(KillRewardPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // getKiller() is null for a death without a player behind it; onKill ignores those.
        plugin.onKill(victim, victim.getKiller());
        // Runs for every death, with or without a killer, and always after onKill for that same
        // death.
        plugin.onDeath(victim);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // A renamed player is found by the new name in check and reset.
        plugin.store().remember(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }
}
