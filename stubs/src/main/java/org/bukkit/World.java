// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A world of plain terrain: solid ground up to GROUND_Y and air above, everywhere.
 */
public class World {

    public enum Environment {
        NORMAL
    }

    private static final int GROUND_Y = 63;

    private final String name;
    private final File folder;
    private final WorldBorder border = new WorldBorder();
    private final Map<String, String> gameRules = new HashMap<>();
    private final List<ItemStack> droppedItems = new ArrayList<>();
    private Location spawn;
    private long fullTime;

    /** Makes the world's folder with its level.dat. */
    public World(String name, File folder, long seed) {
        this.name = name;
        this.folder = folder;
        this.spawn = new Location(this, 0.5D, GROUND_Y + 1, 0.5D);
        try {
            Files.createDirectories(folder.toPath());
            Files.writeString(folder.toPath().resolve("level.dat"), "name: " + name + "\nseed: " + seed + "\n");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public String getName() {
        return name;
    }

    public File getWorldFolder() {
        return folder;
    }

    public Location getSpawnLocation() {
        return spawn.clone();
    }

    public boolean setSpawnLocation(int x, int y, int z) {
        spawn = new Location(this, x + 0.5D, y, z + 0.5D);
        return true;
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    /** PvP and difficulty change nothing in a world without fights or mobs. */
    public void setPVP(boolean pvp) {
    }

    public void setDifficulty(Difficulty difficulty) {
    }

    public void setFullTime(long time) {
        fullTime = time;
    }

    /** Sets the time of the current day. */
    public void setTime(long time) {
        // An earlier time moves the clock back here; Bukkit moves it forward into the next day.
        fullTime = fullTime - Math.floorMod(fullTime, 24000L) + time;
    }

    public long getTime() {
        return Math.floorMod(fullTime, 24000L);
    }

    /** The weather here is always clear, so none of it is kept. */
    public void setStorm(boolean storm) {
    }

    public void setThundering(boolean thundering) {
    }

    public void setWeatherDuration(int ticks) {
    }

    public void setThunderDuration(int ticks) {
    }

    public void setClearWeatherDuration(int ticks) {
    }

    public boolean setGameRuleValue(String rule, String value) {
        // Any name and value is kept here; Bukkit returns false for an unknown rule.
        gameRules.put(rule, value);
        return true;
    }

    public String getGameRuleValue(String rule) {
        return gameRules.get(rule);
    }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).toList();
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public int getHighestBlockYAt(int x, int z) {
        return GROUND_Y;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(y >= getMinHeight() && y <= GROUND_Y ? Material.GRASS_BLOCK : Material.AIR);
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        droppedItems.add(item.clone());
    }

    /** Host side: the stacks dropped in this world, still lying where they fell. */
    public List<ItemStack> getDroppedItems() {
        return List.copyOf(droppedItems);
    }
}
