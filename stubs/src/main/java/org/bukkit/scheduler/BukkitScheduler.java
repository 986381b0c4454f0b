// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs tasks by server tick; the host calls tick() twenty times a second. A task runs on a later
 * tick than the one that scheduled it, never at once.
 */
public final class BukkitScheduler {

    private final List<ScheduledTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return schedule(plugin, task, 1L, 0L);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0L);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(ScheduledTask::cancel);
    }

    /** Host side: one server tick. A task that throws is logged and the others still run. */
    public void tick() {
        currentTick++;
        for (ScheduledTask task : List.copyOf(tasks)) {
            if (task.cancelled || task.nextRun > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.nextRun += task.period;
            } else {
                task.cancel();
            }
            try {
                task.runnable.run();
            } catch (RuntimeException exception) {
                Bukkit.getLogger().log(Level.WARNING, "A scheduled task threw", exception);
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    private BukkitTask schedule(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        // A disabled plug-in can still schedule here; Bukkit throws for that.
        ScheduledTask task = new ScheduledTask(plugin, runnable, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    private static final class ScheduledTask implements BukkitTask {

        private final JavaPlugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        private ScheduledTask(JavaPlugin plugin, Runnable runnable, long nextRun, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
