// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryClickEvent extends InventoryInteractEvent {

    public InventoryClickEvent(HumanEntity whoClicked) {
        super(whoClicked);
    }
}
