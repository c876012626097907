// Stand-in for Bukkit's scheduler: 20 ticks a second, async tasks on pool threads, sync tasks on
// the one server thread.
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
	public static final String MAIN = "Server thread";
	ScheduledExecutorService ex = pool(2, "Scheduler"), main = pool(1, MAIN);
	Map<Integer, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
	AtomicInteger ids = new AtomicInteger();

	static ScheduledExecutorService pool(int n, String name) {
		return Executors.newScheduledThreadPool(n, r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		});
	}

	static Runnable task(JavaPlugin p, Runnable r, int id) {
		return () -> {
			try {
				r.run();
			} catch (RuntimeException e) {
				p.getLogger().log(Level.WARNING, "Task " + id + " failed", e);
			}
		};
	}

	public int scheduleAsyncRepeatingTask(JavaPlugin p, Runnable r, long delay, long period) {
		int id = ids.incrementAndGet();
		tasks.put(id, ex.scheduleAtFixedRate(task(p, r, id), delay * 50, period * 50, TimeUnit.MILLISECONDS));
		return id;
	}

	public int scheduleSyncDelayedTask(JavaPlugin p, Runnable r) {
		int id = ids.incrementAndGet();
		// Runs at once on the server thread, where Bukkit waits for the next tick.
		tasks.put(id, main.schedule(task(p, r, id), 0, TimeUnit.MILLISECONDS));
		return id;
	}

	public void cancelTask(int id) {
		ScheduledFuture<?> f = tasks.remove(id);
		if (f != null) {
			f.cancel(false);
		}
	}
}
