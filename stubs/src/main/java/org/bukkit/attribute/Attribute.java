// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH
}
