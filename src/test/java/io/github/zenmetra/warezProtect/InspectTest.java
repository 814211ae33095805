/*
 * Checks inspect against a prepared cache.yml: the player list ten to a page, with Previous and
 * Next live only where that page exists; the message for an empty cache; and one player's records,
 * with times read from loginData.yml. Alice joins and is made an operator first because she runs
 * the commands. The last test also stops the server, so the login data is saved again and can be
 * compared with what was written.
 */
package io.github.zenmetra.warezProtect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Paging of the cached players and the reading of one player's records.
 */
class InspectTest extends PluginTest {
    @Test
    void pagesHoldTenPlayersAndLinkOnlyToPagesThatExist() throws Exception {
        StringBuilder cache = new StringBuilder();
        // Eleven players with no records fill page 1 and leave one player for page 2.
        for (int i = 0; i < 11; i++) cache.append("P").append(i).append(": []\n");
        write("cache.yml", cache.toString());
        String first = start(CONFIG, "join Alice 203.0.113.5", "op Alice", "as Alice wp i");
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
        // number of listed players.
        assertEquals(10, first.split(" - §7alt", -1).length - 1, first);
        // §7 greys out the missing previous page and §a makes Next live; page 2 shows the reverse.
        assertTrue(first.contains("[to Alice] §6 --- §7Previous§6 - §aNext§6 ---"), first);
        String second = run("as Alice wp i .2");
        assertTrue(second.contains("[to Alice] §eP10 - §7alt"), second);
        assertEquals(1, second.split(" - §7alt", -1).length - 1, second);
        assertTrue(second.contains("[to Alice] §6 --- §aPrevious§6 - §7Next§6 ---"), second);
        // Page 3 lies past the last player.
        assertTrue(run("as Alice wp i .3").contains("[to Alice] §6 --- Page 3 ---\n[to Alice] §4This page is empty\n"));
        // A page that is not a number gets the usage line.
        assertTrue(run("as Alice wp i .x").contains("[to Alice] §6Usage: /wp inspect <?player name or .<page>>"));
    }

    @Test
    void anEmptyCacheSendsTheNoDataMessage() throws Exception {
        String out = start(CONFIG, "wp inspect");
        assertEquals("[console] §4There's no data to look through. Try flagging players with /flagalts first\n", out);
    }

    @Test
    void recordsAreReadWithTheVictimsLoginsFromTheSharedAddresses() throws Exception {
        // Bob's "vic;Alice;1" matches his login at address position 1, 86400 seconds after the
        // epoch, shown as 1970/01/02 00:00:00 UTC. Carl's "0,2" matches his logins at positions 0
        // and 2, so two occasions are counted.
        write("cache.yml", "Bob:\n- vic;Alice;1\n- imp;Carl\n- altPreReg;Dan\nCarl:\n- vic;Eve;0,2\nDan:\n- vic;Eve;0\n- imp;Carl\n");
        write("loginData.yml", "Bob:\n- [0, 0]\n- [86400, 1]\nCarl:\n- [0, 0]\n- [60, 1]\n- [120, 2]\n");
        String out = start(CONFIG, "join Alice 203.0.113.5", "op Alice", "as Alice wp inspect Bob", "as Alice wp inspect Carl", "as Alice wp inspect Dan");
        assertTrue(out.contains("""
                [to Alice] §6 --- §3Bob §6---
                [to Alice] §bWas impersonated by §3Alice§7(1970/01/02 00:00:00§8 @ UTC)
                [to Alice] §cImpersonated §4Carl
                [to Alice] §aHas an alt account §2Dan
                """), out);
        assertTrue(out.contains("[to Alice] §bWas impersonated by §3Eve§7(§n2 occasions§8 @ UTC)\n"), out);
        // Dan has no stored logins, so no occasion is listed and the next record still shows.
        assertTrue(out.contains("[to Alice] §bWas impersonated by §3Eve§7(§4Error occurred§8 @ UTC)\n[to Alice] §cImpersonated §4Carl\n"), out);
    }

    @Test
    void inspectingAVictimLeavesTheRecordedLoginOrderAlone() throws Exception {
        write("cache.yml", "Carl:\n- vic;Eve;0,2\n");
        write("loginData.yml", "Carl:\n- [0, 0]\n- [60, 1]\n- [120, 2]\n");
        start(CONFIG, "join Alice 203.0.113.5", "op Alice", "as Alice wp inspect Carl");
        stop();
        // After the inspect and the save at stop, the three logins keep the order they were
        // written in, in block-style YAML.
        assertTrue(read("loginData.yml").startsWith("Carl:\n- - 0\n  - 0\n- - 60\n  - 1\n- - 120\n  - 2\n"), read("loginData.yml"));
    }
}
