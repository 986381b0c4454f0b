package com.symetix.plugins.common;

import org.bukkit.Keyed;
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

        // "Diamond Sword" becomes diamond_sword, the key form the registry uses.
        String normalized = raw.toLowerCase().replace(' ', '_');
        Material material = lookup(Registry.MATERIAL, normalized);
        if (material == null) {
            warn(plugin, configPath, "unknown material '" + raw + "', using " + fallback.name());
            return fallback;
        }
        return material;
    }

    /**
     * Finds a name in the minecraft namespace; a name a key cannot hold, such as one with a
     * namespace colon, is unknown like any other, so null comes back.
     */
    public static <T extends Keyed> T lookup(Registry<T> registry, String name) {
        try {
            return registry.get(NamespacedKey.minecraft(name));
        } catch (IllegalArgumentException invalidKey) {
            return null;
        }
    }

    public static void warn(JavaPlugin plugin, String configPath, String detail) {
        plugin.getLogger().warning("Config warning at '" + configPath + "': " + detail);
    }
}
