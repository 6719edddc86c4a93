// Stand-in for the server's bucket empty event.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerBucketEmptyEvent extends PlayerBucketEvent {
    public PlayerBucketEmptyEvent(Player player, Block block, Block blockClicked) {
        super(player, block, blockClicked);
    }
}
