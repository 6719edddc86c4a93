// Stand-in for WorldEdit's view of a server player.
package com.sk89q.worldedit.bukkit;

import java.util.UUID;

import com.sk89q.worldedit.world.World;

import org.bukkit.entity.Player;

public class BukkitPlayer {
    private final Player player;

    public BukkitPlayer(Player player) {
        this.player = player;
    }

    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    public World getWorld() {
        return BukkitAdapter.adapt(player.getWorld());
    }
}
