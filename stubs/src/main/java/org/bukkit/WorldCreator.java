// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit;

public class WorldCreator {

    private final String name;
    private long seed;

    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public long seed() {
        return seed;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    /** Every stand-in world is the same plain terrain, so the environment, type and structures change nothing. */
    public WorldCreator environment(World.Environment environment) {
        return this;
    }

    public WorldCreator type(WorldType type) {
        return this;
    }

    public WorldCreator generateStructures(boolean generate) {
        return this;
    }
}
