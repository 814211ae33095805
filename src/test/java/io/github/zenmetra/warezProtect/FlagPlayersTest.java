/*
 * Runs one flagging pass over a prepared ipData.yml and compares the rewritten cache.yml in full,
 * which also shows that the stale "Gone" entry is dropped.
 */
package io.github.zenmetra.warezProtect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The verdicts of the flagging pass over recorded address lists.
 */
class FlagPlayersTest extends PluginTest {
    @Test
    void eachPairGetsTheVerdictItsAddressListsCallForAndTheOldCacheIsDropped() throws Exception {
        write("cache.yml", "Gone:\n- altPreReg;Alice\n");
        write("ipData.yml", """
                Post1: [10.0.0.1, 10.0.0.2]
                Post2: [10.0.0.2, 10.0.0.1]
                Pre1: [10.0.1.1, 10.0.1.2]
                Pre2: [10.0.1.1, 10.0.1.3]
                Imp: [10.0.2.1, 10.0.2.2, 10.0.2.3]
                Vic: [10.0.2.4, 10.0.2.5, 10.0.2.3, 10.0.2.2]
                Tie1: [10.0.3.1, 10.0.3.9]
                Tie2: [10.0.3.2, 10.0.3.9]
                Skip1: [10.0.5.1]
                Skip2: [10.0.5.1]
                Alone: [10.0.4.1]
                """);
        // The skipped pair share their only address, yet both end up with empty lists.
        String out = start(CONFIG.replace("pairsToSkip: []", "pairsToSkip:\n- Skip2: Skip1"), "flagalts");
        // The two alt pairs are Post and Pre; the two impersonations are Imp over Vic and Tie2
        // over Tie1.
        assertTrue(out.contains("Found 2 alt accounts and 2 instances of a player being logged as another player"), out);
        assertEquals("""
                Post1:
                - altPostReg;Post2
                Post2:
                - altPostReg;Post1
                Pre1:
                - altPreReg;Pre2
                Pre2:
                - altPreReg;Pre1
                Imp:
                - imp;Vic
                Vic:
                - vic;Imp;3,2
                Tie1:
                - vic;Tie2;1
                Tie2:
                - imp;Tie1
                Skip1: []
                Skip2: []
                Alone: []
                """, read("cache.yml"));
    }
}
