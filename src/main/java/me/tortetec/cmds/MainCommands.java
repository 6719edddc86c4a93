/*
 * Dispatches the /cp subcommands that register, generate, load, unload, delete and warp to plot
 * worlds, keeping world state under Creative-Worlds and the plot grid under Plots in the plugin's
 * data file. onCommand checks things in a fixed order: argument count, admin permission, the load
 * branch, the generation lock, reload, and then a player-only gate before the remaining
 * subcommands. World changes are handed to FoliaCompat tasks, and messages sent from inside those
 * tasks go back through send. Heavy work for generate and delete is left to WorldManager and
 * DeleteWorld.
 */
package me.tortetec.cmds;

import java.io.File;
import java.util.Collections;

import me.tortetec.CP;
import me.tortetec.utils.DeleteWorld;
import me.tortetec.utils.FoliaCompat;
import me.tortetec.utils.WorldManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class MainCommands implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        FileConfiguration config = CP.getInstance().getConfig();
        FileConfiguration dataFile = CP.getInstance().getDataFile();

        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /cp <subcommand>");
            return true;
        }

        // Subcommand matching ignores case, but world names in later arguments are used exactly as
        // typed.
        String sub = args[0].toLowerCase();

        // ---------------- PERMISSION CHECK ----------------
        if (!hasAdminPerm(sender)) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        // load is handled before the generation lock and the player-only gate, so it works from
        // the console and while a generation is running.
        if (sub.equals("load")) {
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /cp load <world>");
                return true;
            }

            String worldName = args[1];

            // Only worlds already registered under Creative-Worlds can be loaded; an unregistered
            // world folder has to go through import instead.
            if (!dataFile.contains("Creative-Worlds." + worldName)) {
                sender.sendMessage(ChatColor.RED + "World '" + worldName + "' is not registered in data.yml.");
                return true;
            }

            if (Bukkit.getWorld(worldName) != null) {
                sender.sendMessage(ChatColor.YELLOW + "World '" + worldName + "' is already loaded.");
                return true;
            }

            sender.sendMessage(ChatColor.YELLOW + "Loading world '" + worldName + "'...");

            FoliaCompat.runGlobal(CP.getInstance(), () -> {
                // The loaded flag is written and saved only when createWorld returns a world; on
                // null only the failure message is sent.
                World world = Bukkit.createWorld(new WorldCreator(worldName));
                if (world != null) {
                    dataFile.set("Creative-Worlds." + worldName + ".loaded", true);
                    CP.getInstance().saveDataFile();
                    send(sender, ChatColor.GREEN + "World '" + worldName + "' has been loaded successfully!");
                } else {
                    send(sender, ChatColor.RED + "Failed to load world '" + worldName + "'.");
                }
            });

            return true;
        }

        // ---------------- GENERATION LOCK ----------------
        if (CP.isGenerating() && !sub.equals("cancel")) {
            sender.sendMessage(ChatColor.RED + "A world generation is currently in progress. Please wait or use /cp cancel.");
            return true;
        }

        // reload comes before the player-only check, so the console can run it.
        if (sub.equals("reload")) {
            CP.getInstance().reloadConfig();
            CP.getInstance().loadDataFile();
            sender.sendMessage(ChatColor.GREEN + "CreativePlots configuration and data have been reloaded!");
            return true;
        }

        // From here on the sender must be a player; the pattern variable player is used by all the
        // remaining branches.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return true;
        }

        // ---------------- IMPORT EXISTING WORLD ----------------
        if (sub.equals("import")) {
            // Exactly four arguments after import are required; any other count shows the usage
            // lines.
            if (args.length != 5) {
                sender.sendMessage(ChatColor.RED + "Usage: /cp import <world name> <world size> <plot size> <spacing>");
                sender.sendMessage(ChatColor.GRAY + "Example: /cp import worldname 400 32 8");
                return true;
            }

            String worldName = args[1];
            if (dataFile.contains("Creative-Worlds." + worldName)) {
                player.sendMessage(ChatColor.RED + "World '" + worldName + "' is already registered in data.yml.");
                return true;
            }

            // A world counts as existing if it is loaded or a folder of that name exists in the
            // server's world container; the folder's contents are not checked here.
            if (!worldFolderExists(worldName) && Bukkit.getWorld(worldName) == null) {
                player.sendMessage(ChatColor.RED + "World '" + worldName + "' does not exist (not loaded and no world folder found).");
                player.sendMessage(ChatColor.GRAY + "Make sure the world folder exists in your server directory.");
                return true;
            }

            int parsedWorldSize, parsedPlotSize, parsedSpacing;
            try {
                parsedWorldSize = Integer.parseInt(args[2]);
                parsedPlotSize = Integer.parseInt(args[3]);
                parsedSpacing = Integer.parseInt(args[4]);
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + "World size, plot size, and spacing must be numbers.");
                return true;
            }

            if (!isValidPlotSize(parsedPlotSize)) {
                player.sendMessage(ChatColor.RED + "Invalid plot size. Plot size must be an even number between 16 and 1000.");
                return true;
            }

            if (!isValidSpacing(parsedSpacing)) {
                player.sendMessage(ChatColor.RED + "Invalid spacing. Must be between 2 and 16 blocks.");
                return true;
            }

            // World size must fit at least one plot plus its spacing; for example plot 32 with
            // spacing 8 needs a world size of at least 40.
            if (parsedWorldSize < parsedPlotSize + parsedSpacing) {
                player.sendMessage(ChatColor.RED + "World size is too small for the given plot size + spacing.");
                return true;
            }

            boolean useWorldBorderSize = args.length <= 2;

            player.sendMessage(ChatColor.YELLOW + "Importing world '" + worldName + "'...");

            FoliaCompat.runGlobal(CP.getInstance(), () -> {
                // Uses the world if it is already loaded, otherwise loads it from its folder.
                World world = Bukkit.getWorld(worldName);
                if (world == null) {
                    world = Bukkit.createWorld(new WorldCreator(worldName));
                }

                if (world == null) {
                    send(player, ChatColor.RED + "Failed to load world '" + worldName + "'. Import canceled.");
                    return;
                }

                int resolvedWorldSize = parsedWorldSize;
                if (useWorldBorderSize) {
                    int border = (int) Math.round(world.getWorldBorder().getSize());
                    if (border > 1) {
                        resolvedWorldSize = border;
                    }
                }

                // Registers the world with the resolved settings and marks it loaded and not in
                // progress, then clears any old plot entries for this world so plot ids restart at
                // 1.
                dataFile.set("Creative-Worlds." + worldName + ".World-Size", resolvedWorldSize);
                dataFile.set("Creative-Worlds." + worldName + ".Plot-Size", parsedPlotSize);
                dataFile.set("Creative-Worlds." + worldName + ".Spacing", parsedSpacing);
                dataFile.set("Creative-Worlds." + worldName + ".inProgress", false);
                dataFile.set("Creative-Worlds." + worldName + ".loaded", true);
                dataFile.set("Plots." + worldName, null);

                // step is the distance between plot origins. The grid starts at minus the
                // configured NW-Offset, which defaults to half the world size, so with no offset
                // configured a 400-block world spans x and z from -200 up to 199.
                int step = parsedPlotSize + parsedSpacing;
                int half = resolvedWorldSize / 2;
                int configOffset = config.getInt("Plot-Settings.NW-Offset", half);
                int offset = -configOffset;

                int startX = offset;
                int startZ = offset;

                int id = 1;
                // Rows and columns each run ceil(worldSize / step) times; with world size 400,
                // plot 32 and spacing 8 the step is 40, giving 10 by 10, so 100 plots, numbered
                // along x first, then row by row.
                for (int z = startZ; z < startZ + resolvedWorldSize; z += step) {
                    for (int x = startX; x < startX + resolvedWorldSize; x += step) {
                        // Each claim starts one block past the spacing strip, and max minus min is
                        // plotSize - 2; with x = -200, spacing 8 and plot 32, minX is -191 and
                        // maxX is -161, 31 blocks inclusive.
                        int claimMinX = x + parsedSpacing + 1;
                        int claimMinZ = z + parsedSpacing + 1;
                        int claimMaxX = claimMinX + parsedPlotSize - 2;
                        int claimMaxZ = claimMinZ + parsedPlotSize - 2;

                        String base = "Plots." + worldName + "." + id;
                        dataFile.set(base + ".minX", claimMinX);
                        dataFile.set(base + ".minZ", claimMinZ);
                        dataFile.set(base + ".maxX", claimMaxX);
                        dataFile.set(base + ".maxZ", claimMaxZ);
                        // Height bounds are fixed at -61 and 320 for every world, and each plot
                        // starts unowned and available, with no trusted players and all five flags
                        // off.
                        dataFile.set(base + ".minY", -61);
                        dataFile.set(base + ".maxY", 320);
                        dataFile.set(base + ".owner", null);
                        dataFile.set(base + ".status", "available");
                        dataFile.set(base + ".trusted", Collections.emptyList());
                        dataFile.set(base + ".Flags.NoEnter", false);
                        dataFile.set(base + ".Flags.LockTime", false);
                        dataFile.set(base + ".Flags.LockWeather", false);
                        dataFile.set(base + ".Flags.NoPhysics", false);
                        dataFile.set(base + ".Flags.PvP", false);
                        id++;
                    }
                }
                // Saved once after all plots are written, not once per plot.
                CP.getInstance().saveDataFile();

                // id ends one past the last number assigned, so subtracting one gives the plot
                // count.
                int plotCount = id - 1;
                send(player, ChatColor.GREEN + "Imported and loaded world '" + worldName + "'!");
                send(player, ChatColor.GRAY + "Settings: WorldSize=" + resolvedWorldSize + ", PlotSize=" + parsedPlotSize + ", Spacing=" + parsedSpacing);
                send(player, ChatColor.GRAY + "Generated plot data: " + plotCount + " plots.");
            });

            return true;
        }

        // ---------------- GENERATE WORLD ----------------
        if (sub.equals("generate")) {
            if (args.length != 5) {
                player.sendMessage(ChatColor.RED + "Usage: /cp generate <worldName> <world size> <plot size> <road size>");
                player.sendMessage(ChatColor.GRAY + "Example: /cp generate creative 200 16 4");
                return true;
            }

            String worldName = args[1];
            int worldSize, plotSize, roadSize;
            try {
                worldSize = Integer.parseInt(args[2]);
                plotSize = Integer.parseInt(args[3]);
                roadSize = Integer.parseInt(args[4]);
            } catch (NumberFormatException e) {
                player.sendMessage(ChatColor.RED + "World size, plot size, and road size must be numbers.");
                return true;
            }

            if (!isValidPlotSize(plotSize)) {
                player.sendMessage(ChatColor.RED + "Invalid plot size. Plot size must be an even number between 16 and 1000.");
                return true;
            }

            if (!isValidSpacing(roadSize)) {
                player.sendMessage(ChatColor.RED + "Invalid road size. Must be between 2 and 16 blocks.");
                return true;
            }

            // Same fit rule as import; for example plot 16 with road 4 needs a world size of at
            // least 20.
            if (worldSize < plotSize + roadSize) {
                player.sendMessage(ChatColor.RED + "World size is too small for the given plot size + road size.");
                return true;
            }

            if (dataFile.contains("Creative-Worlds." + worldName)) {
                player.sendMessage(ChatColor.RED + "World '" + worldName + "' already exists in data.yml!");
                return true;
            }

            if (CP.isGenerating()) {
                player.sendMessage(ChatColor.RED + "A world generation is already in progress. Please wait or use /cp cancel.");
                return true;
            }

            player.sendMessage(ChatColor.YELLOW + "Generating world " + worldName + "... " + ChatColor.RED + "This may cause a quick lag spike!");

            // World creation and plot layout are left to WorldManager; the two speeds come from
            // Processing-Settings, defaulting to 4 and 10.
            WorldManager.createFlatWorld(
                    worldName,
                    player,
                    worldSize,
                    plotSize,
                    roadSize,
                    config.getInt("Processing-Settings.Pregeneration-Speed", 4),
                    config.getInt("Processing-Settings.Plotgeneration-Speed", 10)
            );
            return true;
        }

        // ---------------- CANCEL GENERATION ----------------
        if (sub.equals("cancel")) {
            if (!CP.isGenerating()) {
                player.sendMessage(ChatColor.RED + "There is no active generation to cancel.");
                return true;
            }

            // The generating flag is cleared here right after WorldManager.cancelGeneration, which
            // releases the lock checked above.
            WorldManager.cancelGeneration();
            CP.setGenerating(false);
            player.sendMessage(ChatColor.YELLOW + "World generation has been canceled.");
            return true;
        }

        // ---------------- DELETE WORLD ----------------
        if (sub.equals("delete")) {
            if (args.length < 2) {
                player.sendMessage(ChatColor.RED + "Usage: /cp delete <world>");
                return true;
            }

            String worldName = args[1];
            if (!dataFile.contains("Creative-Worlds." + worldName)) {
                player.sendMessage(ChatColor.RED + "World '" + worldName + "' is not registered in data.yml.");
                return true;
            }

            // Deletion is refused while the world is loaded; the player has to run unload first.
            if (Bukkit.getWorld(worldName) != null) {
                player.sendMessage(ChatColor.RED + "Unload the world first using /cp unload before deleting it.");
                return true;
            }

            // Deletion and any further messages to the player are left to DeleteWorld.
            DeleteWorld.deleteCreativeWorld(worldName, player);
            return true;
        }

        // ---------------- UNLOAD WORLD ----------------
        if (sub.equals("unload")) {
            if (args.length < 2) {
                player.sendMessage(ChatColor.RED + "Usage: /cp unload <world>");
                return true;
            }

            String worldName = args[1];
            if (!dataFile.contains("Creative-Worlds." + worldName)) {
                player.sendMessage(ChatColor.RED + "World '" + worldName + "' is not registered in data.yml.");
                return true;
            }

            FoliaCompat.runGlobal(CP.getInstance(), () -> {
                World world = Bukkit.getWorld(worldName);
                // If the world is not loaded, the data file is still set to loaded false so that
                // it matches the server.
                if (world == null) {
                    dataFile.set("Creative-Worlds." + worldName + ".loaded", false);
                    CP.getInstance().saveDataFile();
                    send(player, ChatColor.RED + "World '" + worldName + "' is already unloaded.");
                    return;
                }

                // The first world in Bukkit's list serves as the fallback and may not itself be
                // unloaded; the name comparison ignores case.
                World mainWorld = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
                if (mainWorld == null) {
                    send(player, ChatColor.RED + "Could not find a fallback world. Unloading canceled.");
                    return;
                }

                if (world.getName().equalsIgnoreCase(mainWorld.getName())) {
                    send(player, ChatColor.RED + "You cannot unload the main/fallback world.");
                    return;
                }

                // Players are moved to one block above the fallback spawn, each on their own
                // entity task, because Bukkit will not unload a world that still has players in
                // it.
                final Location fallbackLocation = mainWorld.getSpawnLocation().add(0, 1, 0);
                for (Player p : world.getPlayers()) {
                    FoliaCompat.runEntity(CP.getInstance(), p, () -> {
                        p.teleport(fallbackLocation);
                        p.sendMessage(ChatColor.YELLOW + "You have been moved to " + mainWorld.getName() + " because " + worldName + " is unloading.");
                    });
                }

                // The unload is scheduled with a delay of 20 after the teleports are queued. The
                // world is looked up again because it may already be gone, in which case only the
                // flag is saved.
                FoliaCompat.runGlobalLater(CP.getInstance(), () -> {
                    World unloadWorld = Bukkit.getWorld(worldName);
                    if (unloadWorld == null) {
                        dataFile.set("Creative-Worlds." + worldName + ".loaded", false);
                        CP.getInstance().saveDataFile();
                        send(player, ChatColor.GREEN + "World '" + worldName + "' has been unloaded.");
                        return;
                    }

                    // true asks Bukkit to save the world before unloading; on failure the loaded
                    // flag is left unchanged.
                    boolean success = Bukkit.unloadWorld(unloadWorld, true);
                    if (success) {
                        dataFile.set("Creative-Worlds." + worldName + ".loaded", false);
                        CP.getInstance().saveDataFile();
                        send(player, ChatColor.GREEN + "World '" + worldName + "' has been unloaded.");
                    } else {
                        send(player, ChatColor.RED + "Failed to unload world '" + worldName + "'.");
                    }
                }, 20L);
            });

            return true;
        }

        // ---------------- WARP COMMAND ----------------
        if (sub.equals("warp")) {
            if (args.length < 2) {
                player.sendMessage(ChatColor.RED + "Usage: /cp warp <world>");
                return true;
            }

            String worldName = args[1];
            // Warp does not consult data.yml, so any loaded world name works, registered or not.
            World world = Bukkit.getWorld(worldName);

            if (world == null) {
                player.sendMessage(ChatColor.RED + "World '" + worldName + "' is not loaded! Use /cp load <world> first.");
                return true;
            }

            // The teleport runs on the player's entity task; the target is one block above the
            // world's spawn.
            FoliaCompat.runEntity(CP.getInstance(), player, () -> {
                player.teleport(world.getSpawnLocation().add(0, 1, 0));
                player.sendMessage(ChatColor.GREEN + "Warped to world '" + worldName + "'!");
            });
            return true;
        }

        player.sendMessage(ChatColor.RED + "Unknown subcommand.");
        return true;
    }

    /**
     * Messages from inside scheduled tasks go through here: players get them on their own entity
     * task, and other senders such as the console get them directly.
     */
    private void send(CommandSender sender, String message) {
        if (sender instanceof Player player) {
            FoliaCompat.runEntity(CP.getInstance(), player, () -> player.sendMessage(message));
        } else {
            sender.sendMessage(message);
        }
    }

    /**
     * True only for an existing directory with that name inside the server's world container.
     */
    private boolean worldFolderExists(String worldName) {
        File folder = new File(Bukkit.getWorldContainer(), worldName);
        return folder.exists() && folder.isDirectory();
    }

    /**
     * Accepts even sizes from 16 to 1000 inclusive, so 17 and 1002 both fail.
     */
    private boolean isValidPlotSize(int size) {
        return size >= 16 && size <= 1000 && size % 2 == 0;
    }

    /**
     * Accepts 2 to 16 inclusive; used for both import spacing and generate road size.
     */
    private boolean isValidSpacing(int spacing) {
        return spacing >= 2 && spacing <= 16;
    }

    /**
     * Non-player senders, including the console, always pass; players need op, the * permission or
     * plot.admin.
     */
    private boolean hasAdminPerm(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            return true;
        }
        return player.isOp() || player.hasPermission("*") || player.hasPermission("plot.admin");
    }
}
