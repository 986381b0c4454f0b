// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class Block {

    private final Material type;

    public Block(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public boolean isPassable() {
        return !type.isSolid();
    }

    public boolean isLiquid() {
        return type == Material.WATER;
    }

    /** The plain blocks here carry no state, so none of them is waterlogged. */
    public BlockData getBlockData() {
        return new BlockData() {
        };
    }
}
