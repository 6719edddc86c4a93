// Stand-in for a player's WorldEdit session: a cuboid selection and a clipboard. Asking for one
// that is missing throws, as WorldEdit does.
package com.sk89q.worldedit;

import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.session.ClipboardHolder;
import com.sk89q.worldedit.world.World;

public class LocalSession {
    private Region selection;
    private ClipboardHolder clipboard;

    /**
     * A selection made in another world counts as none.
     */
    public Region getSelection(World world) {
        if (selection == null || !selection.getWorld().equals(world)) {
            throw new IllegalStateException("Make a region selection first.");
        }
        return selection;
    }

    public void setSelection(Region selection) {
        this.selection = selection;
    }

    public ClipboardHolder getClipboard() {
        if (clipboard == null) {
            throw new IllegalStateException("Your clipboard is empty.");
        }
        return clipboard;
    }

    public void setClipboard(ClipboardHolder clipboard) {
        this.clipboard = clipboard;
    }
}
