package io.github.zenmetra.warezProtect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.StandInServer;

/**
 * Runs the built plug-in jar in the stand-in server, in a folder of its own, and hands back what
 * each step printed.
 */
abstract class PluginTest {
    /**
     * Saved only at shutdown, flagged only on demand, updates read from a port that refuses.
     */
    static final String CONFIG = "savingMethod: SHUTDOWN\nflaggingFrequency: MANUALLY\nuseWelcomeMessage: true\nwelcomeMessage: 'Hello, {}!'\npairsToSkip: []\nupdateCheckUrl: 'http://127.0.0.1:9/versions.json'\n";

    @TempDir
    Path root;
    StandInServer server;
    JavaPlugin plugin;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Writes a file into the plug-in's data folder before it starts.
     */
    void write(String name, String text) throws IOException {
        Path file = root.resolve("plugins/WarezProtect/" + name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    String read(String name) throws IOException {
        return Files.readString(root.resolve("plugins/WarezProtect/" + name));
    }

    String start() throws Exception {
        server = new StandInServer(root.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = server.load(new File(System.getProperty("plugin.jar")));
        return printed();
    }

    /**
     * Starts with the given config.yml and runs the console lines.
     */
    String start(String config, String... lines) throws Exception {
        write("config.yml", config);
        start();
        return run(lines);
    }

    String run(String... lines) {
        for (String line : lines) server.console(line);
        return printed();
    }

    String stop() throws IOException {
        server.stop();
        return printed();
    }

    private String printed() {
        String text = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return text;
    }

    @AfterEach
    void shutDown() throws IOException {
        if (server != null) server.stop();
    }
}
