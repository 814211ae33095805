/*
 * Records a joining player's address. A new address is appended to the player's list in ipData,
 * and a [seconds since epoch, index into that list] pair is appended to the player's list in
 * loginData. The files are written at once only when immediateSaving is set; otherwise the changes
 * stay in memory until saved elsewhere in the plugin.
 */
package io.github.zenmetra.warezProtect;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.entity.Player;

public class LogAddress {
    private final WarezProtect plugin;

    public LogAddress(WarezProtect plugin) {
        this.plugin = plugin;
    }

    public boolean log(Player player) {
        try {
            List<String> ips = plugin.ipData.getStringList(player.getName());
            // Reads the player's previous login records. A player with none yields null, which is
            // replaced by an empty list.
            List<List<Long>> logs = (List<List<Long>>) plugin.loginData.getList(player.getName());
            if (logs == null) logs = new ArrayList<>();
            InetSocketAddress socket = player.getAddress();

            // Without a resolved address nothing is recorded, and the player is told about the
            // failure.
            if (socket == null || socket.getAddress() == null) {
                player.sendMessage("We experienced an error while checking your session");
                return false;
            }

            String ip = socket.getAddress().getHostAddress();

            if (!ips.contains(ip)) {
                ips.add(ip);
                plugin.ipData.set(player.getName(), ips);
            }

            // Addresses are only ever appended, so an index keeps pointing at the same address.
            // For example, a player's third distinct address gets index 2.
            long ipIndex = ips.indexOf(ip);
            long timestamp = System.currentTimeMillis() / 1000;
            List<Long> login = new ArrayList<>();

            login.add(timestamp);
            login.add(ipIndex);
            logs.add(login);
            plugin.loginData.set(player.getName(), logs);
            plugin.ipData.set(player.getName(), ips);

            saveData();
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to log address", e);
            return false;
        }
    }

    private void saveData() {
        // Write failures are logged and not rethrown, so the login still counts as recorded.
        if (plugin.immediateSaving) {
            try {
                plugin.ipData.save(plugin.ipDataFile);
                plugin.loginData.save(plugin.loginDataFile);
            } catch (IOException e) {
                plugin.getLogger().severe("Unable to save data");
                plugin.getLogger().severe(e.getMessage());
            }
        }
    }
}
