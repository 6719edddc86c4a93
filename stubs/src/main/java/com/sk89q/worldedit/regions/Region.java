// Stand-in for a WorldEdit cuboid region: its world and two corners, iterated block by block.
package com.sk89q.worldedit.regions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

public class Region implements Iterable<BlockVector3> {
    private final World world;
    private final BlockVector3 min;
    private final BlockVector3 max;

    public Region(World world, BlockVector3 pos1, BlockVector3 pos2) {
        this.world = world;
        this.min = BlockVector3.at(Math.min(pos1.x(), pos2.x()), Math.min(pos1.y(), pos2.y()), Math.min(pos1.z(), pos2.z()));
        this.max = BlockVector3.at(Math.max(pos1.x(), pos2.x()), Math.max(pos1.y(), pos2.y()), Math.max(pos1.z(), pos2.z()));
    }

    public World getWorld() {
        return world;
    }

    public BlockVector3 getMinimumPoint() {
        return min;
    }

    @Override
    public Iterator<BlockVector3> iterator() {
        // Builds the whole list of points before iterating; WorldEdit's cuboid region hands them
        // out one at a time instead.
        List<BlockVector3> points = new ArrayList<>();
        for (int x = min.x(); x <= max.x(); x++) {
            for (int y = min.y(); y <= max.y(); y++) {
                for (int z = min.z(); z <= max.z(); z++) {
                    points.add(BlockVector3.at(x, y, z));
                }
            }
        }
        return points.iterator();
    }
}
