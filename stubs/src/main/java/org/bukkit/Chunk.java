// Stand-in for a server chunk: loading it marks it loaded in its world.
package org.bukkit;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public boolean load(boolean generate) {
        world.loadChunk(x, z);
        return true;
    }
}
