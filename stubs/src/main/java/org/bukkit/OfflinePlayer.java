// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
}
