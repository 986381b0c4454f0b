/*
 * Drives whole Item Rush rounds through console lines, server ticks and fired events: requests
 * that wait for players, the countdown freeze, the race in a new world, winning, timeouts, admin
 * commands and putting players back afterwards. Inventories, game mode, level and world are
 * checked before and after a round, and data.yml and the console log are read back to confirm wins
 * and messages. The tick counts take 20 ticks to a second.
 */
package com.symetix.plugins.itemrush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import com.symetix.plugins.StandInTest;

class ItemRushRoundTest extends StandInTest {

    /** A round's countdown shows 6 down to 1 once a second and starts the race on the run after. */
    private static final int TICKS_TO_GO = 121;
    /**
     * Ticks a test waits after a win or stop before it expects players back in their old state and
     * the round world gone.
     */
    private static final int END_FREEZE_TICKS = 120;
    /**
     * Giving all four is expected to cover whichever hard target the round picked.
     */
    private static final String[] HARD_POOL = {"DIAMOND", "GOLDEN_APPLE", "OBSIDIAN", "ENDER_PEARL"};

    @Test
    void twoPlayerRequestRunsToAWinRestoresThePlayersAndRecordsTheLeaderboard() throws Exception {
        start("join alice", "join bob");
        Player alice = player("alice");
        // Apples, creative mode and level 7 are the state the round takes away and must later give
        // back.
        alice.getInventory().addItem(new ItemStack(Material.APPLE, 3));
        alice.setGameMode(GameMode.CREATIVE);
        alice.setLevel(7);
        run("alice /itemrush request hard", "bob /itemrush join", "bob /itemrush status");
        // The request window starts at 30 seconds, so the 600 ticks below run it out.
        assertTrue(output().contains("bob joined Item Rush. (2 queued)\n[bob] Item Rush request: Hard | 2 queued | 30s left"));

        server.tick(600);
        String countdown = output();
        for (String left : List.of("20", "10", "5", "4", "3", "2", "1")) {
            assertTrue(countdown.contains("Request closes in " + left + "s."), countdown);
        }
        assertTrue(countdown.contains("Hard round selected"), countdown);
        // Index 1 is the first world made after the main world, here the round world.
        World round = Bukkit.getWorlds().get(1);
        File folder = round.getWorldFolder();
        assertTrue(folder.isDirectory() && folder.getName().startsWith("itemrush_"));
        assertEquals(3000.0D, round.getWorldBorder().getSize());
        assertEquals(1000L, round.getTime());
        assertEquals("true", round.getGameRuleValue("doDaylightCycle"));
        assertEquals(round, alice.getWorld());
        assertTrue(round.getWorldBorder().isInside(player("bob").getLocation()));
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        // Entering the round empties the inventory, so the apples are gone until the round ends.
        assertFalse(hasItem(alice, Material.APPLE));

        server.tick(TICKS_TO_GO);
        run("look alice");
        String go = output();
        assertTrue(go.contains("GO! First to obtain"), go);
        assertTrue(go.contains("[alice] boss bar: Item Rush | Hard | "), go);
        for (String item : HARD_POOL) {
            run("give alice " + item);
        }
        // One tick after the items arrive is enough for the win, well before the 20-tick scan
        // checked in a later test.
        server.tick(1);
        assertTrue(output().contains("alice won in 0:00 with"));
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile("data.yml"));
        // Wins are saved at once, before the freeze ends, both in total and for the difficulty
        // played.
        assertEquals(1, data.getInt("players." + alice.getUniqueId() + ".total-wins", 0));
        assertEquals(1, data.getInt("players." + alice.getUniqueId() + ".hard-wins", 0));

        server.tick(END_FREEZE_TICKS);
        assertTrue(hasItem(alice, Material.APPLE));
        assertFalse(hasItem(alice, Material.DIAMOND));
        assertEquals(GameMode.CREATIVE, alice.getGameMode());
        assertEquals(7, alice.getLevel());
        assertEquals("world", alice.getWorld().getName());
        // Only the main world is left and the round folder is deleted from disk.
        assertEquals(1, Bukkit.getWorlds().size());
        assertFalse(folder.exists());
        run("bob /itemrush leaderboard", "bob /itemrush leaderboard easy");
        // alice's only win was Hard, so the Easy board is empty.
        assertTrue(output().endsWith("[bob] Item Rush Leaderboard\n[bob] 1. alice - 1\n[bob] No Item Rush wins yet.\n"));
    }

    @Test
    void aRequestBelowMinimumPlayersExpiresAndTheLastLeaveOrQuitCancelsIt() throws Exception {
        JavaPlugin plugin = start("join alice", "join bob");
        // Set on the loaded config at runtime, so 5 seconds applies to the next request without a
        // reload; 100 ticks cover those 5 seconds.
        plugin.getConfig().set("request-seconds", 5);
        run("alice /itemrush request");
        server.tick(100);
        assertTrue(output().contains("Request expired. At least 2 players are needed."));
        // An expired request made no world.
        assertEquals(1, Bukkit.getWorlds().size());

        // The requester leaving an otherwise empty request cancels it.
        run("alice /itemrush request", "alice /itemrush leave");
        assertTrue(output().contains("Item Rush request cancelled."));
        // bob quitting still leaves alice queued, so the request stays.
        run("alice /itemrush request easy", "bob /itemrush join", "quit bob", "/itemrush status");
        assertFalse(output().contains("cancelled"));
        run("quit alice", "/itemrush status");
        // alice quitting cancels it, and the cancel message prints before her leave message.
        assertTrue(output().contains("Item Rush request cancelled.\nalice left the game\nNo Item Rush round or request is active."));
    }

    @Test
    void requestsAreRefusedWhenTheyCannotRun() throws Exception {
        start("join alice op", "join bob");
        // In order: a bad difficulty, the console asking, a valid request, bob while it is
        // pending, alice's stop clearing it, a forced start, and bob once the round is active.
        run("alice /itemrush request nightmare", "/itemrush request", "alice /itemrush request", "bob /itemrush request",
                "alice /itemrush stop", "alice /itemrush forcestart", "bob /itemrush request");
        String refusals = output();
        assertTrue(refusals.contains("[alice] Unknown difficulty. Use easy, medium, hard, or extreme."), refusals);
        assertTrue(refusals.contains("\nOnly players can request Item Rush."), refusals);
        assertTrue(refusals.contains("[bob] An Item Rush request is already pending."), refusals);
        assertTrue(refusals.contains("[bob] An Item Rush round is already active."), refusals);
    }

    @Test
    void theFreezeCancelsActionsButNotATurnOfTheHead() throws Exception {
        start("join alice op", "join bob", "alice /itemrush forcestart easy");
        Player bob = player("bob");
        Location spawn = bob.getLocation();
        run("move bob 10 64 10");
        // During the countdown a move to another spot is cancelled, so the x coordinate stays at
        // spawn.
        assertEquals(spawn.getX(), bob.getLocation().getX());
        Location turned = spawn.clone();
        turned.setYaw(90.0F);
        // A move that only changes yaw, a turn of the head, is let through.
        assertFalse(call(new PlayerMoveEvent(bob, spawn, turned)).isCancelled());
        for (Event action : List.of(new PlayerInteractEvent(bob), new BlockBreakEvent(bob), new BlockPlaceEvent(bob),
                new PlayerDropItemEvent(bob), new EntityDamageEvent(bob))) {
            assertTrue(call(action).isCancelled(), action.getClass().getSimpleName());
        }

        // After GO the same move and a block break go through.
        server.tick(TICKS_TO_GO);
        run("move bob 10 64 10");
        assertEquals(10.0D, bob.getLocation().getX());
        assertFalse(call(new BlockBreakEvent(bob)).isCancelled());
    }

    @Test
    void anInventoryClickWinsOnTheNextTickAndTheScanCatchesAnyOtherWay() throws Exception {
        start("join alice op");
        forceStartAndGo();
        Player alice = player("alice");
        giveHardPoolSilently(alice);
        // The click only triggers a check on the next tick; the items themselves were added
        // without events.
        call(new InventoryClickEvent(alice));
        server.tick(1);
        assertTrue(output().contains("alice won in"));
        server.tick(END_FREEZE_TICKS);

        forceStartAndGo();
        giveHardPoolSilently(alice);
        // With no event, one tick is too early; the regular scan finds the items within the next
        // 19 ticks, 20 in all.
        server.tick(1);
        assertFalse(output().contains("won in"));
        server.tick(19);
        assertTrue(output().contains("alice won in"));
    }

    @Test
    void theSafetyTimeoutEndsARoundWithoutAWinner() throws Exception {
        JavaPlugin plugin = start("join alice op");
        // A 1-second limit that the test lets pass in real time with a 1.1 s sleep, then ticks
        // once more so a check runs.
        plugin.getConfig().set("safety-timeout-seconds", 1);
        forceStartAndGo();
        Thread.sleep(1100L);
        server.tick(20);
        assertTrue(output().contains("Item Rush ended because the safety time limit was reached."));
        // No winner means no stats were written, so data.yml has no players section.
        assertNull(YamlConfiguration.loadConfiguration(dataFile("data.yml")).getConfigurationSection("players"));
    }

    @Test
    void duringARoundRespawnsPortalsAndQuitsKeepPlayersInPlace() throws Exception {
        start("join alice op", "join bob", "give bob apple 2");
        forceStartAndGo();
        Player bob = player("bob");
        Location roundSpawn = bob.getLocation();
        World round = bob.getWorld();
        // A respawn during the round is sent to the round spawn, not the main world's.
        PlayerRespawnEvent respawn = call(new PlayerRespawnEvent(bob, Bukkit.getWorlds().get(0).getSpawnLocation()));
        assertEquals(roundSpawn.toString(), respawn.getRespawnLocation().toString());
        assertTrue(call(new PlayerPortalEvent(bob)).isCancelled());
        assertTrue(output().contains("[bob] [Item Rush] Portals are disabled during the race."));

        run("quit bob");
        // Quitting mid-round returns bob to the main world with his own items.
        assertEquals("world", bob.getWorld().getName());
        assertTrue(hasItem(bob, Material.APPLE));
        // The world stays while alice is still in it, and goes once the last player quits.
        assertTrue(round.getWorldFolder().exists());
        run("quit alice");
        assertFalse(round.getWorldFolder().exists());
        assertEquals(1, Bukkit.getWorlds().size());
    }

    @Test
    void theLeaderboardShowsTheTopTenByWinsThenName() throws Exception {
        StringBuilder data = new StringBuilder("players:\n");
        for (int i = 0; i < 11; i++) {
            // Eleven rows: id0 and id1 (names p10 and p9) have 5 wins, every other idN has N wins
            // and name p(10-N), so p0 leads with 10 and p8, with 2, is the one left out.
            int wins = i < 2 ? 5 : i;
            data.append("  id").append(i).append(":\n    name: p").append(10 - i).append("\n    total-wins: ").append(wins)
                    .append("\n    easy-wins: ").append(i == 3 ? 1 : 0).append('\n');
        }
        write("data.yml", data.toString());
        start("join alice", "alice /itemrush leaderboard", "alice /itemrush leaderboard Easy");

        // Ties at 5 wins are ordered by name as text, giving p10, p5, p9; only p7, id3, has an
        // Easy win, and the difficulty name matches in any case.
        assertTrue(output().contains("[alice] Item Rush Leaderboard\n[alice] 1. p0 - 10\n[alice] 2. p1 - 9\n"
                + "[alice] 3. p2 - 8\n[alice] 4. p3 - 7\n[alice] 5. p4 - 6\n[alice] 6. p10 - 5\n[alice] 7. p5 - 5\n"
                + "[alice] 8. p9 - 5\n[alice] 9. p6 - 4\n[alice] 10. p7 - 3\n"
                + "[alice] Item Rush Leaderboard (Easy)\n[alice] 1. p7 - 1\n"));
    }

    @Test
    void adminCommandsNeedThePermissionAndStopOrReloadWhatIsActive() throws Exception {
        start("join alice op", "join bob", "bob /itemrush stop", "alice /itemrush stop", "alice /itemrush request",
                "alice /itemrush stop");
        String replies = output();
        assertTrue(replies.contains("[bob] You do not have permission.\n[alice] No Item Rush round or request is active.\n"), replies);
        assertTrue(replies.endsWith("[alice] Item Rush request cancelled.\n"), replies);

        run("alice /itemrush forcestart medium", "alice /itemrush status");
        assertTrue(output().contains("[alice] Item Rush: Starting\n[alice] Target: "));
        World round = Bukkit.getWorlds().get(1);
        // forcestart pulled both online players into the round.
        assertEquals(2, round.getPlayers().size());
        run("join carol");
        // carol never joined the round but stands in its world; Bukkit.unloadWorld refuses a world
        // with players in it, so the stop must move her out too.
        player("carol").teleport(round.getSpawnLocation());
        run("alice /itemrush stop");
        server.tick(END_FREEZE_TICKS);
        assertTrue(output().contains("Item Rush was stopped by an admin."));
        assertEquals(1, Bukkit.getWorlds().size());
        assertEquals("world", player("carol").getWorld().getName());

        // Rewriting items.yml and then reloading shows reload reads the file anew: one stick
        // target.
        write("items.yml", "easy: [stick]\nmedium: []\nhard: []\nextreme: []\n");
        run("alice /itemrush reload");
        assertTrue(output().contains("Loaded 1 Item Rush targets across 4 difficulties.\n[alice] Item Rush reloaded."));
    }

    @Test
    void tabCompletionOffersAdminCommandsOnlyToAdmins() throws Exception {
        JavaPlugin plugin = start("join alice op", "join bob");
        PluginCommand command = plugin.getCommand("itemrush");
        ItemRushPlugin itemRush = (ItemRushPlugin) plugin;

        assertEquals(List.of("status", "request", "join", "leave", "leaderboard"), itemRush.onTabComplete(player("bob"), command, "itemrush", new String[] {""}));
        // Matching ignores case, and only an admin is offered stop.
        assertEquals(List.of("status", "stop"), itemRush.onTabComplete(player("alice"), command, "itemrush", new String[] {"ST"}));
        assertEquals(List.of("easy", "extreme"), itemRush.onTabComplete(player("bob"), command, "itemrush", new String[] {"request", "e"}));
        // join takes no argument, so nothing is offered.
        assertEquals(List.of(), itemRush.onTabComplete(player("bob"), command, "itemrush", new String[] {"join", "e"}));
    }

    @Test
    void disablingDuringARoundRestoresThePlayersRemovesTheWorldAndSavesTheData() throws Exception {
        start("join alice op", "give alice apple");
        forceStartAndGo();
        File folder = player("alice").getWorld().getWorldFolder();

        // Stopping the server disables the plug-in in the middle of the round.
        assertFalse(server.run("stop"));

        assertTrue(hasItem(player("alice"), Material.APPLE));
        assertEquals("world", player("alice").getWorld().getName());
        assertFalse(folder.exists());
        assertTrue(dataFile("data.yml").isFile());
    }

    /**
     * Starts a hard round, waits past the countdown, checks alice left the main world and clears
     * the log.
     */
    private void forceStartAndGo() {
        run("alice /itemrush forcestart hard");
        server.tick(TICKS_TO_GO);
        assertNotEquals("world", player("alice").getWorld().getName());
        output();
    }

    private static void giveHardPoolSilently(Player player) {
        for (String item : HARD_POOL) {
            // Adding straight to the inventory fires no event, so detection depends on a click or
            // the scan.
            player.getInventory().addItem(new ItemStack(Material.valueOf(item)));
        }
    }

    private static boolean hasItem(Player player, Material material) {
        // getContents holds null for empty slots.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                return true;
            }
        }
        return false;
    }

    private static <E extends Event> E call(E event) {
        // Listeners run before callEvent returns, so the returned event already shows whether it
        // was cancelled or changed.
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }
}
