/*
 * Compares the stored IP lists of every pair of players and rebuilds the cache configuration with
 * per-player verdict strings, then saves it to disk. A pair whose lists match completely becomes
 * "altPostReg;other" on both players. A pair whose first addresses match becomes
 * "altPreReg;other". Any other overlap becomes "imp;victim" on one player and
 * "vic;impersonator;indexes" on the other. Pairs listed in pairsToSkip, in either order, are
 * passed over. The returned map counts alt and imp pairs, and "niet" is 1 only when saving fails.
 */
package io.github.zenmetra.warezProtect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class FlagPlayers {
    private final WarezProtect plugin;

    public FlagPlayers(WarezProtect plugin) {
        this.plugin = plugin;
    }

    public Map<String, Integer> flag() {
        try {
            Map<String, List<String>> data = new HashMap<>();
            Map<String, List<String>> result = new HashMap<>();
            Map<String, String> altsToSkip = new HashMap<>();
            int altsTotal = 0;
            int impsTotal = 0;
            // Each entry is a map from one name to another. A later entry with the same key
            // replaces the earlier one, so each name can skip only one partner.
            List<?> pairsToSkip = plugin.config.getList("pairsToSkip");

            if (pairsToSkip != null) {
                for (Object entry : pairsToSkip) {
                    if (entry instanceof Map<?, ?> map) {
                        for (Map.Entry<?, ?> e : map.entrySet()) {
                            altsToSkip.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                        }
                    }
                }
            }

            // Top-level keys of ipData are player names. Their order decides which player is A and
            // which is B in a pair.
            List<String> players = new ArrayList<>(plugin.ipData.getKeys(false));

            players.forEach(player -> data.put(player, plugin.ipData.getStringList(player)));

            for (int i = 0; i < players.size(); i++) {
                for (int j = i + 1; j < players.size(); j++) {
                    String playerA = players.get(i);
                    String playerB = players.get(j);

                    // Lists are created before the skip checks, so a skipped or unrelated pair
                    // still leaves both players with an empty verdict list. A lone player never
                    // enters this loop, so no list is created for them.
                    if (!result.containsKey(playerA)) result.put(playerA, new ArrayList<>());
                    if (!result.containsKey(playerB)) result.put(playerB, new ArrayList<>());

                    if (altsToSkip.containsKey(playerA) && Objects.equals(altsToSkip.get(playerA), playerB)) continue;
                    if (altsToSkip.containsKey(playerB) && Objects.equals(altsToSkip.get(playerB), playerA)) continue;

                    List<String> ipA = data.get(playerA);
                    List<String> ipB = data.get(playerB);

                    // shared keeps A's addresses that B also used, in A's order.
                    List<String> shared = new ArrayList<>(ipA);
                    shared.retainAll(ipB);

                    if (shared.isEmpty()) continue;

                    // Every address of each list is shared and the sizes match, so both players
                    // used exactly the same addresses.
                    if (shared.size() == ipA.size() && shared.size() == ipB.size()) {
                        String verdict = "altPostReg;";
                        result.get(playerA).add(verdict + playerB);
                        result.get(playerB).add(verdict + playerA);
                        altsTotal++;
                        continue;
                    }

                    // Both players were first seen from the same address.
                    if (Objects.equals(ipA.get(0), ipB.get(0))) {
                        String verdict = "altPreReg;";
                        result.get(playerA).add(verdict + playerB);
                        result.get(playerB).add(verdict + playerA);
                        altsTotal++;
                        continue;
                    }

                    // The first shared address is looked up in each list. With ipA = [x, s] and
                    // ipB = [y, z, s], indexA is 1 and indexB is 2, so A becomes the impersonator
                    // and B the victim. Equal indexes make B the impersonator.
                    int indexA = ipA.indexOf(shared.get(0));
                    int indexB = ipB.indexOf(shared.get(0));

                    String impersonator = indexA < indexB ? playerA : playerB;
                    String victim = indexA < indexB ? playerB : playerA;
                    List<String> ipVic = indexA < indexB ? ipB : ipA;
                    List<Integer> ipIds = new ArrayList<>();
                    // Records where each shared address sits in the victim's list. In the example
                    // above this gives "vic;A;2".
                    for (int index = 0; index < shared.size(); index++) ipIds.add(ipVic.indexOf(shared.get(index)));

                    result.get(impersonator).add("imp;" + victim);
                    result.get(victim).add("vic;" + impersonator + ";" + ipIds.stream().map(String::valueOf).collect(Collectors.joining(",")));

                    impsTotal++;
                }
            }

            // Every old key is cleared first, so players no longer in ipData keep no stale
            // verdicts.
            for (String key : plugin.cache.getKeys(false)) plugin.cache.set(key, null);

            players.forEach(player -> plugin.cache.set(player, result.get(player)));

            plugin.cache.save(plugin.cacheFile);
            // The counts are per pair, not per player: one alt pair adds 1 even though both
            // players get a verdict.
            return Map.of("alts", altsTotal, "imps", impsTotal, "niet", 0);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to flag players and rebuild cache", e);
            return Map.of("alts", 0, "imps", 0, "niet", 1);
        }
    }
}
