// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit;

/** What a registry holds: a value known by a namespaced key. */
public interface Keyed {
}
