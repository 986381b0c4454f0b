// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.potion;

import org.bukkit.Keyed;

public enum PotionEffectType implements Keyed {
    SPEED,
    REGENERATION,
    NIGHT_VISION
}
