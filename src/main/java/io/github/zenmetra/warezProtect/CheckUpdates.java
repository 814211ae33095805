/*
 * Downloads a JSON version list and compares it with the plugin's integer version. It reports
 * whether the build is current, how many newer versions count, their short changelogs with
 * full-changelog links, and the newest download link. The list is read as a "versions" array in
 * which entry n-1 describes version n, plus a "promoted" number. The returned map always holds
 * "err". The other keys appear only when err is false.
 */
package io.github.zenmetra.warezProtect;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CheckUpdates {
    private final WarezProtect plugin;

    public CheckUpdates(WarezProtect plugin) {
        this.plugin = plugin;
    }

    /**
     * Performs the network read synchronously and returns only after the whole list has been
     * fetched and parsed.
     */
    public Map<String, ?> check() {
        try {
            // The updateCheckUrl setting names the list; the published one serves when it is absent.
            URI url = new URI(Objects.requireNonNullElse(plugin.config.getString("updateCheckUrl"), "https://raw.githubusercontent.com/example-dev/WarezProtect/refs/heads/main/versions.json"));

            try {
                try (InputStream is = url.toURL().openStream()) {
                    String rawJson = new String(is.readAllBytes(), StandardCharsets.UTF_8);

                    // Expects a top-level object holding a "versions" array of objects and a
                    // numeric "promoted" field.
                    JSONObject json = (JSONObject) new JSONParser().parse(rawJson);
                    JSONArray versions = (JSONArray) json.get("versions");
                    List<String> changelog = new ArrayList<>();
                    List<String> changelogLinks = new ArrayList<>();
                    boolean isCurrent = false;
                    int versionsBehind = 0;
                    String downloadLink = "";
                    // json-simple parses JSON integers as Long, so the value is read as long and
                    // narrowed for the comparison.
                    long promoted = (long) json.get("promoted");

                    // Either test marks the build current. One is the promoted number equalling
                    // this version; the other is the list having exactly as many entries as the
                    // version number, e.g. version 3 with three entries.
                    if ((int) promoted == plugin.version) isCurrent = true;
                    if (versions.size() == plugin.version) isCurrent = true;

                    if (!isCurrent) {
                        JSONObject currentVersion = (JSONObject) versions.get(plugin.version - 1);
                        // If this build is itself promoted, only newer promoted entries count.
                        // Otherwise every newer entry counts. For example, a stable version 2 with
                        // five entries, of which versions 3 and 5 are promoted, gives versBehind 3
                        // but versionsBehind 2.
                        boolean isStable = (boolean) currentVersion.get("promote");
                        int versBehind = versions.size() - plugin.version;

                        for (int i = 0; i < versBehind; i++) {
                            // Index plugin.version + i walks the entries after the current one.
                            // Version 2 with five entries reads indexes 2, 3 and 4, which are
                            // versions 3 to 5.
                            JSONObject version = (JSONObject) versions.get(plugin.version + i);

                            if (isStable && (boolean) version.get("promote")) {
                                versionsBehind++;
                                changelog.add(version.get("version").toString() + ": " + version.get("changeLogShort").toString());
                                changelogLinks.add(version.get("changeLogFull").toString());
                            } else if (!isStable) {
                                versionsBehind++;
                                changelog.add(version.get("version").toString() + ": " + version.get("changeLogShort").toString());
                                changelogLinks.add(version.get("changeLogFull").toString());
                            }
                        }

                        // The download link always comes from the last entry, whether or not that
                        // entry is promoted.
                        JSONObject latestVersion = (JSONObject) versions.getLast();

                        downloadLink = latestVersion.get("download").toString();
                    }

                    // Map.of rejects null values, so every value here is a non-null default or a
                    // built list.
                    return Map.of("err", false, "current", isCurrent, "changelog", changelog, "changelogLinks", changelogLinks, "downloadLink", downloadLink, "versionsBehind", versionsBehind);
                }
            } catch (ParseException e) {
                // A malformed body is logged and reported as err, the same as a network failure.
                plugin.getLogger().warning("Error while checking for updates. " + e.getMessage());
                return Map.of("err", true);
            }
        } catch (URISyntaxException | IOException e) {
            // An invalid updateCheckUrl and a failed download both end here.
            plugin.getLogger().warning("Error while checking for updates. Maybe check internet connection? " + e.getMessage());
            return Map.of("err", true);
        }
    }
}
