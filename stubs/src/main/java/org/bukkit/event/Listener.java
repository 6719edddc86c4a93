// Stand-in for the server's listener marker.
package org.bukkit.event;

public interface Listener {
}
