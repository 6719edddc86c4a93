// Stand-in for the server's event of one entity hurting another.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity target) {
        super(target);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
