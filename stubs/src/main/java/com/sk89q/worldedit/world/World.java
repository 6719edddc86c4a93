// Stand-in for WorldEdit's view of a server world.
package com.sk89q.worldedit.world;

public record World(org.bukkit.World world) {
}
