// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /**
     * Runs the task after delay ticks, then every period ticks.
     */
    void runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
