// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, OfflinePlayer {
    /**
     * The address the player connected from, or null when it is not known.
     */
    InetSocketAddress getAddress();
}
