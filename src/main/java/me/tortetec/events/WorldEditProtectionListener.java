/*
 * Restricts commands starting with "//" so that, while plot protection for WorldEdit is enabled, a
 * non-admin can only run them over plots they own or are trusted on. onCommand reads the command
 * word, lets admins through and refuses players without WorldEdit permission. In plot worlds it
 * checks the player's own block column first. It then checks the clipboard footprint for //paste,
 * the selection for the listed commands, or a square around the player for //replacenear.
 * isTrustedOrOwner reads plot bounds from the data file, and every refusal goes through deny.
 */
package me.tortetec.events;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.bukkit.BukkitPlayer;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.session.ClipboardHolder;
import com.sk89q.worldedit.session.SessionManager;
import com.sk89q.worldedit.world.World;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import me.tortetec.CP;
import me.tortetec.utils.ChatFormat;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class WorldEditProtectionListener implements Listener {

    private final Set<String> selectionRequiredCommands = Set.of(
            "//set", "//replace", "//cut", "//move", "//stack", "//drain", "//fill", "//walls", "//regen",
            "//deform", "//naturalize"
    );

    private final Set<String> radiusBasedCommands = Set.of(
            "//replacenear"
    );

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String raw = event.getMessage().trim();
        int end = raw.indexOf(' ');
        // Only the first space-separated token is compared, lowercased, so "//SET stone" matches
        // "//set".
        String command = (end == -1 ? raw : raw.substring(0, end)).toLowerCase();
        if (!command.startsWith("//")) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        FileConfiguration config = CP.getInstance().getConfig();

        // When this setting is false or absent, every command passes, even for players without
        // WorldEdit permission.
        if (!config.getBoolean("Protection-Settings.Not-Your-Plot.Prevent-Worldedit")) return;

        String worldName = player.getWorld().getName();
        boolean isAdmin = player.isOp() || player.hasPermission("plot.admin");
        boolean hasWorldEdit = isAdmin || player.hasPermission("plot.worldedit");

        if (isAdmin) return;
        // This refusal applies in every world, not only plot worlds.
        if (!hasWorldEdit) {
            deny(player, event);
            return;
        }

        // Outside plot worlds, permitted players run any command unchecked.
        if (!CP.getInstance().isPlotWorld(worldName)) return;

        int px = player.getLocation().getBlockX();
        int pz = player.getLocation().getBlockZ();
        FileConfiguration data = CP.getInstance().getDataFile();

        // The player's own column must lie in an allowed plot for every // command, including ones
        // in neither set.
        if (!isTrustedOrOwner(data, worldName, px, pz, uuid)) {
            deny(player, event);
            return;
        }

        // Validate selection/clipboard
        try {
            BukkitPlayer actor = BukkitAdapter.adapt(player);
            SessionManager manager = WorldEdit.getInstance().getSessionManager();
            LocalSession session = manager.get(actor);
            World world = actor.getWorld();

            // Each clipboard block is placed relative to the player. Example: origin (10,64,10)
            // and minimum (8,60,8) give an offset of (2,4,2). A player at (100,70,100) then yields
            // playerPos (98,66,98), so the minimum corner lands at (98,66,98).
            if (command.equals("//paste")) {
                ClipboardHolder holder = session.getClipboard();
                Clipboard clipboard = holder.getClipboard();
                Region clipRegion = clipboard.getRegion();
                BlockVector3 origin = clipboard.getOrigin().subtract(clipRegion.getMinimumPoint());
                BlockVector3 playerPos = BukkitAdapter.asBlockVector(player.getLocation()).subtract(origin);

                for (BlockVector3 pos : clipRegion) {
                    BlockVector3 relative = pos.subtract(clipRegion.getMinimumPoint());
                    BlockVector3 pasteLoc = playerPos.add(relative);
                    if (!isTrustedOrOwner(data, worldName, pasteLoc.getBlockX(), pasteLoc.getBlockZ(), uuid)) {
                        deny(player, event);
                        return;
                    }
                }
                return; // Clipboard paste is valid
            }

            // Every selected block is checked, but only X and Z reach the plot lookup, so height
            // never changes the result.
            if (selectionRequiredCommands.contains(command)) {
                Region selection = session.getSelection(world);
                for (BlockVector3 vec : selection) {
                    if (!isTrustedOrOwner(data, worldName, vec.getBlockX(), vec.getBlockZ(), uuid)) {
                        deny(player, event);
                        return;
                    }
                }
            } else if (radiusBasedCommands.contains(command)) {
                // The second token is the radius. A missing or non-numeric value keeps the default
                // of 5, and a negative one skips the area check.
                String[] split = raw.split(" ");
                int radius = 5;
                if (split.length >= 2) {
                    try {
                        radius = Integer.parseInt(split[1]);
                    } catch (NumberFormatException ignored) {}
                }

                int originX = player.getLocation().getBlockX();
                int originZ = player.getLocation().getBlockZ();
                if (radius >= 0) {
                    // Long arithmetic clamps the square to the int range. For example, originX
                    // near Integer.MAX_VALUE with radius 10 caps areaMaxX at Integer.MAX_VALUE
                    // instead of wrapping.
                    int areaMinX = (int) Math.max(Integer.MIN_VALUE, (long) originX - radius);
                    int areaMaxX = (int) Math.min(Integer.MAX_VALUE, (long) originX + radius);
                    int areaMinZ = (int) Math.max(Integer.MIN_VALUE, (long) originZ - radius);
                    int areaMaxZ = (int) Math.min(Integer.MAX_VALUE, (long) originZ + radius);
                    if (!isAreaTrustedOrOwner(data, worldName, areaMinX, areaMinZ, areaMaxX, areaMaxZ, uuid)) {
                        deny(player, event);
                        return;
                    }
                }
            }
        } catch (Exception ignored) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You must make a valid WorldEdit selection or clipboard first.");
        }
    }

    /**
     * Returns the verdict of the first plot whose bounds contain (x, z): true if uuid is its owner
     * or is in its trusted list. A point in no plot, or a world with no plots, gives false. Stored
     * maxX and maxZ are exclusive, so minX 0 and maxX 16 cover x 0 through 15.
     */
    private boolean isTrustedOrOwner(FileConfiguration data, String world, int x, int z, UUID uuid) {
        ConfigurationSection worldSection = data.getConfigurationSection("Plots." + world);
        if (worldSection == null) return false;

        for (String id : worldSection.getKeys(false)) {
            String path = "Plots." + world + "." + id;
            int minX = data.getInt(path + ".minX");
            int minZ = data.getInt(path + ".minZ");
            int maxX = data.getInt(path + ".maxX") - 1;
            int maxZ = data.getInt(path + ".maxZ") - 1;

            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                String ownerUUID = data.getString(path + ".owner", "None");
                List<String> trusted = data.getStringList(path + ".trusted");
                return ownerUUID.equals(uuid.toString()) || trusted.contains(uuid.toString());
            }
        }
        return false;
    }

    /**
     * Samples grid points instead of every block. On each axis it takes the area minimum plus
     * every plot bound above that minimum and at most the maximum, then tests each X/Z pair.
     * Example: area x -5..5 and one plot spanning 0..16 give xs {-5, 0}.
     */
    private boolean isAreaTrustedOrOwner(FileConfiguration data, String world, int minX, int minZ, int maxX, int maxZ, UUID uuid) {
        TreeSet<Integer> xs = new TreeSet<>();
        TreeSet<Integer> zs = new TreeSet<>();
        xs.add(minX);
        zs.add(minZ);

        ConfigurationSection worldSection = data.getConfigurationSection("Plots." + world);
        if (worldSection != null) {
            for (String id : worldSection.getKeys(false)) {
                String path = "Plots." + world + "." + id;
                int[] boundsX = {data.getInt(path + ".minX"), data.getInt(path + ".maxX")};
                int[] boundsZ = {data.getInt(path + ".minZ"), data.getInt(path + ".maxZ")};
                for (int bx : boundsX) {
                    if (bx > minX && bx <= maxX) xs.add(bx);
                }
                for (int bz : boundsZ) {
                    if (bz > minZ && bz <= maxZ) zs.add(bz);
                }
            }
        }

        for (int x : xs) {
            for (int z : zs) {
                if (!isTrustedOrOwner(data, world, x, z, uuid)) return false;
            }
        }
        return true;
    }

    /**
     * The configured text, or the red default, passes through ChatFormat.format. Cancelling keeps
     * the command from reaching WorldEdit.
     */
    private void deny(Player player, PlayerCommandPreprocessEvent event) {
        FileConfiguration config = CP.getInstance().getConfig();
        player.sendMessage(ChatFormat.format(
                config.getString("Message-Settings.Not-Your-Plot-Messages.Prevent-Worldedit", "&cYou cannot use WorldEdit here.")
        ));
        event.setCancelled(true);
    }
}
