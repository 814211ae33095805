/*
 * Routes the ip, flag and inspect (alias i) subcommands to the WhatsMyIp, Flag and Inspect
 * executors. Each route first checks its own permission, then passes the arguments with the
 * subcommand word removed by trim. A handler that returns false gets a usage line. A missing or
 * unknown subcommand returns false, so the server replies with the command's registered usage.
 */
package io.github.zenmetra.warezProtect;

import io.github.zenmetra.warezProtect.commands.Flag;
import io.github.zenmetra.warezProtect.commands.Inspect;
import io.github.zenmetra.warezProtect.commands.WhatsMyIp;

import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class BaseNestedCmd implements CommandExecutor {
    private final WarezProtect plugin;
    private Flag flagCommand;
    private WhatsMyIp whatsMyIp;
    private Inspect inspect;

    BaseNestedCmd(WarezProtect plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender commandSender, @NotNull Command command, @NotNull String label, @NotNull String @NotNull [] args) {
        // The three handlers are rebuilt on every invocation, so no state carries over from one
        // command to the next.
        flagCommand = new Flag(plugin);
        whatsMyIp = new WhatsMyIp();
        inspect = new Inspect(plugin);

        // With no arguments there is no subcommand word to match.
        if (args.length < 1) return false;
        String noPerms = "§4You do not have the permissions required to use this subcommand";

        if (args[0].equalsIgnoreCase("ip")) {
            // A missing permission only sends noPerms and still reaches the final return true, so
            // the server adds no usage text of its own.
            if (!commandSender.hasPermission("warezprotect.ip")) commandSender.sendMessage(noPerms);
            else if (!whatsMyIp.onCommand(commandSender, command, label, trim(args))) commandSender.sendMessage("§6Usage: /" + label + " ip");
        } else if (args[0].equalsIgnoreCase("flag")) {
            if  (!commandSender.hasPermission("warezprotect.flag")) commandSender.sendMessage(noPerms);
            else if (!flagCommand.onCommand(commandSender, command, label, trim(args))) commandSender.sendMessage("§6Usage: /" + label + " flag");
        } else if (args[0].equalsIgnoreCase("inspect") || args[0].equalsIgnoreCase("i")) {
            if  (!commandSender.hasPermission("warezprotect.inspect")) commandSender.sendMessage(noPerms);
            else if (!inspect.onCommand(commandSender, command, label, trim(args))) commandSender.sendMessage("§6Usage: /" + label + " inspect <?player name or .<page>>");
        } else {
            // Any other first word, such as "help", lands here and is treated as a usage error.
            return false;
        }
        return true;
    }

    /**
     * Drops the subcommand word. For example, {"inspect", "Steve"} becomes {"Steve"}, and {"ip"}
     * becomes an empty array.
     */
    public static String[] trim(String[] args) {
        return Arrays.copyOfRange(args, 1, args.length);
    }
}
