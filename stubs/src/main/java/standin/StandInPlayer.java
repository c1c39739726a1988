// Stand-in for a player on a Minecraft server (none can be had here): what it is told is printed
// as "[name] ...".
package standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** A player known to the stand-in server, online or not. */
final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    /** As an offline-mode server makes it: the same name always gets the same id. */
    private final UUID id;
    /** Permissions set on this player, which win over the plugin.yml defaults. */
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    volatile boolean op;
    volatile boolean online;
    volatile int minutesPlayed;
    volatile InetSocketAddress address;
    volatile World world;
    /** Set while the player's death is being handed out. */
    volatile Player killer;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[" + name + "] title: " + title + " | " + subtitle);
    }

    @Override
    public void sendActionBar(String message) {
        server.print("[" + name + "] action bar: " + message);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print("[" + name + "] sound: " + sound + " (volume " + volume + ", pitch " + pitch + ")");
    }

    @Override
    public boolean isPermissionSet(String node) {
        return permissions.containsKey(node);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) return set;
        String fallback = server.permissionDefault(node);
        // An undeclared permission, like one declared "op", is for operators only.
        if (fallback == null || fallback.equals("op")) return op;
        // Only true, op and not op are read here; Bukkit also takes spellings such as notop or
        // !op, which this stub answers with false.
        if (fallback.equals("not op")) return !op;
        return fallback.equals("true");
    }

    /**
     * The statistic asked for is ignored: every statistic reads as the play time set on join,
     * where Bukkit returns the one named.
     */
    @Override
    public int getStatistic(Statistic statistic) {
        // Ticks, 1200 to the minute.
        return minutesPlayed * 1200;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, 0, 64, 0);
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public boolean canSee(Player player) {
        // Always true in this stub, whereas Bukkit answers false for a player hidden from this
        // one.
        return true;
    }

    @Override
    public EntityScheduler getScheduler() {
        throw new UnsupportedOperationException("The stand-in server is not Folia");
    }
}
