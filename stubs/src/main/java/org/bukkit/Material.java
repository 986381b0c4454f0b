// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit;

public enum Material implements Keyed {
    AIR(false, false),
    WATER(false, false),
    GRASS_BLOCK(true, true),
    OAK_LOG(true, true),
    COBBLESTONE(true, true),
    CRAFTING_TABLE(true, true),
    FURNACE(true, true),
    OBSIDIAN(true, true),
    ENCHANTING_TABLE(true, true),
    STICK(true, false),
    APPLE(true, false),
    IRON_INGOT(true, false),
    BREAD(true, false),
    BUCKET(true, false),
    DIAMOND(true, false),
    DIAMOND_SWORD(true, false),
    GOLDEN_APPLE(true, false),
    ENDER_PEARL(true, false),
    BLAZE_ROD(true, false),
    NAME_TAG(true, false);

    private final boolean item;
    private final boolean solid;

    Material(boolean item, boolean solid) {
        this.item = item;
        this.solid = solid;
    }

    /** Whether the material can be held as an item; water, for one, exists only as a block. */
    public boolean isItem() {
        return item;
    }

    public boolean isSolid() {
        return solid;
    }
}
