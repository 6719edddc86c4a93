// Stand-in for the server's dispense event.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class BlockDispenseEvent extends BlockEvent {
    /**
     * Fixed here; the server's event also has setItem.
     */
    private final ItemStack item;

    public BlockDispenseEvent(Block dispenser, ItemStack item) {
        super(dispenser);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }
}
