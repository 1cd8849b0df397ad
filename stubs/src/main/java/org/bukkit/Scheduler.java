// Stand-in for the Bukkit API: runs plug-in tasks on the server's main thread, at the tick they are due.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class Scheduler {

    private record Task(long due, Runnable run) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    /** Runs the task on the next tick; like runTaskLater, it may be called from any thread. */
    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    /**
     * Returns no task that can be cancelled, unlike Bukkit's BukkitTask.
     */
    public synchronized void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(tick + Math.max(1, delay), task));
    }

    void tick() {
        List<Task> due;
        synchronized (this) {
            tick++;
            due = tasks.stream().filter(task -> task.due <= tick).toList();
            tasks.removeAll(due);
        }
        due.forEach(task -> task.run.run());
    }
}
