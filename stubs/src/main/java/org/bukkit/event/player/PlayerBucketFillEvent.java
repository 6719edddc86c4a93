// Stand-in for the server's bucket fill event.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerBucketFillEvent extends PlayerBucketEvent {
    public PlayerBucketFillEvent(Player player, Block block, Block blockClicked) {
        super(player, block, blockClicked);
    }
}
