/*
 * Answers plot questions by reading the plugin's data file directly, fetching it again on every
 * call and never caching or writing anything. Each plot lives under "Plots.<world>.<plotId>" with
 * integer bounds minX, minZ, maxX and maxZ, an owner string, a list of trusted UUID strings and a
 * Flags section. Queries chain together: a location resolves to a plot id through getPlotAt, the
 * id resolves to an owner or trusted list, and canBuild combines these with permission checks.
 */
package me.tortetec.utils;

import java.util.List;
import java.util.UUID;

import me.tortetec.CP;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class PlotAPI {
    private final CP plugin;

    public PlotAPI(CP plugin) {
        this.plugin = plugin;
    }

    public boolean isPlotWorld(String worldName) {
        return plugin.isPlotWorld(worldName);
    }

    public boolean isPlotWorld(Location location) {
        // A location without a world cannot be matched against world-keyed data, so it counts as
        // outside any plot world.
        if (location == null || location.getWorld() == null) return false;
        return isPlotWorld(location.getWorld().getName());
    }

    public String getPlotAt(Location location) {
        if (location == null || location.getWorld() == null) return null;
        return getPlotAt(location.getWorld().getName(), location.getBlockX(), location.getBlockZ());
    }

    /**
     * Scans every plot in the world one by one and returns the first whose bounds contain the
     * point, in the section's key order. Min bounds are inclusive and max bounds exclusive: a plot
     * with minX 0 and maxX 32 contains x from 0 to 31 but not 32. A missing bound reads as 0, and
     * an unknown world gives null.
     */
    public String getPlotAt(String worldName, int x, int z) {
        FileConfiguration data = plugin.getDataFile();
        ConfigurationSection plots = data.getConfigurationSection("Plots." + worldName);
        if (plots == null) return null;

        for (String plotId : plots.getKeys(false)) {
            String base = "Plots." + worldName + "." + plotId;
            int minX = data.getInt(base + ".minX");
            int minZ = data.getInt(base + ".minZ");
            int maxX = data.getInt(base + ".maxX");
            int maxZ = data.getInt(base + ".maxZ");

            if (x >= minX && x < maxX && z >= minZ && z < maxZ) {
                return plotId;
            }
        }

        return null;
    }

    public boolean isInsidePlot(String worldName, int x, int z) {
        return getPlotAt(worldName, x, z) != null;
    }

    public boolean isInsidePlot(Location location) {
        return getPlotAt(location) != null;
    }

    /**
     * A missing owner defaults to "Empty"; "Empty" or "None" in any letter case means unclaimed,
     * and any other string counts as claimed even if it is not a valid UUID.
     */
    public boolean isPlotClaimed(String worldName, String plotId) {
        FileConfiguration data = plugin.getDataFile();
        String owner = data.getString("Plots." + worldName + "." + plotId + ".owner", "Empty");
        return owner != null && !owner.equalsIgnoreCase("Empty") && !owner.equalsIgnoreCase("None");
    }

    /**
     * Also returns null when the stored owner is not a parsable UUID, so a claimed plot can still
     * yield no owner UUID.
     */
    public UUID getPlotOwnerUUID(String worldName, String plotId) {
        FileConfiguration data = plugin.getDataFile();
        String owner = data.getString("Plots." + worldName + "." + plotId + ".owner", "Empty");
        if (owner == null || owner.equalsIgnoreCase("Empty") || owner.equalsIgnoreCase("None")) {
            return null;
        }

        try {
            return UUID.fromString(owner);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public OfflinePlayer getPlotOwner(String worldName, String plotId) {
        UUID ownerUuid = getPlotOwnerUUID(worldName, plotId);
        if (ownerUuid == null) return null;
        return Bukkit.getOfflinePlayer(ownerUuid);
    }

    public String getPlotOwnerName(String worldName, String plotId) {
        OfflinePlayer owner = getPlotOwner(worldName, plotId);
        // OfflinePlayer.getName can itself return null for a player the server has never seen.
        return owner == null ? null : owner.getName();
    }

    public boolean isOwner(Player player, String worldName, String plotId) {
        if (player == null) return false;
        UUID ownerUuid = getPlotOwnerUUID(worldName, plotId);
        return ownerUuid != null && ownerUuid.equals(player.getUniqueId());
    }

    public boolean isTrusted(Player player, String worldName, String plotId) {
        if (player == null) return false;

        FileConfiguration data = plugin.getDataFile();
        // getStringList yields an empty list when the key is absent; the match is an exact string
        // comparison against UUID.toString().
        List<String> trusted = data.getStringList("Plots." + worldName + "." + plotId + ".trusted");
        return trusted.contains(player.getUniqueId().toString());
    }

    public boolean canBuild(Player player, Location location) {
        if (player == null || location == null || location.getWorld() == null) return false;
        return canBuild(player, location.getWorld().getName(), location.getBlockX(), location.getBlockZ());
    }

    /**
     * Operators and holders of either permission may build anywhere, even outside every plot;
     * everyone else needs a plot at the point and must own it or be trusted on it.
     */
    public boolean canBuild(Player player, String worldName, int x, int z) {
        if (player == null) return false;
        if (player.isOp() || player.hasPermission("plot.bypass") || player.hasPermission("plot.admin")) {
            return true;
        }

        String plotId = getPlotAt(worldName, x, z);
        if (plotId == null) return false;

        return isOwner(player, worldName, plotId) || isTrusted(player, worldName, plotId);
    }

    public boolean hasFlag(String worldName, String plotId, String flag) {
        FileConfiguration data = plugin.getDataFile();
        // An absent flag reads as false.
        return data.getBoolean("Plots." + worldName + "." + plotId + ".Flags." + flag, false);
    }

    /**
     * Returns {minX, minZ, maxX, maxZ} in that order, with the same inclusive min and exclusive
     * max as getPlotAt, or null when the plot has no entry.
     */
    public int[] getPlotBounds(String worldName, String plotId) {
        FileConfiguration data = plugin.getDataFile();
        String base = "Plots." + worldName + "." + plotId;
        if (!data.contains(base)) return null;

        int minX = data.getInt(base + ".minX");
        int minZ = data.getInt(base + ".minZ");
        int maxX = data.getInt(base + ".maxX");
        int maxZ = data.getInt(base + ".maxZ");
        return new int[]{minX, minZ, maxX, maxZ};
    }
}
