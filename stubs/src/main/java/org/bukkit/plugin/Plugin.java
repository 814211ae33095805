// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();

    String getName();

    PluginDescriptionFile getDescription();
}
