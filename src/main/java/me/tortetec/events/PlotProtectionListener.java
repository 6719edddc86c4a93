/*
 * Enforces plot ownership in plot worlds by cancelling or trimming Bukkit events for teleports,
 * pistons, clicks, pressure plates, pickups, drops, fluids, damage, buckets, trampling, potions,
 * spawn eggs, building, breaking, explosions, physics, time, weather and dispensers. Plots are
 * read from the plugin data file under Plots.<world>.<id>, each with minX/minZ/maxX/maxZ bounds
 * (min inclusive, max exclusive), an owner UUID string, a trusted UUID list and a Flags section.
 * Config booleans under Protection-Settings.Not-Your-Plot and Creative-Settings turn individual
 * checks on. Handlers map a block column to a plot through getPlotAtInclusiveMinExclusiveMax and
 * decide ownership through isAllowed. Primed TNT is tagged with its origin plot and source player
 * when it spawns, and those tags are read back when it explodes. The only shared mutable state is
 * three maps of per-player message timestamps, used to rate limit denial messages.
 */
package me.tortetec.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.tortetec.CP;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

/**
 * Registered as a single listener instance, so the cooldown maps below are per server run and
 * shared by all players. Only X and Z are ever compared against plot bounds, so every plot covers
 * its full height.
 */
public class PlotProtectionListener implements Listener {

    /**
     * Tags written onto primed TNT in onTNTSpawn and read in onEntityExplode. This one holds the
     * ID of the plot the TNT appeared in.
     */
    private static final NamespacedKey KEY_ORIGIN_PLOT = new NamespacedKey(CP.getInstance(), "origin_plot");
    /**
     * Holds the UUID string of the player recorded as the TNT source. It is left unset when the
     * source is not a player.
     */
    private static final NamespacedKey KEY_SOURCE_UUID = new NamespacedKey(CP.getInstance(), "source_uuid");

    /**
     * Only ender pearl and chorus fruit teleports are checked. Commands and other causes always
     * pass.
     */
    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        FileConfiguration config = CP.getInstance().getConfig();
        // The world tested is the player's current world, not the destination world. The check
        // runs only when that world is a plot world.
        String worldName = player.getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) {
            return;
        }
        // Ownership is judged at the destination column. isAllowed is false outside every plot, so
        // landing on a road is also refused while the setting is on.
        int x = event.getTo().getBlockX();
        int z = event.getTo().getBlockZ();

        if (config.getBoolean("Protection-Settings.Not-Your-Plot.Prevent-Enderpearl") &&
                (event.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL ||
                        event.getCause() == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT) &&
                !isAllowed(player, worldName, x, z)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot teleport here using Ender Pearls or Chorus Fruit.");
        }
    }

    /**
     * Finds the plot whose rectangle holds the column. Min is inclusive and max exclusive: minX=0,
     * maxX=32 covers x 0 to 31, and x=32 belongs to the next plot. When plots overlap, the first
     * ID in the section's key order wins. Returns null when the world has no Plots section or no
     * plot holds the point.
     */
    private String getPlotAtInclusiveMinExclusiveMax(int x, int z, String worldName) {
        FileConfiguration dataFile = CP.getInstance().getDataFile();
        ConfigurationSection plots = dataFile.getConfigurationSection("Plots." + worldName);
        if (plots == null) return null;
        for (String plotID : plots.getKeys(false)) {
            // A missing bound key reads as 0 through getInt, so a plot with missing bounds covers
            // an empty or degenerate range.
            int minX = dataFile.getInt("Plots." + worldName + "." + plotID + ".minX");
            int minZ = dataFile.getInt("Plots." + worldName + "." + plotID + ".minZ");
            int maxX = dataFile.getInt("Plots." + worldName + "." + plotID + ".maxX");
            int maxZ = dataFile.getInt("Plots." + worldName + "." + plotID + ".maxZ");
            if (x >= minX && x < maxX && z >= minZ && z < maxZ) {
                return plotID;
            }
        }
        return null;
    }

    /**
     * Two nulls count as different here. A position outside every plot therefore never matches
     * anything, not even another position outside every plot.
     */
    private boolean sameNonNull(String a, String b) {
        return a != null && a.equals(b);
    }

    /**
     * A pushed or pulled block may move only if it starts and ends inside the piston's own plot. A
     * null basePlot makes every move fail.
     */
    private boolean pistonMoveAllowed(String basePlot, String fromPlot, String toPlot) {
        return sameNonNull(basePlot, fromPlot) && sameNonNull(basePlot, toPlot);
    }

    /**
     * Only the horizontal part of the direction matters. Up and down pistons have zero X and Z
     * offsets, so their head column is the piston's own column.
     */
    @EventHandler
    public void onPistonExtend(BlockPistonExtendEvent event) {
        String worldName = event.getBlock().getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) return;

        // Converts the face to a unit vector. Example: EAST is (1,0,0), so a piston at x=31 in a
        // plot spanning 0 to 32 has its head at x=32, outside the plot, and the event is
        // cancelled.
        Vector dir = event.getDirection().getDirection();
        String basePlot = getPlotAtInclusiveMinExclusiveMax(
                event.getBlock().getX(), event.getBlock().getZ(), worldName
        );

        int headX = event.getBlock().getX() + dir.getBlockX();
        int headZ = event.getBlock().getZ() + dir.getBlockZ();
        String headPlot = getPlotAtInclusiveMinExclusiveMax(headX, headZ, worldName);
        // The head check comes first, so a piston that only extends into air can still not poke
        // into a neighbouring plot or road.
        if (!sameNonNull(basePlot, headPlot)) { event.setCancelled(true); return; }

        // Every moved block is checked at both its current column and the column one step along
        // the direction. The first block that fails cancels the whole push.
        for (Block b : event.getBlocks()) {
            int fromX = b.getX();
            int fromZ = b.getZ();
            int toX = fromX + dir.getBlockX();
            int toZ = fromZ + dir.getBlockZ();

            String fromPlot = getPlotAtInclusiveMinExclusiveMax(fromX, fromZ, worldName);
            String toPlot = getPlotAtInclusiveMinExclusiveMax(toX, toZ, worldName);

            if (!pistonMoveAllowed(basePlot, fromPlot, toPlot)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * The direction of a retract is the way the pulled blocks move, back toward the piston, so the
     * head sits one step against it. Each pulled block lands at its position plus the direction.
     */
    @EventHandler
    public void onPistonRetract(BlockPistonRetractEvent event) {
        // Retracting pistons outside plot worlds are not restricted at all.
        String worldName = event.getBlock().getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) return;

        Vector dir = event.getDirection().getDirection();
        String basePlot = getPlotAtInclusiveMinExclusiveMax(
                event.getBlock().getX(), event.getBlock().getZ(), worldName
        );

        // The head is found by subtracting the direction, the opposite of the extend handler.
        int headX = event.getBlock().getX() - dir.getBlockX();
        int headZ = event.getBlock().getZ() - dir.getBlockZ();
        String headPlot = getPlotAtInclusiveMinExclusiveMax(headX, headZ, worldName);
        if (!sameNonNull(basePlot, headPlot)) { event.setCancelled(true); return; }

        // As with extending, each pulled block must both start and land inside the piston's plot.
        // The list is empty for a plain piston with nothing attached, and then only the head check
        // applies.
        for (Block b : event.getBlocks()) {
            int fromX = b.getX();
            int fromZ = b.getZ();
            int toX = fromX + dir.getBlockX();
            int toZ = fromZ + dir.getBlockZ();

            String fromPlot = getPlotAtInclusiveMinExclusiveMax(fromX, fromZ, worldName);
            String toPlot = getPlotAtInclusiveMinExclusiveMax(toX, toZ, worldName);

            if (!pistonMoveAllowed(basePlot, fromPlot, toPlot)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * LOW priority runs before NORMAL handlers such as onBlockPlace. ignoreCancelled skips clicks
     * another plugin already cancelled.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.LOW)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Off-hand events are dropped, so each click is checked once, for the main hand only.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.LEFT_CLICK_BLOCK) {
            return;
        }
        if (event.getClickedBlock() == null) {
            return;
        }
        Player player = event.getPlayer();
        FileConfiguration config = CP.getInstance().getConfig();
        String worldName = player.getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) {
            return;
        }
        // Right-clicking with a block item means a placement. The cell that would receive the
        // block is the clicked block's neighbour on the clicked face.
        if (action == Action.RIGHT_CLICK_BLOCK
                && event.getItem() != null
                && event.getItem().getType().isBlock()) {
            Block target = event.getClickedBlock().getRelative(event.getBlockFace());
            int tx = target.getX();
            int tz = target.getZ();
            String targetPlot = getPlotAtInclusiveMinExclusiveMax(tx, tz, worldName);
            // If that cell is in a plot the player may use, the handler returns at once. This
            // skips both the interaction rule and the bedrock rule for the clicked block, so a
            // player can build against a neighbour's wall. Any other case falls through to test
            // the clicked block itself.
            if (targetPlot != null && isAllowed(player, worldName, tx, tz)) {
                return;
            }
        }
        int x = event.getClickedBlock().getX();
        int z = event.getClickedBlock().getZ();
        // Outside every plot isAllowed is false, so with this setting on, non-bypass players
        // cannot click blocks on roads either.
        if (config.getBoolean("Protection-Settings.Not-Your-Plot.Prevent-Interaction")
                && !isAllowed(player, worldName, x, z)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot interact with blocks here.");
            return;
        }
        // This applies in every plot, including the player's own.
        if (config.getBoolean("Creative-Settings.Prevent-Using.Bedrock")) {
            Material blockType = event.getClickedBlock().getType();
            if (blockType == Material.BEDROCK) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "Interacting with Bedrock is not allowed.");
            }
        }
    }

    /**
     * Maps a player UUID to the millisecond time of the last redstone denial message sent to them.
     */
    private final Map<UUID, Long> redstoneMessageCooldown = new HashMap<>();

    @EventHandler
    public void onPlayerTriggerRedstone(PlayerInteractEvent event) {
        // PHYSICAL covers stepping on pressure plates, tripwire and farmland. Farmland is handled
        // separately in onTrample.
        if (event.getAction() != Action.PHYSICAL) return;
        if (event.getClickedBlock() == null) return;

        Player player = event.getPlayer();
        FileConfiguration config = CP.getInstance().getConfig();
        if (!config.getBoolean("Protection-Settings.Not-Your-Plot.Prevent-Redstone")) return;

        String worldName = player.getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) return;

        Material type = event.getClickedBlock().getType();
        // Matching on the material name suffix catches every pressure plate variant, wood and
        // weighted alike.
        boolean isPressurePlate = type.name().endsWith("_PRESSURE_PLATE");
        boolean isTripwire = type == Material.TRIPWIRE;
        if (!isPressurePlate && !isTripwire) return;

        int x = event.getClickedBlock().getX();
        int z = event.getClickedBlock().getZ();

        // The trigger is always cancelled, but the message is rate limited to once every 2000 ms.
        // Example: a message sent at t=10000 suppresses another at t=11500 (a gap of 1500), and
        // the next one is sent after t=12000.
        if (!isAllowed(player, worldName, x, z)) {
            event.setCancelled(true);
            long now = System.currentTimeMillis();
            long last = redstoneMessageCooldown.getOrDefault(player.getUniqueId(), 0L);
            if (now - last > 2000) {
                redstoneMessageCooldown.put(player.getUniqueId(), now);
                player.sendMessage(ChatColor.RED + "You cannot trigger redstone here.");
            }
        }
    }

    /**
     * Maps a player UUID to the time of their last pickup denial. onTrample writes to the same
     * map, so a pickup message and a trample message hold each other back for 2 seconds.
     */
    private final Map<UUID, Long> pickupMessageCooldown = new HashMap<>();

    @EventHandler
    public void onItemPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getEntity();
        FileConfiguration config = CP.getInstance().getConfig();
        if (!config.getBoolean("Protection-Settings.Not-Your-Plot.Prevent-Pickups")) {
            return;
        }
        // The item's own position is checked, not the player's. Items lying outside every plot can
        // be picked up by anyone.
        String worldName = event.getItem().getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) {
            return;
        }
        int x = event.getItem().getLocation().getBlockX();
        int z = event.getItem().getLocation().getBlockZ();

        if (getPlotAtInclusiveMinExclusiveMax(x, z, worldName) == null) {
            return;
        }

        if (!isAllowed(player, worldName, x, z)) {
            event.setCancelled(true);
            long now = System.currentTimeMillis();
            long last = pickupMessageCooldown.getOrDefault(player.getUniqueId(), 0L);
            if (now - last > 2000) {
                pickupMessageCooldown.put(player.getUniqueId(), now);
                player.sendMessage(ChatColor.RED + "You cannot pick up items here.");
            }
        }
    }

    @EventHandler
    public void onItemDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        // Bypass players skip all checks here before any config or plot lookup.
        if (player.isOp() || player.hasPermission("plot.bypass") || player.hasPermission("plot.admin")) {
            return;
        }
        FileConfiguration config = CP.getInstance().getConfig();
        if (!config.getBoolean("Protection-Settings.Not-Your-Plot.Prevent-Drops")) {
            return;
        }
        String worldName = player.getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) {
            return;
        }
        // The dropping player's column decides the plot. Drops on roads are always allowed.
        int x = player.getLocation().getBlockX();
        int z = player.getLocation().getBlockZ();
        if (getPlotAtInclusiveMinExclusiveMax(x, z, worldName) == null) {
            return;
        }
        if (!isAllowed(player, worldName, x, z)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot drop items here.");
        }
    }

    /**
     * Cancels any flow that crosses a plot edge: road to plot, plot to road, or one plot into
     * another. Flow that stays on road, or within one plot, continues.
     */
    @EventHandler(ignoreCancelled = true)
    public void onFluidMove(BlockFromToEvent event) {
        String worldName = event.getBlock().getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) return;
        // Non-liquid block movements are ignored.
        if (!event.getBlock().isLiquid()) return;
        int fx = event.getBlock().getX();
        int fz = event.getBlock().getZ();
        int tx = event.getToBlock().getX();
        int tz = event.getToBlock().getZ();
        FileConfiguration dataFile = CP.getInstance().getDataFile();
        // With no plots stored for this world, liquids flow freely everywhere.
        if (!dataFile.contains("Plots." + worldName)) return;
        String fromPlot = null;
        String toPlot = null;
        Set<String> keys = dataFile.getConfigurationSection("Plots." + worldName).getKeys(false);
        for (String plotID : keys) {
            int minX = dataFile.getInt("Plots." + worldName + "." + plotID + ".minX");
            int minZ = dataFile.getInt("Plots." + worldName + "." + plotID + ".minZ");
            // Subtracting 1 and then comparing with <= gives the same exclusive max as
            // getPlotAtInclusiveMinExclusiveMax. Example: maxX=32 becomes 31, so x=31 is inside
            // and x=32 is not.
            int maxX = dataFile.getInt("Plots." + worldName + "." + plotID + ".maxX") - 1;
            int maxZ = dataFile.getInt("Plots." + worldName + "." + plotID + ".maxZ") - 1;
            // Each position keeps the first plot that holds it, the same tie rule as the shared
            // lookup. The loop exits early once both are found.
            if (fromPlot == null && fx >= minX && fx <= maxX && fz >= minZ && fz <= maxZ) {
                fromPlot = plotID;
            }
            if (toPlot == null && tx >= minX && tx <= maxX && tz >= minZ && tz <= maxZ) {
                toPlot = plotID;
            }
            if (fromPlot != null && toPlot != null) {
                break;
            }
        }
        // Example: water at x=31 in plot A flowing to x=32 in plot B gives fromPlot A and toPlot
        // B, which differ, so the flow is cancelled.
        if ((fromPlot == null && toPlot != null) ||
                (fromPlot != null && toPlot == null) ||
                (fromPlot != null && !fromPlot.equals(toPlot))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Damage counts only when it comes from a player directly or from a projectile a player
        // shot. Any other damager returns null and is left alone.
        Player attacker = getAttackingPlayer(event.getDamager());
        if (attacker == null) return;

        Entity target = event.getEntity();
        String worldName = target.getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) return;

        int x = target.getLocation().getBlockX();
        int z = target.getLocation().getBlockZ();

        String plotId = getPlotAtInclusiveMinExclusiveMax(x, z, worldName);
        // Fights outside every plot are never restricted by this handler.
        if (plotId == null) return;

        // Only plot.admin skips the rules here. Ops and plot.bypass holders still fall under the
        // PvP flag, though isAllowed treats them as trusted for mobs.
        if (attacker.hasPermission("plot.admin")) return;

        FileConfiguration config = CP.getInstance().getConfig();
        boolean isTrusted = isAllowed(attacker, worldName, x, z);

        // PvP depends only on the plot's PvP flag, which is false when missing. Owners and trusted
        // players are blocked too unless the flag is set.
        if (target instanceof Player) {
            if (!isFlagEnabled(worldName, plotId, "PvP")) {
                event.setCancelled(true);
                cooldownMsg(pvpMessageCooldown, attacker,
                        ChatColor.RED + "PvP is disabled in this plot. Add PvP flag to enable it.");
            }
            return;
        }


        // Non-player targets are protected unless the attacker owns or is trusted on the plot. The
        // setting defaults to true when the key is missing.
        if (!isTrusted && config.getBoolean("Protection-Settings.Not-Your-Plot.Prevent-Mob-Killing", true)) {
            event.setCancelled(true);
            attacker.sendMessage(ChatColor.RED + "You cannot interact with entities here.");
        }
    }

    /**
     * Resolves the responsible player. A Projectile whose shooter is a block or a non-player
     * entity yields null.
     */
    private Player getAttackingPlayer(Entity damager) {
        if (damager instanceof Player) return (Player) damager;
        if (damager instanceof Projectile) {
            Projectile proj = (Projectile) damager;
            ProjectileSource shooter = proj.getShooter();
            if (shooter instanceof Player) return (Player) shooter;
        }
        return null;
    }

    /**
     * Holds PvP denial message times per player, read and written only through cooldownMsg.
     */
    private final Map<UUID, Long> pvpMessageCooldown = new HashMap<>();

    /**
     * Sends msg only if more than 2000 ms have passed since the last message recorded in this map
     * for this player, then records the new time. A player with no entry is treated as last
     * messaged at time 0, so their first message always goes out.
     */
    private void cooldownMsg(Map<UUID, Long> map, Player p, String msg) {
        long now = System.currentTimeMillis();
        long last = map.getOrDefault(p.getUniqueId(), 0L);
        if (now - last > 2000) {
            map.put(p.getUniqueId(), now);
            p.sendMessage(msg);
        }
    }

    /**
     * Checks the column where the fluid is placed, not the clicked block.
     */
    @EventHandler
    public void onBucketUse(PlayerBucketEmptyEvent event) {
        Player player = event.getPlayer();
        // Bypass players leave before the plot-world and config checks.
        if (player.isOp() || player.hasPermission("plot.bypass") || player.hasPermission("plot.admin")) {
            return;
        }
        FileConfiguration config = CP.getInstance().getConfig();
        String worldName = player.getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) {
            return;
        }
        int x = event.getBlock().getX();
        int z = event.getBlock().getZ();
        // A refused emptying is also cancelled on roads, since isAllowed is false outside every
        // plot.
        if (config.getBoolean("Protection-Settings.Not-Your-Plot.Prevent-Buckets") && !isAllowed(player, worldName, x, z)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot use buckets here.");
        }
    }

    /**
     * Filling a bucket is judged at the clicked block's column, unlike emptying, and shares the
     * Prevent-Buckets setting.
     */
    @EventHandler
    public void onBucketFill(PlayerBucketFillEvent event) {
        Player player = event.getPlayer();
        if (player.isOp() || player.hasPermission("plot.bypass") || player.hasPermission("plot.admin")) {
            return;
        }
        FileConfiguration config = CP.getInstance().getConfig();
        String worldName = player.getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) {
            return;
        }
        int x = event.getBlockClicked().getX();
        int z = event.getBlockClicked().getZ();
        if (config.getBoolean("Protection-Settings.Not-Your-Plot.Prevent-Buckets") && !isAllowed(player, worldName, x, z)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot use buckets here.");
        }
    }

    /**
     * Unlike the other protections this has no config toggle; it always applies inside plots.
     */
    @EventHandler
    public void onTrample(PlayerInteractEvent event) {
        if (!event.getAction().equals(Action.PHYSICAL)) {
            return;
        }
        // Only farmland is guarded. Other PHYSICAL triggers reach onPlayerTriggerRedstone instead.
        if (event.getClickedBlock().getType() != Material.FARMLAND) {
            return;
        }
        Player player = event.getPlayer();
        if (player.isOp() || player.hasPermission("plot.bypass") || player.hasPermission("plot.admin")) {
            return;
        }
        String worldName = player.getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) {
            return;
        }
        int x = event.getClickedBlock().getX();
        int z = event.getClickedBlock().getZ();

        // Farmland outside every plot can be trampled by anyone.
        if (getPlotAtInclusiveMinExclusiveMax(x, z, worldName) == null) {
            return;
        }

        if (!isAllowed(player, worldName, x, z)) {
            event.setCancelled(true);
            long now = System.currentTimeMillis();
            // Reuses the pickup cooldown map, so this message and the pickup message share one
            // 2000 ms window per player.
            long last = pickupMessageCooldown.getOrDefault(player.getUniqueId(), 0L);
            if (now - last > 2000) {
                pickupMessageCooldown.put(player.getUniqueId(), now);
                player.sendMessage(ChatColor.RED + "You cannot trample land here.");
            }
        }
    }

    /**
     * Both air and block right clicks count, since potions can be thrown either way. No hand
     * filter is applied.
     */
    @EventHandler
    public void onPlayerThrowPotion(PlayerInteractEvent event) {
        if (event.getItem() == null) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Player player = event.getPlayer();
        if (player.isOp() || player.hasPermission("plot.bypass") || player.hasPermission("plot.admin")) {
            return;
        }
        FileConfiguration config = CP.getInstance().getConfig();
        String worldName = player.getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) {
            return;
        }
        // The thrower's standing column is checked, not where the potion will land.
        int x = player.getLocation().getBlockX();
        int z = player.getLocation().getBlockZ();
        if ((event.getItem().getType() == Material.SPLASH_POTION ||
                event.getItem().getType() == Material.LINGERING_POTION) &&
                config.getBoolean("Protection-Settings.Not-Your-Plot.Prevent-Potions") &&
                !isAllowed(player, worldName, x, z)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot use potions here.");
        }
    }

    /**
     * Runs for any action that has an item in hand. The first rule is plot-based; the rules after
     * it are server-wide bans from Creative-Settings.Prevent-Using.
     */
    @EventHandler
    public void onSpawnEggUse(PlayerInteractEvent event) {
        if (event.getItem() == null) {
            return;
        }
        Player player = event.getPlayer();
        if (player.isOp() || player.hasPermission("plot.bypass") || player.hasPermission("plot.admin")) {
            return;
        }
        FileConfiguration config = CP.getInstance().getConfig();
        String worldName = player.getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) {
            return;
        }
        int x = player.getLocation().getBlockX();
        int z = player.getLocation().getBlockZ();
        // Spawn eggs are matched by the _SPAWN_EGG name suffix and judged at the player's column.
        // On refusal the method returns, so the player gets one message instead of two.
        if (event.getItem().getType().name().endsWith("_SPAWN_EGG") &&
                config.getBoolean("Protection-Settings.Not-Your-Plot.Prevent-Spawn-Eggs") &&
                !isAllowed(player, worldName, x, z)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot use spawn eggs here.");
            return;
        }
        // The bans from here on apply anywhere in a plot world, even on the player's own plot.
        // Each check is independent and sends its own message.
        Material itemType = event.getItem().getType();
        if (config.getBoolean("Creative-Settings.Prevent-Using.Spawn-Egg")) {
            if (itemType.name().endsWith("_SPAWN_EGG")) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "Spawn eggs are disabled.");
            }
        }
        if (config.getBoolean("Creative-Settings.Prevent-Using.Flint")) {
            if (itemType == Material.FLINT_AND_STEEL) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "Flint and Steel is disabled.");
            }
        }
        if (config.getBoolean("Creative-Settings.Prevent-Using.Potion")) {
            if (itemType == Material.SPLASH_POTION || itemType == Material.LINGERING_POTION) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "Potions are disabled.");
            }
        }
        if (config.getBoolean("Creative-Settings.Prevent-Using.Book")) {
            if (itemType == Material.WRITTEN_BOOK) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "You cannot use books.");
            }
        }
        if (config.getBoolean("Creative-Settings.Prevent-Using.Minecart")) {
            // The suffix match covers the plain minecart and every minecart variant whose material
            // name ends in MINECART.
            if (itemType.name().endsWith("MINECART")) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "Minecarts are disabled.");
            }
        }
        if (config.getBoolean("Creative-Settings.Prevent-Using.Crystal")) {
            if (itemType == Material.END_CRYSTAL) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "End Crystals are disabled.");
            }
        }
        if (config.getBoolean("Creative-Settings.Prevent-Using.Stand")) {
            if (itemType == Material.ARMOR_STAND) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "You cannot place armor stands here.");
            }
        }
    }

    /**
     * ignoreCancelled means a placement already cancelled by onPlayerInteract or another plugin is
     * not checked again here.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.NORMAL)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (player.isOp() || player.hasPermission("plot.bypass") || player.hasPermission("plot.admin")) {
            return;
        }
        String worldName = player.getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) {
            return;
        }
        FileConfiguration config = CP.getInstance().getConfig();
        // Entries are compared with Material names, so the list must hold names such as TNT in
        // upper case. A missing list reads as empty and bans nothing.
        List<String> restrictedBlocks = config.getStringList("Creative-Settings.Prevent-Placing");
        if (restrictedBlocks.contains(event.getBlockPlaced().getType().name())) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot place " + event.getBlockPlaced().getType().name() + " here.");
            return;
        }
        int x = event.getBlockPlaced().getX();
        int z = event.getBlockPlaced().getZ();
        String plotId = getPlotAtInclusiveMinExclusiveMax(x, z, worldName);
        // Building outside every plot is always refused for non-bypass players, whatever the
        // config says.
        if (plotId == null) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You can only build inside a plot.");
            return;
        }
        // Defaults to true when the key is absent, so ownership is enforced unless it is switched
        // off.
        boolean preventBuildNotYours = config.getBoolean("Protection-Settings.Not-Your-Plot.Prevent-Build", true);
        if (preventBuildNotYours && !isAllowed(player, worldName, x, z)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You can't build here.");
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.NORMAL)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (player.isOp() || player.hasPermission("plot.bypass") || player.hasPermission("plot.admin")) {
            return;
        }
        String worldName = player.getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) {
            return;
        }
        FileConfiguration config = CP.getInstance().getConfig();
        int x = event.getBlock().getX();
        int z = event.getBlock().getZ();
        String plotId = getPlotAtInclusiveMinExclusiveMax(x, z, worldName);
        // As with placing, breaking on roads is always refused for non-bypass players.
        if (plotId == null) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You can only break blocks inside a plot.");
            return;
        }
        // Breaking reuses the Prevent-Build key; there is no separate setting for it.
        boolean preventBreakNotYours = config.getBoolean("Protection-Settings.Not-Your-Plot.Prevent-Build", true);
        if (preventBreakNotYours && !isAllowed(player, worldName, x, z)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You can't break blocks here.");
        }
    }

    /**
     * Tags TNT as it spawns so onEntityExplode can later tell where it came from and who lit it.
     */
    @EventHandler(ignoreCancelled = true)
    public void onTNTSpawn(EntitySpawnEvent event) {
        if (!(event.getEntity() instanceof TNTPrimed)) return;

        TNTPrimed tnt = (TNTPrimed) event.getEntity();
        String worldName = tnt.getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) return;

        String originPlot = getPlotAtInclusiveMinExclusiveMax(
                tnt.getLocation().getBlockX(), tnt.getLocation().getBlockZ(), worldName
        );

        PersistentDataContainer pdc = tnt.getPersistentDataContainer();
        // TNT spawned outside every plot gets no origin tag, and its explosion will destroy
        // nothing.
        if (originPlot != null) {
            pdc.set(KEY_ORIGIN_PLOT, PersistentDataType.STRING, originPlot);
        }

        // The source is a Player only when a player caused the ignition. TNT lit another way
        // carries no source tag, and its explosion destroys no blocks.
        Entity src = tnt.getSource();
        if (src instanceof Player) {
            pdc.set(KEY_SOURCE_UUID, PersistentDataType.STRING, ((Player) src).getUniqueId().toString());
        }
    }

    /**
     * Entity damage from explosions is not touched here; only the list of blocks to destroy is
     * reduced.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        String worldName = event.getLocation().getWorld().getName();

        if (!CP.getInstance().isPlotWorld(worldName)) return;

        String plotAtExplosion = getPlotAtInclusiveMinExclusiveMax(
                event.getLocation().getBlockX(),
                event.getLocation().getBlockZ(),
                worldName
        );

        // Creepers never destroy blocks in plot worlds, even inside plots.
        if (event.getEntity() instanceof Creeper) {
            event.blockList().clear();
            return;
        }

        // Explosions from entities other than TNT and creepers may only break blocks inside the
        // plot they went off in, minus its border ring. Outside every plot they break nothing.
        if (!(event.getEntity() instanceof TNTPrimed)) {
            if (plotAtExplosion != null) {
                filterExplosionBlocksToPlotInterior(event, worldName, plotAtExplosion);
            } else {
                event.blockList().clear();
            }
            return;
        }
        TNTPrimed tnt = (TNTPrimed) event.getEntity();
        PersistentDataContainer pdc = tnt.getPersistentDataContainer();
        String originPlot = pdc.get(KEY_ORIGIN_PLOT, PersistentDataType.STRING);
        String srcUuidStr = pdc.get(KEY_SOURCE_UUID, PersistentDataType.STRING);

        // Every TNT rule after this point clears the whole block list on failure. The TNT must
        // explode inside a plot, in the same plot it spawned in, and carry a source tag.
        if (plotAtExplosion == null) {
            event.blockList().clear();
            return;
        }

        if (originPlot == null || !originPlot.equals(plotAtExplosion)) {
            event.blockList().clear();
            return;
        }

        if (srcUuidStr == null) {
            event.blockList().clear();
            return;
        }

        // The source must be online in this same world. If they logged off or changed worlds, the
        // UUID matches no one and nothing is destroyed.
        Player srcPlayer = event.getLocation().getWorld().getPlayers().stream()
                .filter(p -> p.getUniqueId().toString().equals(srcUuidStr))
                .findFirst()
                .orElse(null);

        if (srcPlayer == null) {
            event.blockList().clear();
            return;
        }

        int ex = event.getLocation().getBlockX();
        int ez = event.getLocation().getBlockZ();
        // Ownership is judged at the explosion column. Since isAllowed returns true for op and
        // bypass players, their TNT passes this check.
        if (!isAllowed(srcPlayer, worldName, ex, ez)) {
            event.blockList().clear();
            return;
        }

        // Even approved TNT can only break blocks inside its plot, excluding the border ring.
        filterExplosionBlocksToPlotInterior(event, worldName, plotAtExplosion);
    }


    /**
     * Keeps only blocks strictly inside the plot rectangle and not on its outermost row or column.
     * Example: a plot with minX=0 and maxX=32 keeps x 1 to 30 and drops x 0 and x 31. Missing plot
     * data clears the whole list.
     */
    private void filterExplosionBlocksToPlotInterior(EntityExplodeEvent event, String worldName, String plotId) {
        int[] bounds = getPlotBounds(worldName, plotId);
        if (bounds == null) {
            event.blockList().clear();
            return;
        }
        int minX = bounds[0], minZ = bounds[1], maxX = bounds[2], maxZ = bounds[3];

        event.blockList().removeIf(block -> {
            int x = block.getX();
            int z = block.getZ();

            if (x < minX || x >= maxX || z < minZ || z >= maxZ) {
                return true;
            }

            if (x == minX || z == minZ || x == maxX - 1 || z == maxZ - 1) {
                return true;
            }

            // Drops blocks whose first matching plot is a different, overlapping plot, using the
            // same first-match rule as elsewhere.
            String p = getPlotAtInclusiveMinExclusiveMax(x, z, worldName);
            if (p == null || !p.equals(plotId)) {
                return true;
            }

            return false;
        });
    }

    /**
     * Returns {minX, minZ, maxX, maxZ} with max still exclusive, as stored, or null if the plot
     * has no entry in the data file.
     */
    private int[] getPlotBounds(String worldName, String plotId) {
        FileConfiguration dataFile = CP.getInstance().getDataFile();
        String base = "Plots." + worldName + "." + plotId;
        if (!dataFile.contains(base)) {
            return null;
        }
        int minX = dataFile.getInt(base + ".minX");
        int minZ = dataFile.getInt(base + ".minZ");
        int maxX = dataFile.getInt(base + ".maxX");
        int maxZ = dataFile.getInt(base + ".maxZ");
        return new int[]{minX, minZ, maxX, maxZ};
    }

    /**
     * Runs on every physics update in a plot world, scanning all of the world's plots each time.
     */
    @EventHandler
    public void onBlockPhysics(BlockPhysicsEvent event) {
        String worldName = event.getBlock().getWorld().getName();
        if (!CP.getInstance().isPlotWorld(worldName)) return;
        int x = event.getBlock().getX();
        int z = event.getBlock().getZ();
        FileConfiguration dataFile = CP.getInstance().getDataFile();
        ConfigurationSection plotsSection = dataFile.getConfigurationSection("Plots." + worldName);
        if (plotsSection == null) return;
        // There is no break after a containing plot without the flag. The scan goes on, so the
        // update is cancelled if any overlapping plot holding the column has NoPhysics.
        for (String plotID : plotsSection.getKeys(false)) {
            int minX = dataFile.getInt("Plots." + worldName + "." + plotID + ".minX");
            int minZ = dataFile.getInt("Plots." + worldName + "." + plotID + ".minZ");
            int maxX = dataFile.getInt("Plots." + worldName + "." + plotID + ".maxX") - 1;
            int maxZ = dataFile.getInt("Plots." + worldName + "." + plotID + ".maxZ") - 1;
            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                if (isFlagEnabled(worldName, plotID, "NoPhysics")) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    /**
     * Neither this handler nor onWeatherChange checks isPlotWorld; only whether the data file has
     * plots for the world. One plot with LockTime cancels every time skip, such as a night skip,
     * for the whole world.
     */
    @EventHandler
    public void onTimeChange(TimeSkipEvent event) {
        String worldName = event.getWorld().getName();
        FileConfiguration dataFile = CP.getInstance().getDataFile();
        ConfigurationSection plotsSection = dataFile.getConfigurationSection("Plots." + worldName);
        if (plotsSection == null) return;
        for (String plotID : plotsSection.getKeys(false)) {
            if (isFlagEnabled(worldName, plotID, "LockTime")) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Like LockTime, a single plot with LockWeather freezes weather changes for every plot and
     * road in the world.
     */
    @EventHandler
    public void onWeatherChange(WeatherChangeEvent event) {
        String worldName = event.getWorld().getName();
        FileConfiguration dataFile = CP.getInstance().getDataFile();
        ConfigurationSection plotsSection = dataFile.getConfigurationSection("Plots." + worldName);
        if (plotsSection == null) return;
        for (String plotID : plotsSection.getKeys(false)) {
            if (isFlagEnabled(worldName, plotID, "LockWeather")) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * A dispenser on a road may not dispense spawn eggs or water or lava buckets at all. Other
     * items pass.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.NORMAL)
    public void onDispenserDispenseProtection(BlockDispenseEvent event) {
        Block dispenser = event.getBlock();
        String worldName = dispenser.getWorld().getName();

        if (!CP.getInstance().isPlotWorld(worldName)) return;

        Material itemType = event.getItem().getType();
        FileConfiguration config = CP.getInstance().getConfig();

        String dispenserPlot = getPlotAtInclusiveMinExclusiveMax(
                dispenser.getX(), dispenser.getZ(), worldName
        );

        if (dispenserPlot == null) {
            if (itemType.name().endsWith("_SPAWN_EGG") || itemType == Material.LAVA_BUCKET || itemType == Material.WATER_BUCKET) {
                event.setCancelled(true);
            }
            return;
        }

        // Blocks without a facing fall back to SELF, so the target is the dispenser itself and
        // counts as the same plot.
        BlockFace facing = BlockFace.SELF;
        if (dispenser.getBlockData() instanceof Directional directional) {
            facing = directional.getFacing();
        }
        Block targetBlock = dispenser.getRelative(facing);
        String targetPlot = getPlotAtInclusiveMinExclusiveMax(
                targetBlock.getX(), targetBlock.getZ(), worldName
        );

        // equals on the non-null dispenser plot handles a null target plot. A target on a road is
        // never the same plot.
        boolean targetIsSamePlot = dispenserPlot.equals(targetPlot);

        if (itemType.name().endsWith("_SPAWN_EGG")) {
            boolean preventCreativeSpawnEggs = config.getBoolean("Creative-Settings.Prevent-Using.Spawn-Egg", false);
            boolean preventPlotSpawnEggs = config.getBoolean("Protection-Settings.Not-Your-Plot.Prevent-Spawn-Eggs", true);

            // The creative ban, off by default, refuses every dispensed egg. Otherwise the plot
            // rule, on by default, refuses only eggs aimed outside the dispenser's plot.
            if (preventCreativeSpawnEggs) {
                event.setCancelled(true);
            } else if (preventPlotSpawnEggs && !targetIsSamePlot) {
                event.setCancelled(true);
            }
        }

        // Buckets aimed at another plot or a road are refused by default. Buckets aimed within the
        // same plot always pass.
        if (itemType == Material.LAVA_BUCKET || itemType == Material.WATER_BUCKET) {
            boolean preventBuckets = config.getBoolean("Protection-Settings.Not-Your-Plot.Prevent-Buckets", true);
            if (preventBuckets && !targetIsSamePlot) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Checks whether a player may act at a column. Op, plot.bypass and plot.admin always pass.
     * Otherwise every plot holding the column is checked, and the player passes if they own or are
     * trusted on any of them. Outside every plot the result is false.
     */
    private boolean isAllowed(Player player, String worldName, int x, int z) {
        if (player.isOp() || player.hasPermission("plot.bypass") || player.hasPermission("plot.admin")) {
            return true;
        }
        FileConfiguration dataFile = CP.getInstance().getDataFile();
        if (!dataFile.contains("Plots." + worldName)) {
            return false;
        }
        UUID playerUUID = player.getUniqueId();
        for (String plotID : dataFile.getConfigurationSection("Plots." + worldName).getKeys(false)) {
            int minX = dataFile.getInt("Plots." + worldName + "." + plotID + ".minX");
            int minZ = dataFile.getInt("Plots." + worldName + "." + plotID + ".minZ");
            // Subtracting 1 and then using <= keeps the max exclusive, matching
            // getPlotAtInclusiveMinExclusiveMax.
            int maxX = dataFile.getInt("Plots." + worldName + "." + plotID + ".maxX") - 1;
            int maxZ = dataFile.getInt("Plots." + worldName + "." + plotID + ".maxZ") - 1;
            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                // A missing owner defaults to None, which never equals a UUID string, so only the
                // trusted list can grant access to such a plot.
                String ownerUUID = dataFile.getString("Plots." + worldName + "." + plotID + ".owner", "None");
                List<String> trustedPlayers = dataFile.getStringList("Plots." + worldName + "." + plotID + ".trusted");
                if (ownerUUID.equals(playerUUID.toString()) || trustedPlayers.contains(playerUUID.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads Plots.<world>.<plot>.Flags.<flag>, so flag names are case sensitive. A missing flag,
     * or an unknown plot, reads as false.
     */
    private boolean isFlagEnabled(String worldName, String plotID, String flag) {
        FileConfiguration dataFile = CP.getInstance().getDataFile();
        return dataFile.getBoolean("Plots." + worldName + "." + plotID + ".Flags." + flag, false);
    }
}
