// Stand-in for the Paper API's BukkitScheduler: tasks run on the main thread from the server's tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private int nextId = 1;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1L);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    /** A delay below one tick still waits for the next tick, as on a real server. */
    private BukkitTask schedule(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(nextId++, plugin, task,
                Bukkit.getServer().getCurrentTick() + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(task -> task.plugin() == plugin).forEach(BukkitTask::cancel);
    }

    /** Runs, in the order they were scheduled, the tasks due by this tick. */
    public void runDue(long tick) {
        for (BukkitTask task : List.copyOf(tasks)) {
            if (task.isCancelled() || task.nextRun() > tick) {
                continue;
            }
            try {
                task.task().run();
            } catch (RuntimeException exception) {
                Bukkit.getServer().print("Task " + task.getTaskId() + " of " + task.plugin().getName() + " threw " + exception);
                exception.printStackTrace(System.out);
            }
            if (task.period() > 0) {
                task.nextRun(tick + task.period());
            } else {
                task.cancel();
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
