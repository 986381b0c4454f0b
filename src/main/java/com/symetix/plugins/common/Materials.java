package com.symetix.plugins.common;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.plugin.java.JavaPlugin;

public final class Materials {

    private Materials() {
    }

    /**
     * Returns the fallback on a blank or unknown name, so callers always get a material back.
     */
    public static Material parse(JavaPlugin plugin, String raw, String configPath, Material fallback) {
        if (raw == null || raw.isBlank()) {
            warn(plugin, configPath, "missing material, using " + fallback.name());
            return fallback;
        }

        // "Diamond Sword" becomes diamond_sword, the key form the registry uses; a character a key
        // cannot hold, such as a namespace colon, makes the name unknown.
        String normalized = raw.toLowerCase().replace(' ', '_');
        Material material;
        try {
            material = Registry.MATERIAL.get(NamespacedKey.minecraft(normalized));
        } catch (IllegalArgumentException invalidKey) {
            material = null;
        }
        if (material == null) {
            warn(plugin, configPath, "unknown material '" + raw + "', using " + fallback.name());
            return fallback;
        }
        return material;
    }

    public static void warn(JavaPlugin plugin, String configPath, String detail) {
        plugin.getLogger().warning("Config warning at '" + configPath + "': " + detail);
    }
}
