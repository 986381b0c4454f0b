// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit;

public enum Difficulty {
    NORMAL
}
