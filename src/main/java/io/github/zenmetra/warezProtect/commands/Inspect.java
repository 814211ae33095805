/*
 * Shows the cached flagging results in chat, either as a list of player names ten per page or as
 * the full record list for one player. An argument starting with "." picks a page, and any other
 * argument picks a player. Each cache record is a ";"-separated string whose first field gives its
 * kind: "imp", "vic", "altPreReg" or "altPostReg". getShortUserInfo reduces a player's records to
 * three flags for the list view. parse turns one record into display fields, and for "vic" records
 * it matches the player's login data by IP index to collect timestamps. parseTimestamp then
 * formats those timestamps in UTC. Clickable parts of each message rerun the command with a page
 * or a player name.
 */
package io.github.zenmetra.warezProtect.commands;

import io.github.zenmetra.warezProtect.WarezProtect;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class Inspect implements CommandExecutor {

    private final WarezProtect plugin;

    public Inspect(WarezProtect plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender commandSender, @NotNull Command command, @NotNull String label, @NotNull String @NotNull [] args) {
        try {
            // Only top-level keys are read, one per cached player; the list copied from this set
            // fixes the order that pages use.
            final Set<String> cacheSet = plugin.cache.getKeys(false);

            int page = 1;
            String player = "";

            if (args.length != 0) {
                if (!args[0].isEmpty()) {
                    // ".3" opens page 3. A non-numeric page such as ".x" throws here and ends in
                    // the catch below, which returns false.
                    if (args[0].startsWith(".")) {
                        player = "";
                        page = Integer.parseInt(args[0].substring(1));
                    } else {
                        player = args[0];
                    }
                }
            }
            if (cacheSet.isEmpty()) {
                commandSender.sendMessage("§4There's no data to look through. Try flagging players with /flagalts first");
                return true;
            }

            List<String> cache = new ArrayList<>(cacheSet);

            // Nine blank lines push earlier chat out of view before the listing.
            for (int i = 0; i < 9; i++) {
                commandSender.sendMessage("");
            }

            if (player.isEmpty()) {
                commandSender.sendMessage("§6 --- Page " + page + " ---");

                // Page 2 starts at index 10. Page 0 or a negative page gives a negative index,
                // which is reported as empty.
                int firstIndex = (page - 1) * 10;

                if (firstIndex < 0 || cache.size() <= firstIndex) {
                    commandSender.sendMessage("§4This page is empty");
                } else {
                    // The loop runs to the page's nominal end, and the size check below trims the
                    // last page. With 23 keys, page 3 visits indices 20 to 29 but prints only 20
                    // to 22.
                    for (int i = firstIndex; i < page * 10; i++) {
                        if (cache.size() > i) {
                            Map<String, Boolean> details = getShortUserInfo(plugin.cache.getStringList(cache.get(i)));

                            TextColor altColor = NamedTextColor.GREEN;
                            TextColor impColor = NamedTextColor.RED;
                            TextColor vicColor = NamedTextColor.AQUA;

                            plugin.getLogger().info(String.valueOf(details));

                            // All three keys are always present, because getShortUserInfo seeds
                            // them, so unboxing here cannot meet null.
                            if (!details.get("alt")) {
                                altColor = NamedTextColor.GRAY;
                            }
                            if (!details.get("imp")) {
                                impColor = NamedTextColor.GRAY;
                            }
                            if (!details.get("vic")) {
                                vicColor = NamedTextColor.GRAY;
                            }

                            // The "show" link reruns the command with this player's name, which
                            // leads to the single-player branch.
                            TextComponent message = Component
                                    .text(cache.get(i) + " - ", NamedTextColor.YELLOW)
                                    .append(Component.text("alt", altColor).hoverEvent(Component.text("Whether or not does this player have alt accounts")))
                                    .append(Component.text(" "))
                                    .append(Component.text("impersonator", impColor).hoverEvent(Component.text("Whether did this player join as another player (probably using cracked launcher)")))
                                    .append(Component.text(" "))
                                    .append(Component.text("victim", vicColor).hoverEvent(Component.text("Whether someone joined as this player (probably using a cracked launcher)")))
                                    .append(Component.text(" (", NamedTextColor.GRAY))
                                    .append(
                                            Component.text("show", NamedTextColor.GOLD)
                                                    .clickEvent(ClickEvent.runCommand("/warezprotect inspect " + cache.get(i)))
                                    )
                                    .append(Component.text(")", NamedTextColor.GRAY));

                            plugin.adventure().sender(commandSender).sendMessage(message);
                        }
                    }
                }
                Component prevPage;
                // On page 1 "Previous" is grey and has no click action.
                if (page == 1) {
                    prevPage = Component.text("Previous", NamedTextColor.GRAY);
                } else {
                    prevPage = Component
                            .text("Previous", NamedTextColor.GREEN)
                            .clickEvent(ClickEvent.runCommand("/warezprotect inspect ." + (page - 1)));
                }

                Component nextPage;
                // "Next" is active only when keys remain past this page. With 23 keys, page 2
                // checks 23 > 20 and is active, while page 3 checks 23 > 30 and is not.
                if (cache.size() > page * 10) {
                    nextPage = Component.text("Next", NamedTextColor.GREEN).clickEvent(ClickEvent.runCommand("/warezprotect inspect ." + (page + 1)));
                } else {
                    nextPage = Component.text("Next", NamedTextColor.GRAY);
                }

                TextComponent paginator = Component.text(" --- ", NamedTextColor.GOLD).append(prevPage).append(Component.text(" - ", NamedTextColor.GOLD)).append(nextPage).append(Component.text(" ---", NamedTextColor.GOLD));

                plugin.adventure().sender(commandSender).sendMessage(paginator);
            } else {
                commandSender.sendMessage("§6 --- §3" + player + " §6---");

                // A player with no cache entry gets an empty list, which leads to the "nothing on
                // this player" message.
                List<String> playerInfo = plugin.cache.getStringList(player);
                // The lambda below needs an effectively final copy, since player is reassigned
                // above.
                final String playerName = player;
                if (playerInfo.isEmpty()) {
                    commandSender.sendMessage("§4We have nothing on this player. If you think this is wrong, try rebuilding the cache with /wp flag");
                } else {
                    playerInfo.forEach(record -> {
                        List<String> playerDetails = parse(record, playerName);
                        if (playerDetails != null) {
                            // This starts as an error line and is replaced for each of the three
                            // kinds that parse produces.
                            TextComponent playerSegment = Component.text("There was an error while inspecting this player", NamedTextColor.DARK_RED);
                            // For "imp" records, parse returns the whole split record, so index 1
                            // is the record's second field.
                            if (Objects.equals(playerDetails.getFirst(), "imp")) {
                                playerSegment = Component
                                        .text("Impersonated ", NamedTextColor.RED)
                                        .append(Component.text(playerDetails.get(1), NamedTextColor.DARK_RED));
                            } else if (Objects.equals(playerDetails.getFirst(), "alt")) {
                                playerSegment = Component
                                        .text("Has an alt account ", NamedTextColor.GREEN)
                                        .append(Component.text(playerDetails.get(1), NamedTextColor.DARK_GREEN));
                            } else if (Objects.equals(playerDetails.getFirst(), "vic")) {
                                // For "vic" the third field is the comma-separated epoch-second
                                // timestamps that parse builds, none when no login matches.
                                List<Long> timestamps = Arrays.stream(playerDetails.get(2).split(",")).map(String::trim).filter(s -> !s.isEmpty()).map(Long::parseLong).toList();

                                TextComponent timestampInfo = Component.text("Error occurred", NamedTextColor.DARK_RED);

                                // One timestamp is shown inline, and several are shown as a count
                                // with a tooltip. With none, the text stays "Error occurred".
                                if (timestamps.size() == 1) {
                                    timestampInfo = Component.text(parseTimestamp(timestamps.getFirst()), NamedTextColor.GRAY);
                                } else if (timestamps.size() > 1) {
                                    // The tooltip lists at most the first five occasions
                                    List<String> tooltipList = new ArrayList<>();
                                    // An AtomicInteger is used because a lambda cannot update a
                                    // plain local counter.
                                    AtomicInteger index = new AtomicInteger();
                                    timestamps.forEach(timestamp -> {
                                        if (index.get() < 5) {
                                            tooltipList.add(parseTimestamp(timestamp));
                                        }
                                        index.getAndIncrement();
                                    });
                                    String tooltip = String.join("\n", tooltipList);
                                    // With seven matches the text reads "7 occasions", and the
                                    // tooltip holds the five newest, one per line.
                                    timestampInfo = Component.text(timestamps.size() + " occasions", NamedTextColor.GRAY).decorate(TextDecoration.UNDERLINED).hoverEvent(Component.text(tooltip));
                                }
                                playerSegment = Component
                                        .text("Was impersonated by ", NamedTextColor.AQUA).append(Component.text(playerDetails.get(1), NamedTextColor.DARK_AQUA))
                                        .append(Component.text("(", NamedTextColor.GRAY))
                                        .append(timestampInfo)
                                        .append(Component.text(" @ UTC)", NamedTextColor.DARK_GRAY));
                            }
                            plugin.adventure().sender(commandSender).sendMessage(playerSegment);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any failure ends here and returns false: a bad page number, a malformed record, or a
            // login field that is not a number.
            plugin.getLogger().log(Level.SEVERE, e.getMessage(), e);
            return false;
        }

        return true;
    }

    public Map<String, Boolean> getShortUserInfo(List<String> data) {
        // Map.of is immutable, so it is copied into a HashMap that the loop can update. All three
        // flags start false.
        Map<String, Boolean> output = new HashMap<>(Map.of("imp", false, "vic", false, "alt", false));

        data.forEach((record) -> {
            plugin.getLogger().info(record);

            // Only the first field of each record is read.
            var fields = Arrays.asList(record.split(";"));

            if (Objects.equals(fields.getFirst(), "imp") && !output.get("imp")) {
                output.put("imp", true);
            }
            if (Objects.equals(fields.getFirst(), "vic") && !output.get("vic")) {
                output.put("vic", true);
            }
            // Both alt kinds set the same "alt" flag.
            if (Objects.equals(fields.getFirst(), "altPreReg") && !output.get("alt")) {
                output.put("alt", true);
            }
            if (Objects.equals(fields.getFirst(), "altPostReg") && !output.get("alt")) {
                output.put("alt", true);
            }
        });

        return output;
    }

    public List<String> parse(String details, String playerName) {
        // The result is the fields of one record. "imp" records return every field. The two alt
        // kinds return ["alt", second field]. "vic" records return ["vic", second field,
        // comma-joined timestamps]. Any other kind returns an empty list.
        List<String> parsed = Arrays.asList(details.split(";"));

        List<String> output = new ArrayList<>();

        if (!parsed.isEmpty()) {
            if (Objects.equals(parsed.getFirst(), "imp")) {
                output = parsed;
            } else if (Objects.equals(parsed.getFirst(), "altPreReg") || Objects.equals(parsed.getFirst(), "altPostReg")) {
                output.add("alt");
                output.add(parsed.get(1));
            } else if (Objects.equals(parsed.getFirst(), "vic")) {

                // The third field of a "vic" record holds comma-separated IP indices; for example
                // "0, 3" gives [0, 3].
                List<Long> ipIndices = Arrays.stream(parsed.get(2).split(",")). map(String::trim).map(Long::parseLong).toList();
                output.add("vic");
                output.add(parsed.get(1));

                // Keep timestamps of this player's logins made from the listed IP entries
                List<?> loginLists = plugin.loginData.getList(playerName);
                List<Long> filteredLogins = new ArrayList<>();
                if (loginLists != null) {
                    // A reversed copy, so timestamps are collected newest first and the stored list
                    // keeps its order.
                    loginLists = new ArrayList<>(loginLists);
                    Collections.reverse(loginLists);

                    loginLists.forEach(loginObj -> {
                        // Entries of any other shape are skipped.
                        if (!(loginObj instanceof List<?> login) || login.size() != 2) return;
                        // The values are cast through Number so that both Integer and Long values
                        // loaded from the data file are accepted.
                        long timestamp = ((Number) login.get(0)).longValue();
                        long ipIndex = ((Number) login.get(1)).longValue();

                        // With indices [0, 3] and logins [[1000, 3], [2000, 1]], only 1000 is
                        // kept.
                        if (ipIndices.contains(ipIndex)) {
                            filteredLogins.add(timestamp);
                        }
                    });
                }

                // When no login matched, this is an empty string, which the filter in onCommand
                // turns into zero timestamps.
                String merged = filteredLogins.stream().map(String::valueOf).collect(Collectors.joining(","));

                output.add(merged);
            }
        }
        return output;
    }

    /**
     * Reads the value as seconds since the epoch and formats it in UTC; 0 gives "1970/01/01
     * 00:00:00".
     */
    String parseTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochSecond(timestamp);
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        return localDateTime.format(formatter);
    }
}
