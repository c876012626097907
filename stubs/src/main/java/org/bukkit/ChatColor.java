// Stand-in for Bukkit's ChatColor: only the colour the plug-in uses.
package org.bukkit;

public enum ChatColor {
	GREEN('a');

	char c;
	ChatColor(char c) {
		this.c = c;
	}

	@Override
	public String toString() {
		return "\u00a7" + c;
	}
}
