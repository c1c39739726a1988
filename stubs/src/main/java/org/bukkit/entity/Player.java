// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;

/** A player who is online. */
public interface Player extends LivingEntity, OfflinePlayer {

    InetSocketAddress getAddress();

    int getStatistic(Statistic statistic);

    boolean canSee(Player player);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    /** Paper's action bar for legacy text. */
    @Deprecated
    void sendActionBar(String message);

    void playSound(Location location, String sound, float volume, float pitch);
}
