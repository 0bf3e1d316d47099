// Stand-in for the Paper API's BukkitTask: a scheduled task that can be cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitTask {
    private final int id;
    private final JavaPlugin plugin;
    private final Runnable task;
    private final long period;
    private long nextRun;
    private boolean cancelled;

    BukkitTask(int id, JavaPlugin plugin, Runnable task, long nextRun, long period) {
        this.id = id;
        this.plugin = plugin;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return id;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * This is package-private here, while Paper's BukkitTask exposes the owner through getOwner().
     */
    JavaPlugin plugin() {
        return plugin;
    }

    Runnable task() {
        return task;
    }

    long period() {
        return period;
    }

    long nextRun() {
        return nextRun;
    }

    void nextRun(long nextRun) {
        this.nextRun = nextRun;
    }
}
