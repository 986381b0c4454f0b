/*
 * Gives a player the rewards described by one config section, in a fixed order: items, raw
 * experience, levels, potion effects, then console commands. Items come from a single "item"
 * section and from an "items" list. ItemFactory builds both kinds, with diamond as the fallback
 * material, and giveItem hands them out. Bad entries are logged with an indexed config path and
 * skipped, so the remaining rewards still apply. The plugin is the only state and serves for
 * logging.
 */
package com.symetix.plugins.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class RewardService {

    private final JavaPlugin plugin;

    public RewardService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void give(Player player, ConfigurationSection section, String configPath) {
        if (section == null) {
            Materials.warn(plugin, configPath, "missing rewards section");
            return;
        }

        giveItems(player, section, configPath);

        // Absent, zero or negative xp and levels give nothing.
        int xp = section.getInt("xp", 0);
        if (xp > 0) {
            player.giveExp(xp);
        }

        int levels = section.getInt("levels", 0);
        if (levels > 0) {
            player.giveExpLevels(levels);
        }

        giveEffects(player, section.getMapList("effects"), configPath + ".effects");
        runCommands(player, section.getStringList("commands"));
    }

    public void giveItem(Player player, ItemStack item) {
        // Whatever does not fit in the inventory is dropped at the player's feet.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
        // The returned map holds only the leftovers, so it is empty when everything fits.
        for (ItemStack extra : overflow.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), extra);
        }
    }

    private void giveItems(Player player, ConfigurationSection section, String configPath) {
        ConfigurationSection single = section.getConfigurationSection("item");
        if (single != null) {
            giveItem(player, ItemFactory.fromSection(plugin, single, configPath + ".item", Material.DIAMOND));
        }

        List<Map<?, ?>> itemMaps = section.getMapList("items");
        for (int i = 0; i < itemMaps.size(); i++) {
            Map<?, ?> raw = itemMaps.get(i);
            // List entries arrive as plain maps, so each is made into a section to reuse the item
            // parser; a nested map, such as enchantments, becomes a section of its own.
            ConfigurationSection temp = new MemoryConfiguration().createSection("item", raw);
            // The third list entry is logged under configPath + ".items[2]".
            giveItem(player, ItemFactory.fromSection(plugin, temp, configPath + ".items[" + i + "]", Material.DIAMOND));
        }
    }

    private void giveEffects(Player player, List<Map<?, ?>> effects, String configPath) {
        for (int i = 0; i < effects.size(); i++) {
            Map<?, ?> raw = effects.get(i);
            // A missing type defaults to speed; any value is turned to text, so "Night Vision"
            // becomes night_vision.
            String typeName = String.valueOf(raw.containsKey("type") ? raw.get("type") : "speed")
                    .toLowerCase()
                    .replace(' ', '_');
            PotionEffectType type = Materials.lookup(Registry.POTION_EFFECT_TYPE, typeName);
            if (type == null) {
                Materials.warn(plugin, configPath + "[" + i + "].type", "unknown potion effect '" + typeName + "'");
                continue;
            }

            // Duration is read in seconds and turned into ticks at 20 per second, so the default
            // of 30 gives 600 ticks. The amplifier is raised to at least 0, which is the first
            // effect level.
            int durationSeconds = intValue(raw, "duration-seconds", 30);
            int amplifier = Math.max(0, intValue(raw, "amplifier", 0));
            player.addPotionEffect(new PotionEffect(type, durationSeconds * 20, amplifier, true, true, true));
        }
    }

    private void runCommands(Player player, List<String> commands) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", player.getName());
        placeholders.put("uuid", player.getUniqueId().toString());

        for (String command : commands) {
            // Each command runs as the console sender, so it does not depend on the player's own
            // permissions.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), Texts.placeholders(command, placeholders));
        }
    }

    /**
     * Accepts numbers or numeric text: 2.9 truncates to 2, while "abc", a missing key or any other
     * type gives the fallback.
     */
    private int intValue(Map<?, ?> raw, String key, int fallback) {
        Object value = raw.get(key);
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof String string) {
            try {
                return Integer.parseInt(string);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }
}
