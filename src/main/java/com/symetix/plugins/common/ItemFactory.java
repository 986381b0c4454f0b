/*
 * Builds item stacks from config sections and adds extra lore to copies of existing items. The
 * material is resolved through Materials.parse with the caller's fallback, the amount is raised to
 * at least 1, and the name, lore and hide-flags setting go into the item meta before enchantments
 * are added. Missing or unknown values are logged through Materials.warn with the config path
 * instead of failing, so a broken entry still yields an item.
 */
package com.symetix.plugins.common;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class ItemFactory {

    private ItemFactory() {
    }

    public static ItemStack fromSection(JavaPlugin plugin, ConfigurationSection section, String configPath, Material fallback) {
        if (section == null) {
            Materials.warn(plugin, configPath, "missing item section, using " + fallback.name());
            return new ItemStack(fallback);
        }

        Material material = Materials.parse(plugin, section.getString("material"), configPath + ".material", fallback);
        // A missing, zero or negative amount becomes 1; for example amount -3 gives 1. Larger
        // values are not capped here.
        int amount = Math.max(1, section.getInt("amount", 1));
        ItemStack item = new ItemStack(material, amount);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            if (section.isString("name")) {
                meta.setDisplayName(Texts.color(section.getString("name")));
            }
            if (section.isList("lore")) {
                meta.setLore(Texts.colorList(section.getStringList("lore")));
            }
            if (section.getBoolean("hide-flags", false)) {
                // Passing every ItemFlag value hides all flagged details at once.
                meta.addItemFlags(ItemFlag.values());
            }
            // Meta edits reach the item only once written back.
            item.setItemMeta(meta);
        }

        // Enchantments go on after the meta is written back, because a later setItemMeta with the
        // earlier meta would erase them.
        applyEnchantments(plugin, item, section.getConfigurationSection("enchantments"), configPath + ".enchantments");
        return item;
    }

    public static ItemStack displayCopy(ItemStack source, List<String> extraLore) {
        ItemStack item = source.clone();
        ItemMeta meta = item.getItemMeta();
        if (meta != null && extraLore != null && !extraLore.isEmpty()) {
            // Existing lore is kept and extended; an item without lore starts from an empty list.
            List<String> lore = meta.hasLore() && meta.getLore() != null ? meta.getLore() : new ArrayList<>();
            lore.addAll(Texts.colorList(extraLore));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private static void applyEnchantments(
            JavaPlugin plugin,
            ItemStack item,
            ConfigurationSection section,
            String configPath
    ) {
        if (section == null) {
            return;
        }

        for (String key : section.getKeys(false)) {
            // A key such as "Fire Aspect" is looked up as fire_aspect in the minecraft namespace.
            Enchantment enchantment = Materials.lookup(Registry.ENCHANTMENT, key.toLowerCase().replace(' ', '_'));
            if (enchantment == null) {
                Materials.warn(plugin, configPath + "." + key, "unknown enchantment");
                continue;
            }
            // Levels below 1 become 1, and the unsafe call lets a level above the usual maximum,
            // such as 10, go on unchanged.
            int level = Math.max(1, section.getInt(key, 1));
            item.addUnsafeEnchantment(enchantment, level);
        }
    }
}
