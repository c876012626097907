// Stand-in for a Bukkit server, not the real one: loads the jars in plugins/ by their plugin.yml,
// runs the scheduler, shows dispatched console commands (on the server thread only) and broadcasts,
// and stops on "stop".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	static final Logger log = Logger.getLogger("Server");
	File dir;
	BukkitScheduler sched = new BukkitScheduler();
	CommandSender console = new CommandSender() {
	};
	List<JavaPlugin> plugins = new ArrayList<>();

	public Server(File dir) {
		this.dir = dir;
	}

	// f: a plug-in jar, or a folder of classes with its plugin.yml
	public JavaPlugin load(File f) throws Exception {
		URLClassLoader cl = new URLClassLoader(new URL[] {f.toURI().toURL()}, getClass().getClassLoader());
		PluginDescriptionFile d = new PluginDescriptionFile(cl.findResource("plugin.yml").openStream());
		JavaPlugin p = (JavaPlugin) cl.loadClass(d.getMain()).getDeclaredConstructor().newInstance();
		p.init(this, d, new File(dir, d.getName()));
		plugins.add(p);
		log.info("Enabling " + d.getName() + " v" + d.getVersion());
		p.setEnabled(true);
		return p;
	}

	/**
	 * Only disables the plug-ins, so scheduled tasks run on until cancelled. Bukkit also cancels a
	 * plug-in's tasks when disabling it.
	 */
	public void stop() {
		for (JavaPlugin p : plugins) {
			p.setEnabled(false);
		}
	}

	public BukkitScheduler getScheduler() {
		return sched;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	/**
	 * Always returns true and runs nothing, unlike Bukkit, which returns false for an unknown
	 * command.
	 */
	public boolean dispatchCommand(CommandSender s, String cmd) {
		if (!Thread.currentThread().getName().equals(BukkitScheduler.MAIN)) {
			throw new IllegalStateException("Asynchronous command dispatch: " + cmd);
		}
		log.info("Console issued command: " + cmd);
		return true;
	}

	public int broadcastMessage(String m) {
		log.info("Broadcast: " + m);
		return 0;
	}

	public static void main(String[] a) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
		Server s = new Server(new File("plugins"));
		File[] fs = s.dir.listFiles();
		for (File f : fs == null ? new File[0] : fs) {
			if (f.getName().endsWith(".jar")) {
				s.load(f);
			}
		}
		log.info("Done; type stop to stop the server");
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String l;
		while ((l = br.readLine()) != null && !l.trim().equals("stop")) {
		}
		s.stop();
		System.exit(0);
	}
}
