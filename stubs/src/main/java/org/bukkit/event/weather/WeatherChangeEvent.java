// Stand-in for the server's weather change event.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.world.WorldEvent;

public class WeatherChangeEvent extends WorldEvent {
    public WeatherChangeEvent(World world) {
        super(world);
    }
}
