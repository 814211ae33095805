// Stand-in for the Bukkit API (no registry here serves it). Adventure's facets probe this type;
// no constants are needed.
package org.bukkit;

public enum Material {
}
