// Stand-in for primed TNT and the entity that lit it.
package org.bukkit.entity;

import org.bukkit.Location;

public class TNTPrimed extends Entity {
    private final Entity source;

    public TNTPrimed(Location location, Entity source) {
        super(location);
        this.source = source;
    }

    public Entity getSource() {
        return source;
    }
}
