/*
 * Sends a player their own IP address as the server sees their connection. Any sender that is not
 * a player gets a fixed reply instead.
 */
package io.github.zenmetra.warezProtect.commands;

import java.net.InetSocketAddress;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.NonNull;

public class WhatsMyIp implements CommandExecutor {

    @Override
    public boolean onCommand(@NonNull CommandSender commandSender, @NonNull Command command, @NotNull String label, @NotNull String @NotNull [] args) {
        if (commandSender instanceof Player player) {
            InetSocketAddress socket = player.getAddress();
            // If the player has no socket address, the player is sent an error line, and false is
            // returned.
            if (socket == null) {
                commandSender.sendMessage("We experienced an error while getting your IP address");
                return false;
            }
            // getHostAddress gives the address as text, with no host name and no port.
            String ipAddress = socket.getAddress().getHostAddress();
            commandSender.sendMessage(ipAddress);
            return true;
        } else {
            // This branch also falls through to return false, so Bukkit shows the usage text as
            // well.
            commandSender.sendMessage("You already know this server's IP address");
        }
        return false;
    }
}
