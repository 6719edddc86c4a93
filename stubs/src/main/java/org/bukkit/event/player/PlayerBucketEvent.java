// Stand-in for the server's bucket events: the block the bucket was used on.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public abstract class PlayerBucketEvent extends PlayerEvent {
    private final Block blockClicked;

    protected PlayerBucketEvent(Player player, Block blockClicked) {
        super(player);
        this.blockClicked = blockClicked;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }
}
