/*
 * Calls the shared helpers RewardService, ItemFactory, WeightedPicker and Materials directly,
 * passing the enabled ItemRush plug-in as the owner and YAML parsed from text blocks as config.
 * Each test checks the built result and then the console, where a bad config entry shows as a
 * warning naming its full path and, where there is one, the fallback used.
 */
package com.symetix.plugins.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import com.symetix.plugins.StandInTest;

/**
 * The shared library, called the way another plug-in calls it, with the enabled Item Rush plug-in
 * standing in as that plug-in.
 */
class CommonLibraryTest extends StandInTest {

    @Test
    void aRewardBundleGivesItemsExperienceEffectsAndConsoleCommands() throws Exception {
        JavaPlugin plugin = start("join alice");
        Player alice = player("alice");
        // Drops the join output so the log read later holds only what the rewards printed.
        output();

        // The bundle mixes good and bad entries: a material written as display words, a quoted
        // number for duration-seconds, an empty effect and an unknown effect type.
        new RewardService(plugin).give(alice, yaml("""
                item: {material: Diamond Sword, name: '&bBlade', enchantments: {sharpness: 3}}
                items:
                  - {material: bread, amount: 5, enchantments: {unbreaking: 2}}
                xp: 30
                levels: 2
                effects:
                  - {type: Night Vision, duration-seconds: '10', amplifier: 1}
                  - {}
                  - {type: flying}
                commands:
                  - itemrush status
                  - say {player} {uuid}
                """), "rewards");

        ItemStack[] items = alice.getInventory().getStorageContents();
        assertEquals(Material.DIAMOND_SWORD, items[0].getType());
        assertEquals("\u00A7bBlade", items[0].getItemMeta().getDisplayName());
        assertEquals(3, items[0].getEnchantmentLevel(Enchantment.SHARPNESS));
        assertEquals("5 x BREAD", items[1].toString());
        assertEquals(2, items[1].getEnchantmentLevel(Enchantment.UNBREAKING));
        assertEquals(30, alice.getTotalExperience());
        // Level 5 is what 30 experience points plus 2 granted levels are expected to give.
        assertEquals(5, alice.getLevel());
        List<PotionEffect> effects = List.copyOf(alice.getActivePotionEffects());
        assertEquals(PotionEffectType.NIGHT_VISION, effects.get(0).getType());
        // duration-seconds '10' becomes 200 ticks, 20 per second, even though it was written as a
        // string.
        assertEquals(200, effects.get(0).getDuration());
        assertEquals(1, effects.get(0).getAmplifier());
        // The empty {} entry is expected to fall back to Speed for 600 ticks, 30 seconds, without
        // a warning; only 'flying' is warned and skipped, so two effects remain.
        assertEquals(PotionEffectType.SPEED, effects.get(1).getType());
        assertEquals(600, effects.get(1).getDuration());
        assertEquals(2, effects.size());
        String log = output();
        assertTrue(log.contains("Config warning at 'rewards.effects[2].type': unknown potion effect 'flying'"), log);
        // Commands run as the console, whose messages print with no player prefix, so the status
        // reply stands on its own line.
        assertTrue(log.contains("\nNo Item Rush round or request is active.\n"), log);
        // Placeholders are filled before dispatch; since no enabled plug-in owns 'say',
        // Bukkit.dispatchCommand logs the line instead of running it.
        assertTrue(log.contains("Unknown command, not run: say alice " + alice.getUniqueId()), log);
    }

    @Test
    void whatDoesNotFitIsDroppedAtTheFeetAndAMissingSectionIsWarned() throws Exception {
        // 2300 cobblestone make 35 full stacks of 64 plus 60 in the 36th storage slot, so no slot
        // is left for a different item.
        JavaPlugin plugin = start("join alice", "give alice cobblestone 2300");
        Player alice = player("alice");
        RewardService rewards = new RewardService(plugin);

        rewards.giveItem(alice, new ItemStack(Material.APPLE, 3));
        rewards.give(alice, null, "rewards.daily");

        // The 3 apples that found no slot are expected as a dropped item in alice's world.
        assertEquals("[3 x APPLE]", alice.getWorld().getDroppedItems().toString());
        assertTrue(output().contains("[WARNING] [ItemRush] Config warning at 'rewards.daily': missing rewards section"));
    }

    @Test
    void itemsFromConfigFallBackOnBadInputWithWarnings() throws Exception {
        JavaPlugin plugin = start();
        // Each key has something to check: an unknown material, amount 0, colour codes,
        // hide-flags, and an enchantment name with a space next to a misspelt one.
        ItemStack built = ItemFactory.fromSection(plugin, yaml("""
                material: Unobtainium
                amount: 0
                name: '&6Prize'
                lore: ['&7First', Second]
                hide-flags: true
                enchantments: {Fire Aspect: 2, sharpnes: 1}
                """), "gear", Material.DIAMOND);
        ItemStack missing = ItemFactory.fromSection(plugin, null, "gear.backup", Material.STICK);

        // The fallback DIAMOND takes the unknown material's place and amount 0 comes out as 1.
        assertEquals("1 x DIAMOND \"\u00A76Prize\"", built.toString());
        ItemMeta meta = built.getItemMeta();
        assertEquals(List.of("\u00A77First", "Second"), meta.getLore());
        assertEquals(EnumSet.allOf(ItemFlag.class), meta.getItemFlags());
        // 'Fire Aspect' written with a space and mixed case still resolves; the misspelt
        // 'sharpnes' is warned and skipped.
        assertEquals(2, built.getEnchantmentLevel(Enchantment.FIRE_ASPECT));
        assertEquals(Material.STICK, missing.getType());
        String log = output();
        assertTrue(log.contains("Config warning at 'gear.material': unknown material 'Unobtainium', using DIAMOND"), log);
        assertTrue(log.contains("Config warning at 'gear.enchantments.sharpnes': unknown enchantment"), log);
        assertTrue(log.contains("Config warning at 'gear.backup': missing item section, using STICK"), log);
    }

    @Test
    void aDisplayCopyAddsColouredLoreAndLeavesTheSourceAlone() throws Exception {
        JavaPlugin plugin = start();
        ItemStack source = ItemFactory.fromSection(plugin, yaml("material: apple\nlore: [Fresh]\n"), "shop", Material.DIAMOND);
        ItemStack plain = new ItemStack(Material.BREAD);

        // The extra lines are coloured and appended after the source's own lore, on a copy.
        ItemStack copy = ItemFactory.displayCopy(source, List.of("&ePrice: 5"));

        assertEquals(List.of("Fresh", "\u00A7ePrice: 5"), copy.getItemMeta().getLore());
        assertEquals(List.of("Fresh"), source.getItemMeta().getLore());
        assertEquals(List.of("Cheap"), ItemFactory.displayCopy(plain, List.of("Cheap")).getItemMeta().getLore());
        // The plain item still has no lore, so displayCopy did not write to it.
        assertNull(plain.getItemMeta().getLore());
    }

    @Test
    void weightedPicksAreDistinctAndEveryWeightCountsAtLeastOne() {
        List<String> values = List.of("common", "rare", "never");
        Random random = new Random(7L);

        // Asking for 5 of 3 values returns each value once, and the values weighted 0 are still
        // picked.
        assertEquals(Set.copyOf(values), Set.copyOf(WeightedPicker.pickUnique(values, 5, value -> value.equals("common") ? 50 : 0, random)));
        assertEquals(List.of(), WeightedPicker.pickUnique(values, 0, value -> 1, random));
        Set<String> firstPicks = new HashSet<>();
        for (int i = 0; i < 60; i++) {
            // Weights of 0 and -5 are expected to count as at least 1, so over 60 single picks
            // each of the three values shows up.
            firstPicks.addAll(WeightedPicker.pickUnique(values, 1, value -> value.equals("never") ? -5 : 0, random));
        }
        assertEquals(Set.copyOf(values), firstPicks);
    }

    @Test
    void materialNamesResolveThroughTheRegistry() throws Exception {
        JavaPlugin plugin = start();

        assertEquals(Material.DIAMOND_SWORD, Materials.parse(plugin, "Diamond Sword", "kit.weapon", Material.STICK));
        // A blank name gives the fallback with a 'missing material' warning rather than an
        // 'unknown material' one.
        assertEquals(Material.STICK, Materials.parse(plugin, " ", "kit.tool", Material.STICK));
        assertTrue(output().contains("[WARNING] [ItemRush] Config warning at 'kit.tool': missing material, using STICK"));
    }

    /**
     * A YamlConfiguration is itself the root ConfigurationSection, so the parsed text can be
     * passed where a section is expected.
     */
    private static ConfigurationSection yaml(String text) {
        return YamlConfiguration.loadConfiguration(new StringReader(text));
    }
}
