// Stand-in for Bukkit's scheduler: 20 ticks a second, async tasks on pool threads.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	ScheduledExecutorService ex = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "Scheduler");
		t.setDaemon(true);
		return t;
	});
	Map<Integer, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
	AtomicInteger ids = new AtomicInteger();

	public int scheduleAsyncRepeatingTask(JavaPlugin p, Runnable r, long delay, long period) {
		int id = ids.incrementAndGet();
		tasks.put(id, ex.scheduleAtFixedRate(() -> {
			try {
				r.run();
			} catch (RuntimeException e) {
				p.getLogger().log(Level.WARNING, "Task " + id + " failed", e);
			}
		}, delay * 50, period * 50, TimeUnit.MILLISECONDS));
		return id;
	}

	public void cancelTask(int id) {
		ScheduledFuture<?> f = tasks.remove(id);
		if (f != null) {
			f.cancel(false);
		}
	}
}
