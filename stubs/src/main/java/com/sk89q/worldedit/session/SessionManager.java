// Stand-in for WorldEdit's session manager: one session per player.
package com.sk89q.worldedit.session;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.bukkit.BukkitPlayer;

public class SessionManager {
    /**
     * Sessions stay in memory; WorldEdit also saves them.
     */
    private final Map<UUID, LocalSession> sessions = new HashMap<>();

    public LocalSession get(BukkitPlayer owner) {
        return sessions.computeIfAbsent(owner.getUniqueId(), id -> new LocalSession());
    }
}
