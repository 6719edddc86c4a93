/*
 * Deletes a world that the data file lists under "Creative-Worlds". Players are moved out, the
 * world is unloaded without saving and its folder is removed, and only then are its
 * "Creative-Worlds" and "Plots" entries cleared. The steps are chained through FoliaCompat calls.
 * Results go through send, to the actor or, when null, to the console.
 */
package me.tortetec.utils;

import java.io.File;

import me.tortetec.CP;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class DeleteWorld {

    /**
     * Returns true once deletion is scheduled, not when it finishes. Only an unrecognized world
     * returns false; later failures appear only as messages.
     */
    public static boolean deleteCreativeWorld(String worldName, Player actor) {
        FileConfiguration data = CP.getInstance().getDataFile();
        if (!data.contains("Creative-Worlds." + worldName)) {
            send(actor, ChatColor.RED + "World '" + worldName + "' is not recognized as a creative world.");
            return false;
        }

        FoliaCompat.runGlobal(CP.getInstance(), () -> {
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                World fallbackWorld = getFallbackWorld(worldName);
                if (fallbackWorld == null) {
                    send(actor, ChatColor.RED + "Could not find a fallback world. Delete canceled.");
                    return;
                }

                // Players land one block above the spawn of the first other loaded world.
                final Location fallback = fallbackWorld.getSpawnLocation().add(0, 1, 0);
                for (Player p : world.getPlayers()) {
                    FoliaCompat.runEntity(CP.getInstance(), p, () -> {
                        p.teleport(fallback);
                        p.sendMessage(ChatColor.YELLOW + "You were moved because world '" + worldName + "' is being deleted.");
                    });
                }

                // The delay of 20 gives the queued teleports a chance to run before the world is
                // unloaded.
                FoliaCompat.runGlobalLater(CP.getInstance(), () -> unloadAndDelete(worldName, actor), 20L);

            } else {
                deleteFolderAsync(worldName, actor);
            }
        });

        return true;
    }

    private static void unloadAndDelete(String worldName, Player actor) {
        World world = Bukkit.getWorld(worldName);
        if (world != null) {
            // Passing false skips saving, since the files are about to be removed.
            boolean unloaded = Bukkit.unloadWorld(world, false);
            if (!unloaded) {
                send(actor, ChatColor.RED + "Failed to unload world '" + worldName + "'.");
                return;
            }
        }

        deleteFolderAsync(worldName, actor);
    }

    private static void deleteFolderAsync(String worldName, Player actor) {
        File folder = new File(Bukkit.getWorldContainer(), worldName);
        FoliaCompat.runAsync(CP.getInstance(), () -> {
            boolean success = deleteWorldFolder(folder);
            FoliaCompat.runGlobal(CP.getInstance(), () -> {
                // Data entries are cleared and saved only when the whole folder was removed.
                if (success) {
                    FileConfiguration data = CP.getInstance().getDataFile();
                    data.set("Creative-Worlds." + worldName, null);
                    data.set("Plots." + worldName, null);
                    CP.getInstance().saveDataFile();
                    send(actor, ChatColor.GREEN + "World '" + worldName + "' has been successfully deleted.");
                } else {
                    send(actor, ChatColor.RED + "Failed to delete world folder for '" + worldName + "'.");
                }
            });
        });
    }

    private static World getFallbackWorld(String exclude) {
        for (World w : Bukkit.getWorlds()) {
            // The match ignores case, so a world differing from the target only in letter case is
            // also skipped. Returns null when no other world is loaded.
            if (!w.getName().equalsIgnoreCase(exclude)) {
                return w;
            }
        }
        return null;
    }

    private static boolean deleteWorldFolder(File folder) {
        // A missing folder counts as deleted, so the data entries of a world whose folder is
        // already gone are still cleared.
        if (folder == null || !folder.exists()) return true;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Stops at the first item that cannot be deleted; anything removed before that
                    // stays removed.
                    if (!deleteWorldFolder(file)) return false;
                } else {
                    if (!file.delete()) return false;
                }
            }
        }
        return folder.delete();
    }

    private static void send(Player player, String message) {
        if (player == null) {
            Bukkit.getConsoleSender().sendMessage(message);
        } else {
            FoliaCompat.runEntity(CP.getInstance(), player, () -> player.sendMessage(message));
        }
    }
}
