// Stand-in for Bukkit's PluginDescriptionFile: reads the flat "key: value" lines of plugin.yml.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PluginDescriptionFile {
	Properties p = new Properties();
	/**
	 * Reads the file as Java properties, where Bukkit parses YAML.
	 */
	public PluginDescriptionFile(InputStream in) throws IOException {
		p.load(in);
		in.close();
	}

	public String getName() {
		return p.getProperty("name");
	}

	public String getMain() {
		return p.getProperty("main");
	}

	public String getVersion() {
		return p.getProperty("version");
	}
}
