// Stand-in for the server's bucket events: the block the bucket was used on, and the block the
// fluid is placed in or taken from.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public abstract class PlayerBucketEvent extends PlayerEvent {
    private final Block block;
    private final Block blockClicked;

    protected PlayerBucketEvent(Player player, Block block, Block blockClicked) {
        super(player);
        this.block = block;
        this.blockClicked = blockClicked;
    }

    public Block getBlock() {
        return block;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }
}
