// Stand-in for a server block: a place in a world, read and written through that world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /**
     * The stand-in runs no physics, so applyPhysics changes nothing.
     */
    public void setType(Material type, boolean applyPhysics) {
        world.setType(x, y, z, type);
    }

    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    public Block getRelative(BlockFace face) {
        return new Block(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /**
     * A block given a facing, such as a dispenser or piston, reads as Directional.
     */
    public BlockData getBlockData() {
        BlockFace facing = world.getFacing(x, y, z);
        return facing == null ? new BlockData(getType()) : new Directional(getType(), facing);
    }

    public void setBlockData(BlockData data) {
        setType(data.getMaterial());
        if (data instanceof Directional directional) {
            world.setFacing(x, y, z, directional.getFacing());
        }
    }
}
