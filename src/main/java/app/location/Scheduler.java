package app.location;

/**
 * Schedules periodic work when schedule() is called.
 */
public interface Scheduler {
    void schedule();
}
