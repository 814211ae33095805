/*
 * Runs the player-flagging pass when the command is used, then reports back to the sender. The
 * flagging call returns a map of counts. The sender sees either a failure line or the alt and
 * impersonation totals from that map, so the sender is told about the rebuild before it starts.
 */
package io.github.zenmetra.warezProtect.commands;

import io.github.zenmetra.warezProtect.WarezProtect;

import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class Flag implements CommandExecutor {

    private final WarezProtect plugin;

    public Flag(WarezProtect plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender commandSender, @NotNull Command command, @NotNull String label, @NotNull String @NotNull [] args) {
        commandSender.sendMessage("§7Flagging players and rebuilding cache...");

        Map<String, Integer> returnDiagnostics = plugin.flagPlayers.flag();

        // A value of 1 under "niet" is the only failure signal this code checks. Returning false
        // then makes Bukkit show the command's usage text as well.
        if (returnDiagnostics.get("niet") == 1){
            commandSender.sendMessage("§cSomething went wrong while executing the command");
            return false;
        }

        String output = "Found " + returnDiagnostics.get("alts").toString() + " alt accounts and " + returnDiagnostics.get("imps").toString() + " instances of a player being logged as another player";

        commandSender.sendMessage("§2Success! Cache has been rebuilt!");
        commandSender.sendMessage(output);

        return true;
    }
}
