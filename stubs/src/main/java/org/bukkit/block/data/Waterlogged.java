// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.block.data;

public interface Waterlogged extends BlockData {

    boolean isWaterlogged();
}
