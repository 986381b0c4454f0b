// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.enchantments;

import org.bukkit.Keyed;

public enum Enchantment implements Keyed {
    SHARPNESS,
    UNBREAKING,
    FIRE_ASPECT,
    EFFICIENCY
}
