// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit;

/** A point in a world. */
public class Location {

    private final World world;

    /**
     * x, y and z are dropped here; Bukkit's Location keeps them.
     */
    public Location(World world, double x, double y, double z) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
