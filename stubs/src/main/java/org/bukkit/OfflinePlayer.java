// Stand-in for a player who may be offline: a UUID, the name the server knows, and the online
// player when there is one.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public class OfflinePlayer {
    private final Server server;
    private final UUID uniqueId;
    private final String name;

    OfflinePlayer(Server server, UUID uniqueId, String name) {
        this.server = server;
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return getPlayer() != null;
    }

    public Player getPlayer() {
        return server.getPlayer(uniqueId);
    }
}
