// Stand-in for the Paper/Folia API (no registry here serves it): only the members SKKillReward calls.
package io.papermc.paper.threadedregions.scheduler;

/** A task handed to one of Folia's schedulers. */
public interface ScheduledTask {

    CancelledState cancel();

    /** What a call to cancel() did. */
    enum CancelledState {
        CANCELLED_BY_CALLER,
        CANCELLED_ALREADY,
        NEXT_RUNS_CANCELLED,
        NEXT_RUNS_CANCELLED_ALREADY,
        RUNNING,
        ALREADY_EXECUTED
    }
}
