// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.potion;

public enum PotionEffectType {
    SPEED,
    REGENERATION,
    NIGHT_VISION
}
