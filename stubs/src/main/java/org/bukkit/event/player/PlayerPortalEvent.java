// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerPortalEvent extends PlayerEvent {

    public PlayerPortalEvent(Player player) {
        super(player);
    }
}
