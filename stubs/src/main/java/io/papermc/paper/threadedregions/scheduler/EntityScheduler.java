// Stand-in for the Paper/Folia API (no registry here serves it): only the members SKKillReward calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Folia's scheduler that follows one entity, on the thread that owns it. */
public interface EntityScheduler {

    /** Null when the entity is gone; then retired runs instead, if given. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
