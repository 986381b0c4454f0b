// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * In Bukkit this extends InventoryClickEvent.
 */
public class CraftItemEvent extends InventoryInteractEvent {

    public CraftItemEvent(HumanEntity whoClicked) {
        super(whoClicked);
    }
}
