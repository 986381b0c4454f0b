// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.enchantments;

public enum Enchantment {
    SHARPNESS,
    UNBREAKING,
    FIRE_ASPECT,
    EFFICIENCY
}
