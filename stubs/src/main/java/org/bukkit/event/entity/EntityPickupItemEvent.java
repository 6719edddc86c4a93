// Stand-in for the server's pickup event.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;

public class EntityPickupItemEvent extends EntityEvent {
    private final Item item;

    /**
     * Any entity here; Bukkit's needs a living one.
     */
    public EntityPickupItemEvent(Entity entity, Item item) {
        super(entity);
        this.item = item;
    }

    public Item getItem() {
        return item;
    }
}
