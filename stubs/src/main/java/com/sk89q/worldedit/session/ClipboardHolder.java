// Stand-in for WorldEdit's clipboard holder.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.extent.clipboard.Clipboard;

/**
 * Keeps no transform, unlike WorldEdit's holder.
 */
public class ClipboardHolder {
    private final Clipboard clipboard;

    public ClipboardHolder(Clipboard clipboard) {
        this.clipboard = clipboard;
    }

    public Clipboard getClipboard() {
        return clipboard;
    }
}
