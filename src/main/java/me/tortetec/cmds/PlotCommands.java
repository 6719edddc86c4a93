/*
 * Handles the /plot player command: onCommand checks that the sender is a player and sends the
 * first argument to a handler. Most handlers read and write plot records under
 * "Plots.<world>.<id>" (owner, status, trusted, minX/minZ/maxX/maxZ) in the shared data file, and
 * save it after each change. Plot worlds are the keys under "Creative-Worlds", which also hold
 * each world's Surface-Y. Claiming sets status to claimed, abandoning sets it to resetting, and
 * the finished reset sets it back to available; claiming and abandoning both repaint the plot's
 * slab border. Block edits are split per chunk by runChunkedAreaEdit, and teleports and messages
 * are handed to FoliaCompat tied to the chunk region or player they touch.
 */
package me.tortetec.cmds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import me.tortetec.CP;
import me.tortetec.utils.ChatFormat;
import me.tortetec.utils.FoliaCompat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Has no fields, so each call reads the current data file and config afresh, and all plot state
 * lives in those two files.
 */
public class PlotCommands implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Console and command blocks are turned away because every handler needs the sender's
        // UUID, world or location.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return true;
        }

        World world = player.getWorld();
        String worldName = world.getName();
        // The data file holds plot records and per-world settings, and the config holds limits,
        // materials and message templates; both are read again on every command.
        FileConfiguration data = CP.getInstance().getDataFile();
        var config = CP.getInstance().getConfig();

        if (args.length < 1) {
            player.sendMessage(ChatColor.RED + "Incomplete Command!");
            return true;
        }

        // When Permission-Based is off, the plot.* node checks for auto and home are skipped.
        boolean permissionBased = config.getBoolean("Plot-Settings.Permission-Based", false);
        // Support "auto" even if the player is not standing inside a plot
        if (args[0].equalsIgnoreCase("auto")) {
            if (permissionBased && !player.hasPermission("plot.auto")) {
                sender.sendMessage(ChatFormat.format(config.getString(
                    "Message-Settings.Commands.Errors.No-Permission", ChatColor.RED + "You do not have permission to use this!")));
                return true;
            }
            String targetWorld = worldName;
            // Example: running auto from a world not listed under Creative-Worlds picks the first
            // plot world in case-insensitive alphabetical order and claims there instead.
            if (!data.contains("Creative-Worlds." + targetWorld)) {
                // Fall back to the first configured plot world (alphabetically)
                String first = getFirstPlotWorldName();
                if (first == null) {
                    player.sendMessage(ChatFormat.format(config.getString(
                        "Message-Settings.Commands.Errors.No-Plot-Worlds", ChatColor.RED + "No plot worlds are configured.")));
                    return true;
                }
                targetWorld = first;
            }
            return handleAutoLowest(player, targetWorld);
        }

        if (args[0].equalsIgnoreCase("home")) {
            if (permissionBased && !player.hasPermission("plot.home")) {
                sender.sendMessage(ChatFormat.format(config.getString(
                    "Message-Settings.Commands.Errors.No-Permission", ChatColor.RED + "You do not have permission to use this!")));
                return true;
            }
            return handleHome(player, worldName);
        }

        // Every subcommand below needs the current world to be a plot world. The notice is
        // optional, but the command stops either way.
        if (!data.contains("Creative-Worlds." + worldName)) {
            if (config.getBoolean("Message-Settings.Not-Plot-World.Enabled")) {
                player.sendMessage(ChatFormat.format(config.getString("Message-Settings.Not-Plot-World.Message", ChatColor.RED + "You must be in a plot world to claim a plot!")));
            }
            return true;
        }

        // Find the plot the player is physically inside in the CURRENT world. If none, and the command requires
        // current-plot context, we will message appropriately and return.
        String plotNumber = null;
        // Scans plots in data-file key order and takes the first whose inclusive X/Z box holds the
        // player's block position; example: minX 0 and maxX 31 match blockX 0 through 31. When
        // boxes overlap, the earlier key wins.
        if (data.getConfigurationSection("Plots." + worldName) != null) {
            for (String key : data.getConfigurationSection("Plots." + worldName).getKeys(false)) {
                int minX = data.getInt("Plots." + worldName + "." + key + ".minX");
                int minZ = data.getInt("Plots." + worldName + "." + key + ".minZ");
                int maxX = data.getInt("Plots." + worldName + "." + key + ".maxX");
                int maxZ = data.getInt("Plots." + worldName + "." + key + ".maxZ");

                int playerX = player.getLocation().getBlockX();
                int playerZ = player.getLocation().getBlockZ();

                if (playerX >= minX && playerX <= maxX && playerZ >= minZ && playerZ <= maxZ) {
                    plotNumber = key;
                    break;
                }
            }
        }

        // Visit another player's nth plot in the current world by owner UUID
        if (args[0].equalsIgnoreCase("visit")) {
            // Visit, teleport, reload and list run whether or not the player stands in a plot;
            // plotNumber found above is not consulted on these paths.
            if (config.getBoolean("Plot-Settings.Permission-Based") && !player.hasPermission("plot.visit")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            // Needs both an owner name and a 1-based index into that owner's plots in the current
            // world.
            if (args.length < 3) {
                player.sendMessage(ChatColor.RED + "Usage: /plot visit <player> <number>");
                return true;
            }
            @SuppressWarnings("deprecation")
            var owner = Bukkit.getOfflinePlayer(args[1]);
            if (owner == null || owner.getUniqueId() == null) {
                player.sendMessage(ChatColor.RED + "Player not found.");
                return true;
            }
            // The index is 1-based; example: "/plot visit <player> 2" picks the second plot owned
            // by that UUID, in data-file key order.
            UUID ownerId = owner.getUniqueId();
            try {
                int idx = Integer.parseInt(args[2]);
                return handlePlotVisitByOwner(player, worldName, ownerId, idx);
            } catch (NumberFormatException ex) {
                player.sendMessage(ChatColor.RED + "Invalid plot number.");
                return true;
            }
        }

        if (args[0].equalsIgnoreCase("teleport")) {
            if (config.getBoolean("Plot-Settings.Permission-Based") && !player.hasPermission("plot.teleport")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            // Takes the plot key itself, not a per-owner index as visit does.
            if (args.length < 2) {
                player.sendMessage(ChatColor.RED + "Usage: /plot teleport <number>");
                return true;
            }
            return handleTeleport(player, worldName, args[1]);
        }

        if (args[0].equalsIgnoreCase("reload")) {
            // Reload always needs plot.admin, whatever Permission-Based says.
            if (!player.hasPermission("plot.admin")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            CP.getInstance().reloadPluginConfig();
            player.sendMessage(ChatColor.GREEN + "CreativePlots config.yml reloaded.");
            return true;
        }

        if (args[0].equalsIgnoreCase("list")) {
            if (config.getBoolean("Plot-Settings.Permission-Based") && !player.hasPermission("plot.list")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            return handleList(player, worldName);
        }

        // Subcommands below require the player to be standing inside a plot in the CURRENT world.
        if (plotNumber == null) {
            // Claim, abandon, info, trust and untrust act on the plot found by the position scan,
            // so they stop here when the player is outside every stored box.
            player.sendMessage(ChatFormat.format(config.getString("Message-Settings.Not-In-Plot")));
            return true;
        }

        if (!data.contains("Plots." + worldName + "." + plotNumber)) {
            player.sendMessage(ChatFormat.format(config.getString("Message-Settings.Not-In-Plot")));
            return true;
        }

        if (args[0].equalsIgnoreCase("claim")) {
            if (config.getBoolean("Plot-Settings.Permission-Based") && !player.hasPermission("plot.claim")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            return handleClaim(player, worldName, plotNumber);
        }

        if (args[0].equalsIgnoreCase("abandon")) {
            if (config.getBoolean("Plot-Settings.Permission-Based") && !player.hasPermission("plot.abandon")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            return handleAbandon(player, worldName, plotNumber);
        }

        // Info has no permission check, even when Permission-Based is on.
        if (args[0].equalsIgnoreCase("info")) {
            return handleInfo(player, worldName, plotNumber);
        }

        if (args[0].equalsIgnoreCase("trust")) {
            if (config.getBoolean("Plot-Settings.Permission-Based") && !player.hasPermission("plot.trust")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            if (args.length < 2) {
                player.sendMessage(ChatColor.RED + "Usage: /plot trust <player>");
                return true;
            }
            return handleTrust(player, worldName, plotNumber, args[1]);
        }

        if (args[0].equalsIgnoreCase("untrust")) {
            // Untrust checks the plot.trust node, the same node as trust.
            if (config.getBoolean("Plot-Settings.Permission-Based") && !player.hasPermission("plot.trust")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            if (args.length < 2) {
                player.sendMessage(ChatColor.RED + "Usage: /plot untrust <player>");
                return true;
            }
            return handleUntrust(player, worldName, plotNumber, args[1]);
        }

        // Any other first argument falls through to the Unknown-Command message.
        player.sendMessage(ChatFormat.format(config.getString("Message-Settings.Unknown-Command")));
        return true;
    }

    // Reads the surface Y for a world from storage (defaults to -61)
    private int getSurfaceY(String worldName) {
        var data = CP.getInstance().getDataFile();
        // Teleport heights use this value plus one, so players land on the block above the surface
        // layer; example: -61 gives Y -60.
        return data.getInt("Creative-Worlds." + worldName + ".Surface-Y", -61);
    }

    /**
     * Chooses the lowest-keyed owned plot in the current plot world if there is one. Otherwise it
     * takes the first world, in alphabetical order, that holds an owned plot, then teleports to a
     * point just inside that plot's min corner.
     */
    private boolean handleHome(Player player, String currentWorldName) {
        var data = CP.getInstance().getDataFile();
        UUID playerUUID = player.getUniqueId();

        String targetWorld = null;
        String targetPlot = null;

        // Prefer the player's first plot in the CURRENT world (if any)
        if (data.contains("Creative-Worlds." + currentWorldName)) {
            String p = findFirstOwnedPlotInWorld(playerUUID, currentWorldName);
            if (p != null) {
                targetWorld = currentWorldName;
                targetPlot = p;
            }
        }

        // Otherwise, find the earliest owned plot across all worlds (alphabetically, like /plot auto)
        if (targetWorld == null) {
            var worldsSec = data.getConfigurationSection("Creative-Worlds");
            if (worldsSec != null) {
                List<String> worlds = new ArrayList<>(worldsSec.getKeys(false));
                // Case-insensitive order matches getFirstPlotWorldName, so home and auto rank
                // worlds the same way.
                worlds.sort(String.CASE_INSENSITIVE_ORDER);
                for (String wn : worlds) {
                    String p = findFirstOwnedPlotInWorld(playerUUID, wn);
                    if (p != null) {
                        targetWorld = wn;
                        targetPlot = p;
                        break;
                    }
                }
            }
        }

        if (targetWorld != null && targetPlot != null) {
            World world = Bukkit.getWorld(targetWorld);
            if (world == null) {
                player.sendMessage(ChatColor.RED + "World '" + targetWorld + "' is not loaded.");
                return true;
            }
            int surfaceY = getSurfaceY(targetWorld);
            int y = surfaceY + 1;
            int minX = data.getInt("Plots." + targetWorld + "." + targetPlot + ".minX");
            int minZ = data.getInt("Plots." + targetWorld + "." + targetPlot + ".minZ");
            // Lands one block in from the min corner, at the block centre; example: minX 100 and
            // minZ -40 give X 101.5 and Z -38.5.
            Location loc = new Location(world, minX + 1.5, y, minZ + 1.5);
            teleportAndMessage(player, loc, ChatColor.GREEN + "Teleported to your first plot (#" + targetPlot + ").");
            return true;
        }

        player.sendMessage(ChatColor.RED + "You do not own any plots.");
        return true;
    }

    // Returns the smallest-numbered plot ID owned by the player in the specified world, or null if none
    private String findFirstOwnedPlotInWorld(UUID playerUUID, String worldName) {
        var data = CP.getInstance().getDataFile();
        var sec = data.getConfigurationSection("Plots." + worldName);
        if (sec == null) return null;
        List<String> keys = new ArrayList<>(sec.getKeys(false));
        // Sort numerically when possible, fallback to case-insensitive lexicographic
        keys.sort((a, b) -> {
            try {
                int ia = Integer.parseInt(a);
                int ib = Integer.parseInt(b);
                return Integer.compare(ia, ib);
            } catch (NumberFormatException ex) {
                return a.compareToIgnoreCase(b);
            }
        });
        for (String key : keys) {
            String owner = data.getString("Plots." + worldName + "." + key + ".owner");
            // Owners are stored as UUID strings, so this is an exact, case-sensitive match.
            if (owner != null && owner.equals(playerUUID.toString())) {
                return key;
            }
        }
        return null;
    }

    /**
     * Returns null when there is no Creative-Worlds section or it is empty, which auto reports as
     * No-Plot-Worlds.
     */
    private String getFirstPlotWorldName() {
        var data = CP.getInstance().getDataFile();
        var section = data.getConfigurationSection("Creative-Worlds");
        if (section == null) return null;
        List<String> names = new ArrayList<>(section.getKeys(false));
        if (names.isEmpty()) return null;
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names.get(0);
    }

    // Teleports sender to the Nth plot owned by the specified player within the world
    private boolean handlePlotVisitByOwner(Player sender, String worldName, UUID ownerId, int number) {
        var data = CP.getInstance().getDataFile();
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            sender.sendMessage(ChatColor.RED + "World '" + worldName + "' is not loaded.");
            return true;
        }
        // Gather owned plot IDs in the order the config returns them
        List<String> ids = new ArrayList<>();
        // Unlike home, the IDs are not sorted, so the index follows the data file's key order.
        if (data.contains("Plots." + worldName)) {
            for (String key : data.getConfigurationSection("Plots." + worldName).getKeys(false)) {
                String owner = data.getString("Plots." + worldName + "." + key + ".owner");
                if (owner != null && owner.equals(ownerId.toString())) {
                    ids.add(key);
                }
            }
        }
        if (ids.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "That player does not own any plots in this world.");
            return true;
        }
        // Example: an owner with 3 plots accepts 1 to 3, while 0 or 4 gets a message with the
        // count.
        if (number < 1 || number > ids.size()) {
            sender.sendMessage(ChatColor.RED + "Invalid plot number. They own " + ids.size() + " plots.");
            return true;
        }
        String plotId = ids.get(number - 1);
        int minX = data.getInt("Plots." + worldName + "." + plotId + ".minX");
        int minZ = data.getInt("Plots." + worldName + "." + plotId + ".minZ");
        int y = getSurfaceY(worldName) + 1;
        // getName may return null, so the text Unknown stands in.
        String ownerName = Bukkit.getOfflinePlayer(ownerId).getName();
        if (ownerName == null) ownerName = "Unknown";
        Location loc = new Location(world, minX + 1.5, y, minZ + 1.5);
        teleportAndMessage(sender, loc, ChatColor.GREEN + "Teleported to " + ownerName + "'s Plot #" + number + " (" + plotId + ")");
        return true;
    }

    private boolean handleClaim(Player player, String worldName, String plotKey) {
        // Returning false here, unlike the other refusals, makes Bukkit also show the command's
        // usage text.
        if (CP.isGenerating()) {
            player.sendMessage(ChatFormat.format(CP.getInstance().getConfig().getString("Message-Settings.Commands.Errors.Generating", ChatColor.RED + "Please wait until the plots are finished generating!")));
            return false;
        }
        var data = CP.getInstance().getDataFile();
        var config = CP.getInstance().getConfig();
        UUID playerUUID = player.getUniqueId();

        // A plot still resetting cannot be claimed; a claimed one is refused by the owner checks
        // below
        String currentStatus = data.getString("Plots." + worldName + "." + plotKey + ".status", "available");
        if ("resetting".equalsIgnoreCase(currentStatus)) {
            player.sendMessage(ChatColor.RED + "This plot is currently resetting and cannot be claimed yet.");
            return true;
        }

        // The cap starts from the config, but any plot.claim.N from 1 to 100 replaces it. N is
        // checked upward, so the lowest granted N wins; example: holding plot.claim.3 and
        // plot.claim.5 gives 3. Ops and holders of * have no cap.
        int maxPlots = config.getInt("Plot-Settings.Max-Plots-Per-Player", 1);
        if (player.isOp() || player.hasPermission("*")) {
            maxPlots = Integer.MAX_VALUE;
        } else {
            for (int i = 1; i <= 100; i++) {
                if (player.hasPermission("plot.claim." + i)) {
                    maxPlots = i;
                    break;
                }
            }
        }

        // Only plots in this world are counted, so the cap applies per world.
        int plotCount = 0;
        if (data.contains("Plots." + worldName)) {
            for (String key : data.getConfigurationSection("Plots." + worldName).getKeys(false)) {
                String ownerUUID = data.getString("Plots." + worldName + "." + key + ".owner");
                if (ownerUUID != null && ownerUUID.equals(playerUUID.toString())) {
                    plotCount++;
                }
            }
        }

        // The cap check runs before the owner check, so a player at the cap who re-runs claim on a
        // plot they already own gets Max-Plots-Reached.
        if (plotCount >= maxPlots) {
            player.sendMessage(ChatFormat.format(config.getString("Message-Settings.Max-Plots-Reached", ChatColor.RED + "You have reached the max amount of plots!")));
            return true;
        }

        // A missing owner defaults to an empty string, which skips both owner checks. The literal
        // owner value Empty, in any case, is refused with the Admin-Plot message.
        String existingOwner = data.getString("Plots." + worldName + "." + plotKey + ".owner", "");
        if (!existingOwner.isEmpty()) {
            if (existingOwner.equalsIgnoreCase("Empty")) {
                player.sendMessage(ChatFormat.format(config.getString("Message-Settings.Commands.Errors.Admin-Plot", ChatColor.RED + "This is an admin plot and cannot be claimed.")));
                return true;
            }

            // The claimant's own UUID passes through and rewrites the same owner and status.
            if (!existingOwner.equals(playerUUID.toString())) {
                player.sendMessage(ChatFormat.format(config.getString("Message-Settings.Commands.Errors.Already-Claimed-By-Other", ChatColor.RED + "This plot is already claimed by someone else.")));
                return true;
            }
        }

        // Owner and status are saved before the border is repainted.
        data.set("Plots." + worldName + "." + plotKey + ".owner", playerUUID.toString());
        // Set status to claimed upon ownership
        data.set("Plots." + worldName + "." + plotKey + ".status", "claimed");
        CP.getInstance().saveDataFile();

        // Material.valueOf needs the exact enum name, such as BRICK_SLAB; an unknown name throws
        // IllegalArgumentException.
        Material claimedMaterial = Material.valueOf(config.getString("Plot-Settings.Materials.Claimed-Material", "BRICK_SLAB"));

        updatePlotSlab(worldName, plotKey, claimedMaterial);

        player.sendMessage(ChatFormat.format(config.getString("Message-Settings.Plot-Claim", ChatColor.GREEN + "You have successfully claimed this plot!")));
        return true;
    }

    /**
     * Applies the same generation guard, per-world cap and permission ladder as handleClaim. It
     * then claims the lowest available key rather than the plot under the player, and teleports
     * there.
     */
    private boolean handleAutoLowest(Player player, String worldName) {
        if (CP.isGenerating()) {
            player.sendMessage(ChatFormat.format(
                CP.getInstance().getConfig().getString("Message-Settings.Commands.Errors.Generating", ChatColor.RED + "Please wait until the plots are finished generating!")));
            return true;
        }

        var data = CP.getInstance().getDataFile();
        var config = CP.getInstance().getConfig();
        UUID playerUUID = player.getUniqueId();

        int maxPlots = config.getInt("Plot-Settings.Max-Plots-Per-Player", 1);
        if (player.isOp() || player.hasPermission("*")) {
            maxPlots = Integer.MAX_VALUE;
        } else {
            for (int i = 1; i <= 100; i++) {
                if (player.hasPermission("plot.claim." + i)) {
                    maxPlots = i;
                    break;
                }
            }
        }

        int plotCount = 0;
        if (data.contains("Plots." + worldName)) {
            var sec = data.getConfigurationSection("Plots." + worldName);
            if (sec != null) {
                for (String key : sec.getKeys(false)) {
                    String ownerUUID = data.getString("Plots." + worldName + "." + key + ".owner");
                    if (ownerUUID != null && ownerUUID.equals(playerUUID.toString())) {
                        plotCount++;
                    }
                }
            }
        }

        if (plotCount >= maxPlots) {
            player.sendMessage(ChatFormat.format(
                config.getString("Message-Settings.Max-Plots-Reached", ChatColor.RED + "You have reached the max amount of plots!")));
            return true;
        }

        // Null means the world has no plots, or every plot has an owner or a status other than
        // available, as during a reset.
        String foundPlotId = findFirstAvailablePlotIdSorted(worldName);
        if (foundPlotId == null) {
            player.sendMessage(ChatFormat.format(
                config.getString("Message-Settings.Commands.Errors.No-Available-Plots", ChatColor.RED + "No available plots found in this world.")));
            return true;
        }

        // Claim the plot
        data.set("Plots." + worldName + "." + foundPlotId + ".owner", playerUUID.toString());
        data.set("Plots." + worldName + "." + foundPlotId + ".status", "claimed");
        // The claim is saved before the world is looked up. If the world is not loaded, the plot
        // stays owned with no teleport, and the border is unchanged because updatePlotSlab returns
        // early for a null world.
        CP.getInstance().saveDataFile();

        Material claimedMaterial = Material.valueOf(config.getString("Plot-Settings.Materials.Claimed-Material", "BRICK_SLAB"));
        updatePlotSlab(worldName, foundPlotId, claimedMaterial);

        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            String s = config.getString("Message-Settings.Commands.Errors.World-Not-Loaded",
                    ChatColor.RED + "World '{world}' is not loaded.");
            player.sendMessage(ChatFormat.format(s.replace("{world}", worldName)));
            return true;
        }

        int minX = data.getInt("Plots." + worldName + "." + foundPlotId + ".minX");
        int minZ = data.getInt("Plots." + worldName + "." + foundPlotId + ".minZ");
        int surfaceY = getSurfaceY(worldName);
        int y = surfaceY + 1;

        Location teleportLoc = new Location(world, minX + 1.5, y, minZ + 1.5);
        // The teleport and both messages share one task passed to FoliaCompat.runEntity for this
        // player.
        FoliaCompat.runEntity(CP.getInstance(), player, () -> {
            player.teleport(teleportLoc);

            // Messages after teleport
            player.sendMessage(ChatFormat.format(
                config.getString("Message-Settings.Plot-Claim", ChatColor.GREEN + "You have successfully claimed this plot!")));

            String autoMsg = ChatFormat.format(config.getString("Message-Settings.Plot-Auto", ChatColor.GREEN + "Auto-claimed Plot #{plot} at {location}"));
            // The shown location is the min corner and landing Y, not the +1.5 offset point used
            // for the teleport.
            String locationStr = "(" + minX + ", " + y + ", " + minZ + ")";
            autoMsg = autoMsg.replace("{plot}", foundPlotId).replace("{location}", locationStr);
            player.sendMessage(autoMsg);
        });

        return true;
    }

    // Finds the first available plot ID in the world, ordered by plot number
    // (case-insensitive lexicographic fallback for non-numeric IDs).
    // Availability means no owner and status == available.
    private String findFirstAvailablePlotIdSorted(String worldName) {
        var data = CP.getInstance().getDataFile();
        if (!data.contains("Plots." + worldName)) {
            return null;
        }
        var section = data.getConfigurationSection("Plots." + worldName);
        if (section == null) {
            return null;
        }
        List<String> keys = new ArrayList<>(section.getKeys(false));
        keys.sort((k1, k2) -> {
            try {
                int ia = Integer.parseInt(k1);
                int ib = Integer.parseInt(k2);
                return Integer.compare(ia, ib);
            } catch (NumberFormatException ex) {
                return k1.compareToIgnoreCase(k2);
            }
        });

        for (String key : keys) {
            String base = "Plots." + worldName + "." + key;
            String owner = data.getString(base + ".owner");
            String status = data.getString(base + ".status", "available");
            boolean hasOwner = owner != null && !owner.isEmpty();
            // An empty owner string counts as no owner, and a missing status counts as available,
            // so records without a status can be chosen.
            boolean available = !hasOwner && "available".equalsIgnoreCase(status);
            if (available) {
                return key;
            }
        }

        return null;
    }

    /**
     * Frees the plot in the data first: the owner and trust list are removed and the status
     * becomes resetting. It then repaints the border with the unclaimed slab and starts the
     * layer-by-layer reset, which sets the status back to available when it ends.
     */
    private boolean handleAbandon(Player player, String worldName, String plotKey) {
        var data = CP.getInstance().getDataFile();
        var config = CP.getInstance().getConfig();
        UUID playerUUID = player.getUniqueId();

        // Without an owner key the plot is unclaimed. An owner of Empty fails the next check,
        // because it never equals a UUID string.
        if (!data.contains("Plots." + worldName + "." + plotKey + ".owner")) {
            player.sendMessage(ChatFormat.format(config.getString("Message-Settings.Commands.Errors.Not-Claimed", ChatColor.RED + "This plot is not claimed.")));
            return true;
        }

        String ownerUUID = data.getString("Plots." + worldName + "." + plotKey + ".owner");
        if (!playerUUID.toString().equals(ownerUUID)) {
            player.sendMessage(ChatFormat.format(config.getString("Message-Settings.Commands.Errors.Not-Owner", ChatColor.RED + "You do not own this plot.")));
            return true;
        }

        // Setting the owner to null removes the key. The `contains(...owner)` checks elsewhere
        // then treat the plot as unclaimed. The trusted players go with the owner, so the next
        // owner starts with none.
        data.set("Plots." + worldName + "." + plotKey + ".owner", null);
        data.set("Plots." + worldName + "." + plotKey + ".trusted", null);
        // Mark plot as resetting instead of available
        data.set("Plots." + worldName + "." + plotKey + ".status", "resetting");
        CP.getInstance().saveDataFile();

        // All three materials are resolved before any block is touched: Slab-Material is the
        // unclaimed border, Plot-Material the surface and SubLayer-Material the fill beneath it.
        Material slabMaterial = Material.valueOf(config.getString("Plot-Settings.Materials.Slab-Material", "STONE_SLAB"));
        Material plotMaterial = Material.valueOf(config.getString("Plot-Settings.Materials.Plot-Material", "GRASS_BLOCK"));
        Material subLayerMaterial = Material.valueOf(config.getString("Plot-Settings.Materials.SubLayer-Material", "DIRT"));

        updatePlotSlab(worldName, plotKey, slabMaterial);

        player.sendMessage(ChatFormat.format(config.getString("Message-Settings.Plot-Leave", ChatColor.RED + "You have abandoned this plot!")));
        player.sendMessage(ChatFormat.format(config.getString("Message-Settings.Plot-Reset", ChatColor.YELLOW + "Cleaning up plot... You can now move to a new plot!")));

        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            player.sendMessage(ChatColor.RED + "World '" + worldName + "' is not loaded.");
            // Even if world not loaded, restore availability
            data.set("Plots." + worldName + "." + plotKey + ".status", "available");
            CP.getInstance().saveDataFile();
            return true;
        }

        int minX = data.getInt("Plots." + worldName + "." + plotKey + ".minX");
        int minZ = data.getInt("Plots." + worldName + "." + plotKey + ".minZ");
        // The reset box stops one short of maxX and maxZ, leaving the columns where updatePlotSlab
        // puts the max-side border. The min-side border sits at minX-1 and minZ-1, outside the
        // box. Example: minX 0 and maxX 32 reset X 0 to 31.
        int maxX = data.getInt("Plots." + worldName + "." + plotKey + ".maxX") - 1;
        int maxZ = data.getInt("Plots." + worldName + "." + plotKey + ".maxZ") - 1;
        int surfaceY = getSurfaceY(worldName);
        // Clearing starts at the highest buildable Y; example: min height -64 and max height 320
        // give the bedrock floor at -64 and the first cleared layer at 319.
        int bedrockY = world.getMinHeight(); // bottom bedrock layer
        int topY = world.getMaxHeight() - 1;

        resetPlotLayer(world, worldName, plotKey, player,
                minX, minZ, maxX, maxZ,
                topY, surfaceY, bedrockY,
                plotMaterial, subLayerMaterial);

        return true;
    }

    /**
     * Recursive: each call with y above the surface clears that single layer across all chunks.
     * After every chunk finishes and a 2-tick delay, it calls itself with y - 1. Once y reaches
     * surfaceY it rebuilds the ground in one pass and marks the plot available. Example: topY 319
     * and surfaceY -61 clear 380 layers before the rebuild.
     */
    private void resetPlotLayer(World world, String worldName, String plotKey, Player player,
                                int minX, int minZ, int maxX, int maxZ,
                                int y, int surfaceY, int bedrockY,
                                Material plotMaterial, Material subLayerMaterial) {
        var data = CP.getInstance().getDataFile();
        var config = CP.getInstance().getConfig();
        // Phase 1: clear above-surface layers from top down to just above surface
        if (y >= surfaceY + 1) {
            // setType with physics off skips neighbour updates for the many blocks changed per
            // layer.
            runChunkedAreaEdit(world, minX, minZ, maxX, maxZ, (startX, startZ, endX, endZ) -> {
                for (int x = startX; x <= endX; x++) {
                    for (int z = startZ; z <= endZ; z++) {
                        world.getBlockAt(x, y, z).setType(Material.AIR, false);
                    }
                }
            }, () -> FoliaCompat.runGlobalLater(CP.getInstance(), () -> resetPlotLayer(world, worldName, plotKey, player,
                    minX, minZ, maxX, maxZ, y - 1, surfaceY, bedrockY, plotMaterial, subLayerMaterial), 2L));
            // Returning here holds off the rebuild until the chained calls bring y down to
            // surfaceY.
            return;
        }

        // Phase 2: rebuild bedrock, sublayers, and surface layer
        runChunkedAreaEdit(world, minX, minZ, maxX, maxZ, (startX, startZ, endX, endZ) -> {
            for (int x = startX; x <= endX; x++) {
                for (int z = startZ; z <= endZ; z++) {
                    world.getBlockAt(x, bedrockY, z).setType(Material.BEDROCK, false);
                    // Rebuild sub layers from bedrock+1 up to surfaceY-1
                    for (int sy = bedrockY + 1; sy < surfaceY; sy++) {
                        world.getBlockAt(x, sy, z).setType(subLayerMaterial, false);
                    }
                    // Surface layer
                    world.getBlockAt(x, surfaceY, z).setType(plotMaterial, false);
                }
            }
        }, () -> {
            // Mark as available after final reset
            data.set("Plots." + worldName + "." + plotKey + ".status", "available");
            // The status turns available only here, so claim and auto keep skipping the plot until
            // the last rebuild chunk is done.
            CP.getInstance().saveDataFile();
            // This callback is started through FoliaCompat.runGlobal, so the message is handed to
            // the player's own task through sendPlayer.
            sendPlayer(player, ChatFormat.format(config.getString("Message-Settings.Commands.Abandon.Fully-Reset", ChatColor.GRAY + "Plot has been fully reset and is now available!")));
        });
    }

    /**
     * Prints each Plot-Info template line with {plot}, {status} and {owner} filled in; only the
     * plot's owner also sees the trust list.
     */
    private boolean handleInfo(Player player, String worldName, String plotKey) {
        var data = CP.getInstance().getDataFile();
        var config = CP.getInstance().getConfig();
        UUID playerUUID = player.getUniqueId();

        if (!data.contains("Plots." + worldName + "." + plotKey)) {
            player.sendMessage(ChatColor.RED + "This plot does not exist.");
            return true;
        }

        String status = data.getString("Plots." + worldName + "." + plotKey + ".status", "available");
        // A missing owner becomes the text None. An owner that is not a UUID, such as Empty, shows
        // as Unknown through the caught IllegalArgumentException.
        String ownerUUID = data.getString("Plots." + worldName + "." + plotKey + ".owner", "None");
        String ownerName = "None";

        if (!ownerUUID.equals("None")) {
            try {
                var owner = Bukkit.getOfflinePlayer(UUID.fromString(ownerUUID));
                ownerName = owner.getName() != null ? owner.getName() : "Unknown";
            } catch (IllegalArgumentException e) {
                ownerName = "Unknown";
            }
        }

        var plotInfoMessages = config.getStringList("Message-Settings.Plot-Info");
        for (String line : plotInfoMessages) {
            player.sendMessage(ChatFormat.format(line.replace("{plot}", plotKey).replace("{status}", status).replace("{owner}", ownerName)));
        }

        // An unowned plot holds None here, which never equals a UUID string, so the trust list
        // stays hidden.
        if (playerUUID.toString().equals(ownerUUID)) {
            List<String> trustList = data.getStringList("Plots." + worldName + "." + plotKey + ".trusted");
            if (!trustList.isEmpty()) {
                List<String> trustedNames = new ArrayList<>();
                for (String uuid : trustList) {
                    try {
                        var tp = Bukkit.getOfflinePlayer(UUID.fromString(uuid));
                        trustedNames.add(tp.getName() != null ? tp.getName() : "Unknown");
                    } catch (IllegalArgumentException e) {
                        trustedNames.add("Unknown");
                    }
                }
                player.sendMessage(ChatColor.AQUA + "Trusted Players: " + ChatColor.YELLOW + String.join(", ", trustedNames));
            } else {
                player.sendMessage(ChatColor.GRAY + "No trusted players on this plot.");
            }
        }

        return true;
    }

    /**
     * Paints a ring one block above the surface, from minX-1 to maxX and from minZ-1 to maxZ.
     * Chunk slices do not overlap, and each task paints only the edge lines inside its slice, so
     * each border block is set by one chunk's task. Example: minX 0 and maxX 32 give edges at X -1
     * and X 32.
     */
    private void updatePlotSlab(String worldName, String plotKey, Material newMaterial) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) return;

        var data = CP.getInstance().getDataFile();
        int minX = data.getInt("Plots." + worldName + "." + plotKey + ".minX") - 1;
        int minZ = data.getInt("Plots." + worldName + "." + plotKey + ".minZ") - 1;
        int maxX = data.getInt("Plots." + worldName + "." + plotKey + ".maxX");
        int maxZ = data.getInt("Plots." + worldName + "." + plotKey + ".maxZ");
        int surfaceY = getSurfaceY(worldName);

        // No after step is passed, since nothing has to wait for the border to finish.
        runChunkedAreaEdit(world, minX, minZ, maxX, maxZ, (startX, startZ, endX, endZ) -> {
            // North and South edges
            for (int x = startX; x <= endX; x++) {
                if (minZ >= startZ && minZ <= endZ) {
                    world.getBlockAt(x, surfaceY + 1, minZ).setType(newMaterial, false);
                }
                if (maxZ >= startZ && maxZ <= endZ) {
                    world.getBlockAt(x, surfaceY + 1, maxZ).setType(newMaterial, false);
                }
            }

            // East and West edges
            for (int z = startZ; z <= endZ; z++) {
                if (minX >= startX && minX <= endX) {
                    world.getBlockAt(minX, surfaceY + 1, z).setType(newMaterial, false);
                }
                if (maxX >= startX && maxX <= endX) {
                    world.getBlockAt(maxX, surfaceY + 1, z).setType(newMaterial, false);
                }
            }
        }, null);
    }

    /**
     * Lists only plots in the current world, in data-file key order, each with its min corner.
     */
    private boolean handleList(Player player, String worldName) {
        var data = CP.getInstance().getDataFile();
        UUID playerUUID = player.getUniqueId();
        List<String> foundPlots = new ArrayList<>();

        // A plot world with no Plots section gets this message rather than the not-owned one.
        if (!data.contains("Plots." + worldName)) {
            player.sendMessage(ChatColor.RED + "No plots exist in this world.");
            return true;
        }

        for (String key : data.getConfigurationSection("Plots." + worldName).getKeys(false)) {
            String ownerUUID = data.getString("Plots." + worldName + "." + key + ".owner");
            if (ownerUUID != null && ownerUUID.equals(playerUUID.toString())) {
                int minX = data.getInt("Plots." + worldName + "." + key + ".minX");
                int minZ = data.getInt("Plots." + worldName + "." + key + ".minZ");
                foundPlots.add(ChatColor.YELLOW + "Plot #" + key + " - (" + minX + ", " + minZ + ")");
            }
        }

        if (!foundPlots.isEmpty()) {
            player.sendMessage(ChatColor.AQUA + "Your Plots:");
            for (String entry : foundPlots) {
                player.sendMessage(entry);
            }
        } else {
            player.sendMessage(ChatColor.RED + "You do not own any plots.");
        }
        return true;
    }

    /**
     * Any existing plot key can be reached, owned or not, landing one block above the world's
     * surface.
     */
    private boolean handleTeleport(Player player, String worldName, String plotNumber) {
        var data = CP.getInstance().getDataFile();

        if (!data.contains("Plots." + worldName + "." + plotNumber)) {
            player.sendMessage(ChatColor.RED + "Plot #" + plotNumber + " does not exist.");
            return true;
        }

        int minX = data.getInt("Plots." + worldName + "." + plotNumber + ".minX");
        int minZ = data.getInt("Plots." + worldName + "." + plotNumber + ".minZ");
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            player.sendMessage(ChatColor.RED + "World '" + worldName + "' is not loaded.");
            return true;
        }

        // Teleport to one block above the surface for the given world
        int surfaceY = getSurfaceY(worldName);
        int y = surfaceY + 1;

        Location loc = new Location(world, minX + 1.5, y, minZ + 1.5);
        teleportAndMessage(player, loc, ChatColor.GREEN + "Teleported to Plot #" + plotNumber + " at (" + minX + ", " + y + ", " + minZ + ")");
        return true;
    }

    /**
     * Only the stored owner can trust. The target name is resolved to a UUID and added to the
     * plot's trusted list, duplicates are refused, and an online target is told.
     */
    private boolean handleTrust(Player player, String worldName, String plotKey, String targetPlayerName) {
        var data = CP.getInstance().getDataFile();
        var config = CP.getInstance().getConfig();
        UUID ownerUUID = player.getUniqueId();

        if (!data.contains("Plots." + worldName + "." + plotKey + ".owner")) {
            player.sendMessage(ChatColor.RED + "This plot is not claimed.");
            return true;
        }

        String ownerStored = data.getString("Plots." + worldName + "." + plotKey + ".owner");
        if (!ownerUUID.toString().equals(ownerStored)) {
            player.sendMessage(ChatColor.RED + "You do not own this plot.");
            return true;
        }

        @SuppressWarnings("deprecation")
        var bukkitPlayer = Bukkit.getOfflinePlayer(targetPlayerName);
        if (bukkitPlayer == null || bukkitPlayer.getUniqueId() == null) {
            player.sendMessage(ChatColor.RED + "Player not found.");
            return true;
        }
        UUID targetPlayerUUID = bukkitPlayer.getUniqueId();

        // Bukkit's getStringList gives an empty list when no trust list exists, so the first trust
        // creates the list.
        List<String> trustList = data.getStringList("Plots." + worldName + "." + plotKey + ".trusted");
        if (trustList.contains(targetPlayerUUID.toString())) {
            player.sendMessage(ChatColor.YELLOW + targetPlayerName + " is already trusted on this plot.");
            return true;
        }

        trustList.add(targetPlayerUUID.toString());
        data.set("Plots." + worldName + "." + plotKey + ".trusted", trustList);
        CP.getInstance().saveDataFile();

        // Fetch custom messages with fallbacks
        String successTemplate = ChatFormat.format(config.getString("Message-Settings.Plot-Add-Trust", "&eYou have trusted {player} to this plot!"));
        String receiverTemplate = ChatFormat.format(config.getString("Message-Settings.Plot-Trust-Receiver", "&eYou have been trusted on {player}'s plot!"));

        // Send to sender
        player.sendMessage(successTemplate.replace("{player}", targetPlayerName));

        // Notify target if online
        if (bukkitPlayer.isOnline()) {
            // The notice goes through the target's own entity task, not the sender's.
            Player onlineTarget = bukkitPlayer.getPlayer();
            if (onlineTarget != null) {
                FoliaCompat.runEntity(CP.getInstance(), onlineTarget, () -> onlineTarget.sendMessage(
                        receiverTemplate.replace("{player}", player.getName())));
            }
        }
        return true;
    }

    /**
     * Only UUIDs are stored, so it looks for a trusted UUID whose last known name matches the
     * argument, ignoring case. Entries with no known name or a malformed UUID never match.
     */
    private boolean handleUntrust(Player player, String worldName, String plotKey, String targetPlayerName) {
        var data = CP.getInstance().getDataFile();
        var config = CP.getInstance().getConfig();
        UUID ownerUUID = player.getUniqueId();

        if (!data.contains("Plots." + worldName + "." + plotKey + ".owner")) {
            player.sendMessage(ChatColor.RED + "This plot is not claimed.");
            return true;
        }

        String ownerStored = data.getString("Plots." + worldName + "." + plotKey + ".owner");
        if (!ownerUUID.toString().equals(ownerStored)) {
            player.sendMessage(ChatColor.RED + "You do not own this plot.");
            return true;
        }

        List<String> trustList = data.getStringList("Plots." + worldName + "." + plotKey + ".trusted");
        UUID targetUUID = null;
        for (String uuidStr : trustList) {
            try {
                var offlinePlayer = Bukkit.getOfflinePlayer(UUID.fromString(uuidStr));
                if (offlinePlayer.getName() != null && offlinePlayer.getName().equalsIgnoreCase(targetPlayerName)) {
                    targetUUID = offlinePlayer.getUniqueId();
                    break;
                }
            } catch (IllegalArgumentException ignored) {}
        }

        if (targetUUID == null) {
            player.sendMessage(ChatColor.YELLOW + targetPlayerName + " is not trusted on this plot.");
            return true;
        }

        // Removing by string drops the first entry equal to that UUID.
        trustList.remove(targetUUID.toString());
        data.set("Plots." + worldName + "." + plotKey + ".trusted", trustList);
        CP.getInstance().saveDataFile();

        String removedTemplate = ChatFormat.format(config.getString("Message-Settings.Plot-Remove-Trust", "&eYou have removed {player} from this plot!"));
        player.sendMessage(removedTemplate.replace("{player}", targetPlayerName));
        return true;
    }

    // Teleports and messages the player on its entity scheduler
    private void teleportAndMessage(Player player, Location location, String message) {
        // Used by home, visit and teleport; the message follows the teleport inside the same task.
        FoliaCompat.runEntity(CP.getInstance(), player, () -> {
            player.teleport(location);
            player.sendMessage(message);
        });
    }

    /**
     * Used by the reset callback, which runs through the global scheduler rather than on the
     * player's task.
     */
    private void sendPlayer(Player player, String message) {
        FoliaCompat.runEntity(CP.getInstance(), player, () -> player.sendMessage(message));
    }

    /**
     * Receives the part of the edit box that lies in one chunk, with all four bounds inclusive.
     */
    @FunctionalInterface
    private interface ChunkAreaAction {
        void run(int startX, int startZ, int endX, int endZ);
    }

    /**
     * Splits an inclusive block box into the chunks it touches and runs action once per chunk,
     * through FoliaCompat.runRegion, with the box clipped to that chunk. When the last task ends,
     * after starts through runGlobal. floorDiv keeps negative coordinates right: X -1 falls in
     * chunk -1, not 0.
     */
    private void runChunkedAreaEdit(World world, int minX, int minZ, int maxX, int maxZ,
                                    ChunkAreaAction action, Runnable after) {
        int chunkMinX = Math.floorDiv(minX, 16);
        int chunkMaxX = Math.floorDiv(maxX, 16);
        int chunkMinZ = Math.floorDiv(minZ, 16);
        int chunkMaxZ = Math.floorDiv(maxZ, 16);

        Set<String> scheduled = new HashSet<>();
        // Counts chunk tasks not yet finished, plus one held by this loop until every task is
        // scheduled. Whoever brings it to zero starts `after`, once.
        AtomicInteger remaining = new AtomicInteger(1);

        for (int cx = chunkMinX; cx <= chunkMaxX; cx++) {
            for (int cz = chunkMinZ; cz <= chunkMaxZ; cz++) {
                String key = cx + "," + cz;
                if (!scheduled.add(key)) {
                    continue;
                }
                // Raised before scheduling, so a task that ends at once cannot bring the count to
                // zero while more chunks remain; example: a box over 4 chunks lifts it to 5, the
                // tasks bring it to 1 and the final decrement below brings it to 0, whatever order
                // they end in.
                remaining.incrementAndGet();
                int chunkX = cx;
                int chunkZ = cz;
                // Clipping example: chunk 2 spans X 32 to 47, so with minX 40 and maxX 70 this
                // slice is X 40 to 47.
                FoliaCompat.runRegion(CP.getInstance(), world, chunkX, chunkZ, () -> {
                    try {
                        int clippedMinX = Math.max(minX, chunkX << 4);
                        int clippedMaxX = Math.min(maxX, (chunkX << 4) + 15);
                        int clippedMinZ = Math.max(minZ, chunkZ << 4);
                        int clippedMaxZ = Math.min(maxZ, (chunkZ << 4) + 15);
                        action.run(clippedMinX, clippedMinZ, clippedMaxX, clippedMaxZ);
                    } finally {
                        if (remaining.decrementAndGet() == 0 && after != null) {
                            FoliaCompat.runGlobal(CP.getInstance(), after);
                        }
                    }
                });
            }
        }

        // If every task has already finished, or maxX < minX or maxZ < minZ and none was
        // scheduled, `after` starts here.
        if (remaining.decrementAndGet() == 0 && after != null) {
            FoliaCompat.runGlobal(CP.getInstance(), after);
        }
    }
}
