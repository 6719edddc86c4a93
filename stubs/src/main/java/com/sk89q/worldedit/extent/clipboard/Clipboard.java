// Stand-in for a WorldEdit clipboard: the region copied and the origin it was copied from.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;

public class Clipboard {
    private final Region region;
    private final BlockVector3 origin;

    public Clipboard(Region region, BlockVector3 origin) {
        this.region = region;
        this.origin = origin;
    }

    public Region getRegion() {
        return region;
    }

    public BlockVector3 getOrigin() {
        return origin;
    }
}
