// Stand-in for Bukkit's CommandSender: who a dispatched command runs as.
package org.bukkit.command;

/**
 * Has no methods, unlike Bukkit's, which declares sendMessage and getName.
 */
public interface CommandSender {
}
