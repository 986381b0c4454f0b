// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityPickupItemEvent extends EntityEvent {

    public EntityPickupItemEvent(Entity entity) {
        super(entity);
    }
}
