// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.Bukkit;

public class YamlConfiguration extends FileConfiguration {
    /**
     * A missing or unreadable file gives an empty configuration, as on a server.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.load(file);
        } catch (IOException | RuntimeException e) {
            Bukkit.getLogger().severe("Cannot load " + file + ": " + e);
        }
        return config;
    }
}
