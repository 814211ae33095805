/*
 * Checks the update notice sent on join against a versions list that a local HttpServer serves.
 * serve starts that server before the plug-in, because the server's port is only known once it is
 * bound and has to be written into config.yml first. Each test sets the list, runs joins and reads
 * what they printed, and close stops the server afterwards. The last test restarts with the plain
 * CONFIG instead, whose URL points at a port that refuses.
 */
package io.github.zenmetra.warezProtect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The update notice on join, read from a versions list that the test serves on 127.0.0.1. This
 * build is the list's first entry.
 */
class CheckUpdatesTest extends PluginTest {
    private HttpServer http;
    private String versions;

    @BeforeEach
    void serve() throws Exception {
        // Port 0 has the system pick a free port, which getAddress reports after binding; a
        // backlog of 0 takes the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/versions.json", exchange -> {
            // The handler reads the field on each request, so a test can set the list after start,
            // just before its joins.
            byte[] body = versions.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // Alice is made an operator because only she is expected to get the notice; Bob, who is
        // not, hears nothing.
        start(CONFIG.replace("127.0.0.1:9", "127.0.0.1:" + http.getAddress().getPort()), "op Alice");
    }

    @AfterEach
    void close() {
        // A delay of 0 stops the server at once, so the next test can bind its own.
        http.stop(0);
    }

    private static String entry(String version, boolean promote) {
        // One entry of the list, with changelog and download links made from the version.
        return "{\"version\": \"" + version + "\", \"promote\": " + promote + ", \"changeLogShort\": \"" + version + " notes\", \"changeLogFull\": \"https://example.org/" + version + "\", \"download\": \"https://example.org/" + version + ".jar\"}";
    }

    @Test
    void aPromotedBuildCountsOnlyNewerPromotedReleasesAndOthersHearNothing() {
        // This build is 1.0 and promoted, so only 1.2, the newer promoted entry, counts: "1
        // versions behind", with 1.2 listed and 1.1 left out.
        versions = "{\"promoted\": 3, \"versions\": [" + entry("1.0", true) + ", " + entry("1.1", false) + ", " + entry("1.2", true) + "]}";
        String out = run("join Alice 203.0.113.5", "join Bob 203.0.113.6");
        assertTrue(out.contains("[to Alice] \n[to Alice] §6There's a new update available for WarezProtect! You're 1 versions behind!\n[to Alice] §eChangelogs:\n"), out);
        assertTrue(out.contains("[to Alice] §e - 1.2: 1.2 notes §6§nFull changelog\n"), out);
        assertFalse(out.contains("1.1 notes"), out);
        assertTrue(out.contains("[to Alice] §7You can download the latest version §8§nhere\n[to Alice] \n"), out);
        assertFalse(out.contains("[to Bob] §6There's"), out);
    }

    @Test
    void anUnpromotedBuildCountsEveryNewerRelease() {
        // With 1.0 unpromoted, both 1.1 and 1.2 count, giving 2.
        versions = "{\"promoted\": 3, \"versions\": [" + entry("1.0", false) + ", " + entry("1.1", false) + ", " + entry("1.2", true) + "]}";
        String out = run("join Alice 203.0.113.5");
        assertTrue(out.contains("You're 2 versions behind!"), out);
        assertTrue(out.contains(" - 1.1: 1.1 notes ") && out.contains(" - 1.2: 1.2 notes "), out);
    }

    @Test
    void theNewestBuildHearsNothing() {
        versions = "{\"promoted\": 1, \"versions\": [" + entry("1.0", true) + "]}";
        assertEquals("[to Alice] Hello, Alice!\n", run("join Alice 203.0.113.5"));
    }

    @Test
    void anAddressThatDoesNotAnswerIsLoggedAndTheJoinGoesOn() throws Exception {
        // The plug-in started by serve is stopped and started again on the refusing port; the
        // warning comes after the greeting, so the join still completes.
        stop();
        String out = start(CONFIG, "op Alice", "join Alice 203.0.113.5");
        assertTrue(out.endsWith("[to Alice] Hello, Alice!\n[WARNING] [WarezProtect] Error while checking for updates. Maybe check internet connection? Connection refused\n"), out);
    }
}
