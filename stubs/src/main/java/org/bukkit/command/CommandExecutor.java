// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.command;

public interface CommandExecutor {
    /**
     * Returns false to have the server send the command's usage.
     */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
