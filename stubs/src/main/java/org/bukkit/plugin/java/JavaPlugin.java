// Stand-in for Bukkit's JavaPlugin: what the server hands a plug-in, and its enabling.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
	Server server;
	PluginDescriptionFile desc;
	File data;
	Logger log;
	boolean enabled;

	public void init(Server s, PluginDescriptionFile d, File f) {
		server = s;
		desc = d;
		data = f;
		// A plain named logger, so messages lack the "[name] " prefix that Bukkit's PluginLogger
		// adds.
		log = Logger.getLogger(d.getName());
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public final void setEnabled(boolean b) {
		if (enabled != b) {
			enabled = b;
			if (b) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final Server getServer() {
		return server;
	}

	public final Logger getLogger() {
		return log;
	}

	public final File getDataFolder() {
		return data;
	}

	public final PluginDescriptionFile getDescription() {
		return desc;
	}
}
