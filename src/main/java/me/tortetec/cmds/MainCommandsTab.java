/*
 * Supplies tab completions for /cp and /creativeplots to admin players, following the argument
 * order that onCommand expects. The first argument completes subcommand names. The second
 * completes world names taken from data-file registrations or, for import, from loaded worlds and
 * world folders. Arguments three to five offer fixed example sizes. Every list passes through
 * filterResults, which keeps the options that start with the typed text, ignoring case.
 */
package me.tortetec.cmds;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.tortetec.CP;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class MainCommandsTab implements TabCompleter {
    /**
     * The word entries in the size lists are hints only; typed as real arguments they would fail
     * the number parsing in onCommand.
     */
    private static final List<String> MAIN_COMMANDS = List.of(
            "generate",
            "import",
            "delete",
            "load",
            "unload",
            "warp",
            "reload",
            "cancel"
    );
    private static final List<String> PLOT_SIZES = List.of(
            "16", "32", "64", "128", "plot_size"
    );
    private static final List<String> WORLD_SIZES = List.of(
            "400", "1000", "world_size"
    );
    private static final List<String> SPACING_OPTIONS = List.of(
            "4", "8", "spacing"
    );

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // Non-players, and players without the same rights that hasAdminPerm requires, get null,
        // which leaves completion to Bukkit's default.
        if (!(sender instanceof Player player)) return null;
        if (!(player.isOp() || player.hasPermission("*") || player.hasPermission("plot.admin"))) {
            return null;
        }
        if (!cmd.getName().equalsIgnoreCase("creativeplots") && !cmd.getName().equalsIgnoreCase("cp")) {
            return null;
        }

        if (args.length == 1) {
            return filterResults(args[0], MAIN_COMMANDS);
        }

        String sub = args[0].toLowerCase();

        if (args.length == 2) {
            if (sub.equals("generate")) {
                return filterResults(args[1], List.of("world_name"));
            }
            if (sub.equals("import")) {
                return getImportWorldSuggestions(args[1]);
            }
            if (sub.equals("load")) {
                // load and delete suggest registered worlds flagged as not loaded, while unload
                // and warp suggest those flagged as loaded; suggestions follow the data file's
                // flag, not the server's actual world list.
                return getRegisteredWorldsByLoadedState(args[1], false);
            }
            if (sub.equals("unload") || sub.equals("warp")) {
                return getRegisteredWorldsByLoadedState(args[1], true);
            }
            if (sub.equals("delete")) {
                return getRegisteredWorldsByLoadedState(args[1], false);
            }
        }

        // Arguments three to five of generate and import share the same world size, plot size and
        // spacing lists.
        if (args.length == 3 && (sub.equals("generate") || sub.equals("import"))) {
            return filterResults(args[2], WORLD_SIZES);
        }

        if (args.length == 4 && (sub.equals("generate") || sub.equals("import"))) {
            return filterResults(args[3], PLOT_SIZES);
        }

        if (args.length == 5 && (sub.equals("generate") || sub.equals("import"))) {
            return filterResults(args[4], SPACING_OPTIONS);
        }

        // Returns an empty list rather than null, so nothing is suggested for other argument
        // positions.
        return new ArrayList<>();
    }

    /**
     * Collects registered world keys whose loaded flag equals loadedState; a missing flag counts
     * as false, so such worlds appear under load and delete.
     */
    private List<String> getRegisteredWorldsByLoadedState(String input, boolean loadedState) {
        FileConfiguration dataFile = CP.getInstance().getDataFile();
        List<String> worldNames = new ArrayList<>();

        ConfigurationSection section = dataFile.getConfigurationSection("Creative-Worlds");
        if (section == null) {
            return worldNames;
        }

        for (String world : section.getKeys(false)) {
            boolean loaded = dataFile.getBoolean("Creative-Worlds." + world + ".loaded", false);
            if (loaded == loadedState) {
                worldNames.add(world);
            }
        }

        return filterResults(input, worldNames);
    }

    private List<String> getImportWorldSuggestions(String input) {
        FileConfiguration dataFile = CP.getInstance().getDataFile();
        Set<String> suggestions = new HashSet<>();

        // Candidates are loaded worlds plus world-container folders holding level.dat or uid.dat,
        // skipping any name already registered; the set removes names found by both sources.
        for (World world : Bukkit.getWorlds()) {
            String worldName = world.getName();
            if (!dataFile.contains("Creative-Worlds." + worldName)) {
                suggestions.add(worldName);
            }
        }

        File worldContainer = Bukkit.getWorldContainer();
        // listFiles returns null if the container cannot be listed, and then only loaded worlds
        // are suggested.
        File[] files = worldContainer.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) continue;

                String worldName = file.getName();
                if (dataFile.contains("Creative-Worlds." + worldName)) continue;

                File levelDat = new File(file, "level.dat");
                File uidDat = new File(file, "uid.dat");
                if (levelDat.exists() || uidDat.exists()) {
                    suggestions.add(worldName);
                }
            }
        }

        List<String> sortedSuggestions = new ArrayList<>(suggestions);
        // Sorted ignoring case, so the order does not depend on the set's iteration order.
        sortedSuggestions.sort(String.CASE_INSENSITIVE_ORDER);
        return filterResults(input, sortedSuggestions);
    }

    private List<String> filterResults(String input, List<String> options) {
        List<String> filtered = new ArrayList<>();
        for (String option : options) {
            // Prefix match ignoring case; an empty input matches every option.
            if (option.toLowerCase().startsWith(input.toLowerCase())) {
                filtered.add(option);
            }
        }
        return filtered;
    }
}
