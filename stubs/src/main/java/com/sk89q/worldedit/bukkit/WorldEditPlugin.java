// Stand-in for the WorldEdit plug-in, so the server has a plug-in named WorldEdit; its sessions
// are in WorldEdit.getInstance().
package com.sk89q.worldedit.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class WorldEditPlugin extends JavaPlugin {
}
