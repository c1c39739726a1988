/*
 * Chooses once, at class load, between Folia's region schedulers and the Bukkit scheduler,
 * depending on whether a Folia class can be loaded. Outside Folia, both per-player and global work
 * go to the main thread, and they run at once when the caller is already on it. Task hides which
 * scheduler's handle stands behind a timer, so callers can cancel either kind the same way.
 */
package net.beltaza.killreward.lib.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs work on the right thread: Folia's region threads where the server is
 * Folia, the main thread everywhere else.
 */
public final class Scheduler {

    /** A repeating task that can be stopped. */
    public interface Task {
        void cancel();
    }

    /** Folia is told by its region classes being present. */
    private static final boolean FOLIA = present("io.papermc.paper.threadedregions.RegionizedServer");

    /**
     * Static helpers only.
     */
    private Scheduler() {
    }

    private static boolean present(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean folia() {
        return FOLIA;
    }

    /** Runs the work every {@code periodTicks}, first after {@code delayTicks}. */
    public static Task timer(Plugin plugin, Runnable work, long delayTicks, long periodTicks) {
        if (FOLIA) {
            ScheduledTask task = Bukkit.getGlobalRegionScheduler()
                    .runAtFixedRate(plugin, ignored -> work.run(), Math.max(1, delayTicks), periodTicks);
            // The handle's cancel method becomes the Task, so callers never touch ScheduledTask or
            // BukkitTask.
            return task::cancel;
        }
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, work, delayTicks, periodTicks);
        return task::cancel;
    }

    /** Runs the work on the thread that owns the player. */
    public static void atEntity(Plugin plugin, Player player, Runnable work) {
        if (FOLIA) {
            // The retired callback is null, so the work is dropped when the player's entity is
            // gone, for example after a quit, instead of running elsewhere.
            player.getScheduler().run(plugin, ignored -> work.run(), null);
        } else {
            main(plugin, work);
        }
    }

    /** Runs the work on Folia's global region. */
    public static void global(Plugin plugin, Runnable work) {
        if (FOLIA) {
            // Queued on Folia's single global region thread, not on any player's region.
            Bukkit.getGlobalRegionScheduler().execute(plugin, work);
        } else {
            main(plugin, work);
        }
    }

    /**
     * Off the main thread the work is queued for the next tick; on it, the work runs inline before
     * this call returns.
     */
    private static void main(Plugin plugin, Runnable work) {
        // Already on the main thread, the work runs at once rather than a tick later.
        if (Bukkit.isPrimaryThread()) {
            work.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, work);
        }
    }
}
