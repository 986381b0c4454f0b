/*
 * Checks what enabling does to the data folder: a fresh install gets the bundled config.yml and
 * items.yml and a logged count of targets, an older install has its target pool merged with the
 * bundled one, and bad target entries are skipped with warnings.
 */
package com.symetix.plugins.itemrush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import com.symetix.plugins.StandInTest;

class ItemRushEnableTest extends StandInTest {

    @Test
    void freshInstallWritesTheBundledFilesAndLogsTheTargets() throws Exception {
        start();

        assertTrue(dataFile("items.yml").isFile());
        // The written config already carries pool version 2, so no merge runs and no update
        // message is logged.
        assertEquals(2, YamlConfiguration.loadConfiguration(dataFile("config.yml")).getInt("item-pool-version", 0));
        String log = output();
        assertTrue(log.contains("[INFO] [ItemRush] Loaded 15 Item Rush targets across 4 difficulties."), log);
        assertFalse(log.contains("Updated the Item Rush target pool"), log);
    }

    @Test
    void olderInstallKeepsCustomEntriesDropsEggAndMergesTheBundledPool() throws Exception {
        // No item-pool-version key here, so this config counts as older than version 2.
        write("config.yml", "request-seconds: 30\n");
        write("items.yml", "easy:\n  - APPLE\n  - EGG\n  - STICK\n");

        start();

        YamlConfiguration items = YamlConfiguration.loadConfiguration(dataFile("items.yml"));
        // EGG is dropped, the custom APPLE and STICK keep their order and the bundled easy entries
        // not yet present follow them; medium, absent before, is filled from the bundled pool.
        assertEquals(List.of("APPLE", "STICK", "OAK_LOG", "COBBLESTONE", "CRAFTING_TABLE"), items.getStringList("easy"));
        assertEquals(List.of("IRON_INGOT", "BREAD", "FURNACE", "BUCKET"), items.getStringList("medium"));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        assertEquals(2, config.getInt("item-pool-version", 0));
        // Values the user set, such as request-seconds 30, survive the version bump.
        assertEquals(30, config.getInt("request-seconds", 0));
        assertTrue(output().contains("Updated the Item Rush target pool to version 2"));
    }

    @Test
    void unknownAndBlockOnlyTargetsAreSkippedAndAnEmptyPoolRefusesARequest() throws Exception {
        write("config.yml", "item-pool-version: 2\n");
        // Already at version 2, so this pool is used as written, with no merge.
        write("items.yml", "easy:\n  - water\n  - Unobtainium\nmedium: []\nhard: []\nextreme: []\n");

        start("join alice", "alice /itemrush request easy");

        String log = output();
        assertTrue(log.contains("Config warning at 'items.yml.easy': material 'water' is not obtainable as an item."), log);
        assertTrue(log.contains("Config warning at 'items.yml.easy': unknown material 'Unobtainium'."), log);
        assertTrue(log.contains("[SEVERE] [ItemRush] No valid Item Rush targets loaded."), log);
        // With every pool empty, alice's request is refused by a message instead of starting.
        assertTrue(log.contains("[alice] The Easy target pool has no valid items."), log);
    }
}
