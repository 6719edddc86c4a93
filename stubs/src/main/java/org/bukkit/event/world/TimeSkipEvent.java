// Stand-in for the server's time skip event.
package org.bukkit.event.world;

import org.bukkit.World;

public class TimeSkipEvent extends WorldEvent {
    public TimeSkipEvent(World world) {
        super(world);
    }
}
