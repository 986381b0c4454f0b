// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit;

import java.util.Locale;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

/**
 * Finds a value by its key; the stand-in's values are enum constants named after their minecraft
 * keys.
 */
public interface Registry<T extends Keyed> {

    Registry<Material> MATERIAL = key -> byKey(Material.class, key);
    Registry<Enchantment> ENCHANTMENT = key -> byKey(Enchantment.class, key);
    Registry<PotionEffectType> POTION_EFFECT_TYPE = key -> byKey(PotionEffectType.class, key);

    T get(NamespacedKey key);

    private static <E extends Enum<E> & Keyed> E byKey(Class<E> type, NamespacedKey key) {
        if (!key.namespace().equals("minecraft") || !key.key().matches("[a-z0-9_]+")) {
            return null;
        }
        try {
            return Enum.valueOf(type, key.key().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
