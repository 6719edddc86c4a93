// Stand-in for a creeper.
package org.bukkit.entity;

import org.bukkit.Location;

public class Creeper extends Entity {
    public Creeper(Location location) {
        super(location);
    }
}
