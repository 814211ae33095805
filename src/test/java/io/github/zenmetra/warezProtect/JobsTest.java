/*
 * Runs each job of the plug-in once: copying the default files and registering commands on enable,
 * the join greeting and the address and login records, the flag and inspect commands, the save and
 * flagging timers, whatsmyip, the permission checks and usage line of the wp router, and saving,
 * flagging and closing on disable. Tests switch modes by editing the shared CONFIG text before
 * start, and a stop() in the middle lets saved files be read before the test goes on.
 */
package io.github.zenmetra.warezProtect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * One test a job of the plug-in, each through the jar as the stand-in server loads it.
 */
class JobsTest extends PluginTest {
    @Test
    void enableCopiesTheDefaultFilesKeepingExistingOnesAndRegistersTheCommands() throws Exception {
        // Written before enable to show that an existing data file is kept rather than replaced by
        // the default.
        write("ipData.yml", "Alice:\n- 203.0.113.5\n");
        String out = start();
        assertTrue(out.contains("[WarezProtect] Nazdar světe!"), out);
        assertEquals("Alice:\n- 203.0.113.5\n", read("ipData.yml"));
        assertTrue(read("config.yml").contains("savingMethod:"));
        assertTrue(read("info.txt").contains("altPreReg;"));
        // Both default files arrive empty.
        assertEquals("", read("loginData.yml") + read("cache.yml"));
        for (String command : new String[]{"whatsmyip", "flagalts", "warezprotect", "wp", "altsinspect"}) {
            assertNotNull(server.getPluginCommand(command).getExecutor(), command);
        }
    }

    @Test
    void joinGreetsWithTheWelcomeMessageOrTheFallback() throws Exception {
        // Each {} in the message becomes the player's name.
        assertTrue(start(CONFIG.replace("'Hello, {}!'", "'Hi {}, {}'"), "join Alice 203.0.113.5").contains("[to Alice] Hi Alice, Alice\n"));
        stop();
        // With the key removed, the greeting is still "Hello, Bob!".
        assertTrue(start(CONFIG.replace("welcomeMessage: 'Hello, {}!'\n", ""), "join Bob 203.0.113.5").contains("[to Bob] Hello, Bob!\n"));
    }

    @Test
    void joinRecordsEachNewAddressOnceAndEveryLoginAndSavesAtOnceWhenImmediate() throws Exception {
        start(CONFIG.replace("SHUTDOWN", "IMMEDIATE"), "join Alice 203.0.113.5", "join Alice 198.51.100.7", "join Alice 203.0.113.5");
        assertEquals("Alice:\n- 203.0.113.5\n- 198.51.100.7\n", read("ipData.yml"));
        assertTrue(read("loginData.yml").matches("Alice:\n(- - \\d+\n  - 0\n)(- - \\d+\n  - 1\n)(- - \\d+\n  - 0\n)"), read("loginData.yml"));
    }

    @Test
    void joinRecordsTheAddressWithoutTheWelcomeMessage() throws Exception {
        // The greeting is off, but the address and login are still saved at stop.
        String out = start(CONFIG.replace("useWelcomeMessage: true", "useWelcomeMessage: false"), "join Alice 203.0.113.5");
        assertFalse(out.contains("[to Alice]"), out);
        stop();
        assertEquals("Alice:\n- 203.0.113.5\n", read("ipData.yml"));
        assertTrue(read("loginData.yml").startsWith("Alice:\n- - "));
    }

    @Test
    void joinWithoutAnAddressIsReportedAndNotRecorded() throws Exception {
        // A join line without an address; even with IMMEDIATE saving, nothing reaches ipData.yml.
        String out = start(CONFIG.replace("SHUTDOWN", "IMMEDIATE"), "join Carl");
        assertTrue(out.contains("[to Carl] We experienced an error while checking your session"), out);
        assertTrue(out.contains("[WARNING] [WarezProtect] Error logging player Carl"), out);
        assertEquals("", read("ipData.yml"));
    }

    @Test
    void flagCommandsReportTheCountsAndRewriteTheCache() throws Exception {
        // Alice and Bob share one address, so they make one alt pair, each listing the other.
        String out = start(CONFIG, "join Alice 203.0.113.5", "join Bob 203.0.113.5", "flagalts");
        assertTrue(out.contains("[console] §2Success! Cache has been rebuilt!\n[console] Found 1 alt accounts and 0 instances"), out);
        assertEquals("Alice:\n- altPostReg;Bob\nBob:\n- altPostReg;Alice\n", read("cache.yml"));
        // The same pass runs as a subcommand, both for an operator and from the console.
        assertTrue(run("op Alice", "as Alice wp flag").contains("[to Alice] Found 1 alt accounts"));
        assertTrue(run("warezprotect flag").contains("[console] Found 1 alt accounts"));
    }

    @Test
    void flaggingOnJoinLogsTheCounts() throws Exception {
        // ONJOIN runs the pass when a player joins, so Bob's join finds the pair and logs the
        // counts.
        String out = start(CONFIG.replace("MANUALLY", "ONJOIN"), "join Alice 203.0.113.5", "join Bob 203.0.113.5");
        assertTrue(out.contains("[INFO] [WarezProtect] Found 1 alt accounts and 0 instances"), out);
        assertTrue(read("cache.yml").contains("altPostReg;Alice"));
    }

    @Test
    void theSaveTimerWritesTheDataEvery12000Ticks() throws Exception {
        start(CONFIG.replace("SHUTDOWN", "SCHEDULER"), "join Alice 203.0.113.5");
        // One tick short of 12000 nothing is saved yet; the next tick saves.
        assertFalse(run("tick 11999").contains("auto-saved"));
        assertEquals("", read("ipData.yml"));
        assertTrue(run("tick 1").contains("[INFO] [WarezProtect] Config auto-saved."));
        assertEquals("Alice:\n- 203.0.113.5\n", read("ipData.yml"));
        assertTrue(read("loginData.yml").startsWith("Alice:\n- - "));
    }

    @Test
    void theFlaggingTimerRunsThePassEvery24000Ticks() throws Exception {
        start(CONFIG.replace("MANUALLY", "SCHEDULER"), "join Alice 203.0.113.5", "join Bob 203.0.113.5");
        // Likewise one tick short of 24000, then the pass runs on the next tick.
        assertFalse(run("tick 23999").contains("Found"));
        assertTrue(run("tick 1").contains("[INFO] [WarezProtect] Found 1 alt accounts and 0 instances"));
        assertTrue(read("cache.yml").contains("altPostReg;Bob"));
    }

    @Test
    void inspectListsTheCachedPlayersWithTheirMarks() throws Exception {
        String out = start(CONFIG, "join Alice 203.0.113.5", "join Bob 203.0.113.5", "join Eve 192.0.2.1", "flagalts", "op Alice", "as Alice altsinspect");
        assertTrue(out.contains("[to Alice] §6 --- Page 1 ---\n"), out);
        // §a marks a kind of record the player has and §7 one they lack: Bob has an alt, Eve, who
        // is alone on her address, has nothing. Three players fit on one page, so both links are
        // grey.
        assertTrue(out.contains("[to Alice] §eBob - §aalt§e §7impersonator§e §7victim (§6show§7)\n"), out);
        assertTrue(out.contains("[to Alice] §eEve - §7alt§e §7impersonator§e §7victim (§6show§7)\n"), out);
        assertTrue(out.contains("[to Alice] §6 --- §7Previous§6 - §7Next§6 ---\n"), out);
        assertTrue(run("wp inspect").contains("[console] §eBob - §aalt§e §7impersonator§e §7victim (§6show§7)\n"));
    }

    @Test
    void inspectShowsOnePlayersRecords() throws Exception {
        // "Nobody" has no entry in the cache.
        String out = start(CONFIG, "join Alice 203.0.113.5", "join Bob 203.0.113.5", "flagalts", "op Alice", "as Alice wp inspect Bob", "as Alice wp inspect Nobody");
        assertTrue(out.contains("[to Alice] §6 --- §3Bob §6---\n[to Alice] §aHas an alt account §2Alice\n"), out);
        assertTrue(out.contains("[to Alice] §4We have nothing on this player."), out);
    }

    @Test
    void whatsMyIpTellsPlayersTheirAddressAndTheConsoleNot() throws Exception {
        // A player gets their address both from whatsmyip and from wp ip; the console gets a note
        // and then the usage.
        String out = start(CONFIG, "join Bob 203.0.113.5", "as Bob whatsmyip", "as Bob wp ip", "wp ip");
        assertTrue(out.contains("[to Bob] 203.0.113.5\n[to Bob] 203.0.113.5\n"), out);
        assertTrue(out.contains("[console] You already know this server's IP address\n[console] §6Usage: /wp ip\n"), out);
    }

    @Test
    void theRouterChecksEachSubcommandsPermissionAndShowsTheUsage() throws Exception {
        // Bob is no operator: the two subcommands each get the subcommand refusal, while flagalts
        // gets the general one.
        String out = start(CONFIG, "join Bob 203.0.113.5", "as Bob wp flag", "as Bob wp inspect", "as Bob flagalts");
        assertEquals(2, out.split("You do not have the permissions required to use this subcommand", -1).length - 1, out);
        assertTrue(out.contains("[to Bob] §cYou do not have permission to use this command."), out);
        String usage = "[console] /wp <ip|flag|inspect|i> [player name or .<page>]\n";
        // A bare wp and an unknown subcommand both get the usage line.
        assertEquals(usage + usage, run("wp", "wp nothing"));
    }

    @Test
    void disableSavesTheDataFlagsAndClosesAdventure() throws Exception {
        // SHUTDOWN flagging makes stop save both data files and also run a pass.
        start(CONFIG.replace("MANUALLY", "SHUTDOWN"), "join Alice 203.0.113.5", "join Bob 203.0.113.5");
        assertTrue(stop().contains("[INFO] [WarezProtect] Shutting down"));
        assertEquals("Alice:\n- 203.0.113.5\nBob:\n- 203.0.113.5\n", read("ipData.yml"));
        assertTrue(read("loginData.yml").contains("Bob:"));
        assertTrue(read("cache.yml").contains("altPostReg;Alice"));
        // After disable, the public adventure accessor throws IllegalStateException, which
        // reflection wraps in InvocationTargetException.
        InvocationTargetException closed = assertThrows(InvocationTargetException.class, () -> plugin.getClass().getMethod("adventure").invoke(plugin));
        assertTrue(closed.getCause() instanceof IllegalStateException);
    }

    @Test
    void disableDoesNotFlagWhenFlaggingIsManual() throws Exception {
        start(CONFIG, "join Alice 203.0.113.5", "join Bob 203.0.113.5");
        // With MANUALLY, stop saves but runs no pass, so the cache stays empty.
        stop();
        assertEquals("", read("cache.yml"));
    }

    @Test
    void sendMessageHasTheConsoleRunTellraw() throws Exception {
        start(CONFIG, "join Alice 203.0.113.5");
        Player alice = server.getOnlinePlayers().iterator().next();
        // Called through reflection; run() with no lines then returns what the call printed, a
        // /tellraw line with the player's name and the raw JSON.
        plugin.getClass().getMethod("sendMessage", Player.class, String.class).invoke(plugin, alice, "{\"text\":\"hi\"}");
        assertEquals("[server] /tellraw Alice {\"text\":\"hi\"}\n", run());
    }
}
