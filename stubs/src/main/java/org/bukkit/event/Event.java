// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.event;

public abstract class Event {
}
