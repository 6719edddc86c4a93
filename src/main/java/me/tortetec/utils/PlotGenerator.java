/*
 * Lays out a square grid of plots with roads and slab-topped borders in a world, one plot per
 * timer tick, starting at the centre and spiralling outwards, and records each plot's claim bounds
 * in the plugin data file. generatePlots sets up a repeating global timer and an async TPS
 * sampler; each tick picks the next spiral cell, queues one edit per touched chunk on that chunk's
 * region thread, and blocks further ticks until the last chunk reports back on the global thread.
 * Plot records are kept in memory and written only by finishGeneration, so a cancelled run saves
 * none of them. All run state lives in static fields, so only one generation can be active at a
 * time, and a new call overwrites the handles of any earlier one.
 */
package me.tortetec.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import me.tortetec.CP;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Utility class to handle plot generation in chunks.
 */
public class PlotGenerator {

    /**
     * Repeating timer that places one plot per run; cleared by finishGeneration, cancelAll and
     * cancelPlotGeneration.
     */
    private static FoliaCompat.Task plotTask = null;

    /**
     * Async sampler that refreshes tpsOk; it is cancelled on every end path together with
     * plotTask.
     */
    private static FoliaCompat.Task tpsCheckTask = null;

    /**
     * Progress bar shown to the requester and to anyone added through addBossBarViewer; null when
     * no run is active.
     */
    private static BossBar bossBar = null;

    /**
     * Read by the timer, by queued chunk edits and by completion callbacks so that work already
     * scheduled stops once a cancel is requested.
     */
    private static boolean isCancelled = false;

    /**
     * Name of the world being generated, kept so cancelPlotGeneration can clear its inProgress
     * flag without a world argument.
     */
    private static String worldInProgress = null;

    /**
     * Written from the async sampler and read on the global timer thread, hence volatile.
     */
    private static volatile boolean tpsOk = true;

    /**
     * Generates the plot layout for the given world.
     *
     * @param world           The world to generate plots in.
     * @param player          The player who requested generation (can be null).
     * @param plotSpeed       Fallback timer period in ticks between plot steps.
     * @param plotSize        The side length of each plot.
     * @param spacing         Width of the road before each plot.
     * @param startPlotId     The plot ID to assign to the first generated slot.
     * @param spiralStartIndex The spiral coordinate index to start from.
     */
    public static void generatePlots(World world, Player player, int plotSpeed, int plotSize, int spacing, int startPlotId, int spiralStartIndex) {
        FileConfiguration dataFile = CP.getInstance().getDataFile();
        FileConfiguration config = CP.getInstance().getConfig();
    
        String worldName = world.getName();
        // A cancel of an earlier run leaves the flag set until now.
        isCancelled = false;
    
        // Get world size
        int worldSize = dataFile.getInt("Creative-Worlds." + worldName + ".World-Size", 200);
    
        // Grid step between neighbouring plots
        int step = plotSize + spacing;
    
        // Fail-safe for world size
        int maxWorldSize = 20000;
        if (worldSize > maxWorldSize) {
            worldSize = maxWorldSize;
            if (player != null) {
                player.sendMessage(ChatColor.RED + "World size too large! Capping to " + maxWorldSize + " blocks.");
            }
        }
        if (worldSize < 200) {
            worldSize = 200;
            if (player != null) {
                player.sendMessage(ChatColor.RED + "World size too small! Setting to 200 blocks.");
            }
        }
    
        // Leftover width smaller than a full step is dropped: with world size 200, plotSize 32 and
        // spacing 8, step is 40, giving 5 plots per row and 25 in all.
        int plotsPerRow = worldSize / step;
        int totalPlotCount = plotsPerRow * plotsPerRow;
        // Plot IDs before startPlotId count as already done, so startPlotId 6 in the 25-plot
        // example leaves 20 to generate.
        int expectedCount = totalPlotCount - (startPlotId - 1);
    
        // Load materials from config
        Material borderMaterial = Material.valueOf(config.getString("Plot-Settings.Materials.Border-Material", "STONE"));
        // Material.valueOf throws on an unknown name, which aborts the call before inProgress is
        // set or any task is started.
        Material plotMaterial = Material.valueOf(config.getString("Plot-Settings.Materials.Plot-Material", "GRASS_BLOCK"));
        Material roadMaterial = Material.valueOf(config.getString("Plot-Settings.Materials.Road-Material", "DIRT_PATH"));
        // Slab material placed on top of the borders
        Material slabMaterial = Material.valueOf(config.getString("Plot-Settings.Materials.Slab-Material", "STONE_SLAB"));
    
        // Timer period: the config value, falling back to the caller's value if it is not positive.
        int adjustedPlotSpeed = config.getInt("Processing-Settings.Plotgeneration-Speed", plotSpeed);
        // A config value of 0 or less falls back to plotSpeed, and the period never drops below
        // one tick.
        if (adjustedPlotSpeed <= 0) adjustedPlotSpeed = Math.max(1, plotSpeed);
    
        // All surfaces sit at this single layer; border columns are also filled below it down to
        // -64.
        int baseY = -61;
    
        int tpsLimit = config.getInt("Processing-Settings.TPS-Limiter", 18);
    
        if (player != null) {
            player.sendMessage(ChatColor.GRAY + "Starting plot generation...");
        }
    
        // Mark the world as "inProgress"
        worldInProgress = worldName;
        // The inProgress mark is saved before any block is touched, so an interrupted run stays
        // visible in the data file.
        dataFile.set("Creative-Worlds." + worldName + ".inProgress", true);
        CP.getInstance().saveDataFile();
    
        // Single-element arrays let the timer lambda and its callbacks update these counters
        // across ticks.
        int[] plotsCompleted = {0};
        int[] plotCounter = {startPlotId};
        int[] spiralIndex = {spiralStartIndex};
        // True from the moment a plot's chunk edits are queued until its completion callback runs,
        // so at most one plot is in flight.
        boolean[] waitingForCurrentPlot = {false};
    
        // Initialize the BossBar for progress display (will be updated with % and counts)
        bossBar = Bukkit.createBossBar(ChatColor.AQUA + "Generating Plots... 0.0% (0 / " + Math.max(0, expectedCount) + ")", BarColor.BLUE, BarStyle.SOLID);
        if (player != null) {
            bossBar.addPlayer(player);
        }
        // Progress starts at 1% rather than 0, matching the lower clamp used in the completion
        // callback.
        bossBar.setProgress(0.01);
    
        // pendingPlotData collects data to write to the data file once generation completes
        Map<String, Object> pendingPlotData = new HashMap<>();
    
        // Async TPS checker (10 ticks = 0.5s)
        tpsCheckTask = FoliaCompat.runAsyncTimer(CP.getInstance(), () ->
            tpsOk = getCurrentTPS() >= tpsLimit, 0L, 10L);
    
        // If there are no plots to generate, finish immediately and record data (0 plots).
        if (expectedCount <= 0) {
            // The TPS sampler started just above is cancelled inside finishGeneration, so nothing
            // keeps running.
            finishGeneration(world, player, worldName, pendingPlotData);
            return;
        }
    
        // Each tick passes four guards in order (cancel, low TPS, plot in flight, all done) before
        // starting one new plot.
        plotTask = FoliaCompat.runGlobalTimer(CP.getInstance(), () -> {
            if (isCancelled) {
                cancelAll(player, worldName);
                return;
            }
    
            // Pause processing while TPS is too low
            if (!tpsOk) {
                return;
            }
    
            // Wait until the current plot's chunk edits have completed (avoid flooding)
            if (waitingForCurrentPlot[0]) {
                return;
            }
    
            // If all plots have been generated, finish
            if (plotsCompleted[0] >= expectedCount) {
                // Completion is detected on the first tick after the last callback has cleared the
                // waiting flag, not inside the callback itself.
                finishGeneration(world, player, worldName, pendingPlotData);
                return;
            }
    
            // Pick next spiral coordinate
            int[] coords = getSpiralCoords(spiralIndex[0]++);
            // Index 0 gives the centre cell (0, 0) and index 1 gives (1, 0); see getSpiralCoords.
            int gridX = coords[0];
            int gridZ = coords[1];
    
            // Shift the grid by the configured north-west offset.
            int configOffset = config.getInt("Plot-Settings.NW-Offset");
            int offset = -configOffset;
            // With step 40 and an NW-Offset of 100, grid cell (1, 0) starts at x = -60, z = -100.
            int currentX = gridX * step + offset;
            int currentZ = gridZ * step + offset;
    
            // IDs run consecutively from startPlotId in spiral order, independent of the spiral
            // index.
            int plotID = plotCounter[0]++;
            String plotKey = "Plots." + worldName + "." + plotID;
    
            // Compute the claimable region inside the plot border.
            int claimMinX = currentX + spacing + 1;
            int claimMinZ = currentZ + spacing + 1;
            // With plotSize 32, spacing 8 and currentX 40, the claim runs from x 49 to 79.
            int claimMaxX = claimMinX + (plotSize - 2);
            int claimMaxZ = claimMinZ + (plotSize - 2);
            int minY = -61;
            int maxY = 320;
    
            // Prepare pending plot data; it is written to the data file when generation finishes
            pendingPlotData.put(plotKey + ".minX", claimMinX);
            pendingPlotData.put(plotKey + ".minZ", claimMinZ);
            pendingPlotData.put(plotKey + ".maxX", claimMaxX);
            pendingPlotData.put(plotKey + ".maxZ", claimMaxZ);
            pendingPlotData.put(plotKey + ".minY", minY);
            pendingPlotData.put(plotKey + ".maxY", maxY);
            pendingPlotData.put(plotKey + ".status", "available");
    
            waitingForCurrentPlot[0] = true;
    
            schedulePlotChunkEdits(world,
                currentX,
                currentZ,
                plotSize,
                spacing,
                baseY,
                borderMaterial,
                plotMaterial,
                roadMaterial,
                slabMaterial,
                () -> {
                    // Chunk edits finish on region threads, so the counters, the bar and the
                    // waiting flag are updated back on the global thread.
                    FoliaCompat.runGlobal(CP.getInstance(), () -> {
                        // After a cancel the flag is left set, which keeps any remaining tick from
                        // starting another plot.
                        if (isCancelled) return;

                        plotsCompleted[0]++;

                        double progress = (double) plotsCompleted[0] / expectedCount;
                        // Five of 25 plots gives 0.2, shown as "20.0% (5 / 25)"; the clamp keeps
                        // the bar inside 0.01 to 1.0.
                        progress = Math.min(1.0, Math.max(0.01, progress));

                        if (bossBar != null) {
                            bossBar.setProgress(progress);
                            bossBar.setTitle(ChatColor.AQUA + String.format("Generating Plots... %.1f%% (%d / %d)", progress * 100, plotsCompleted[0], expectedCount));
                        }

                        waitingForCurrentPlot[0] = false;
                    });
                }
            );
        }, 0L, adjustedPlotSpeed);
    }

    private static void schedulePlotChunkEdits(World world,
                                               int currentX,
                                               int currentZ,
                                               int plotSize,
                                               int spacing,
                                               int baseY,
                                               Material borderMaterial,
                                               Material plotMaterial,
                                               Material roadMaterial,
                                               Material slabMaterial,
                                               Runnable onComplete) {
        int size = plotSize + spacing;
        int minX = currentX;
        int minZ = currentZ;
        // The area covers the leading road plus the plot, step blocks on each side, starting at
        // the cell's corner.
        int maxX = currentX + size - 1;
        int maxZ = currentZ + size - 1;

        // floorDiv rounds towards negative infinity, so x = -1 falls in chunk -1 rather than chunk
        // 0.
        int minChunkX = Math.floorDiv(minX, 16);
        int maxChunkX = Math.floorDiv(maxX, 16);
        int minChunkZ = Math.floorDiv(minZ, 16);
        int maxChunkZ = Math.floorDiv(maxZ, 16);

        // For x and z from 40 to 79 this spans chunks 2 to 4 on each axis, 9 chunks in all.
        int totalChunks = (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        // Atomic because the region tasks may run on different threads and each decrements the
        // same count.
        AtomicInteger remainingChunks = new AtomicInteger(totalChunks);

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                final int finalChunkX = chunkX;
                final int finalChunkZ = chunkZ;

                FoliaCompat.runRegion(CP.getInstance(), world, finalChunkX, finalChunkZ, () -> {
                    try {
                        if (isCancelled) return;
                        editPlotChunk(world, currentX, currentZ, plotSize, spacing, baseY, borderMaterial, plotMaterial, roadMaterial, slabMaterial, finalChunkX, finalChunkZ);
                    } finally {
                        // Decrementing in finally counts a chunk as done even when it was skipped
                        // after a cancel or its edit threw, so onComplete still runs exactly when
                        // the last chunk finishes.
                        int left = remainingChunks.decrementAndGet();
                        if (left <= 0 && onComplete != null) {
                            onComplete.run();
                        }
                    }
                });
            }
        }
    }

    private static void editPlotChunk(World world,
                                      int currentX,
                                      int currentZ,
                                      int plotSize,
                                      int spacing,
                                      int baseY,
                                      Material borderMaterial,
                                      Material plotMaterial,
                                      Material roadMaterial,
                                      Material slabMaterial,
                                      int chunkX,
                                      int chunkZ) {
        int size = plotSize + spacing;

        // chunkX << 4 is the chunk's lowest block coordinate; the bounds are the overlap of the
        // plot area with this chunk, so neighbouring chunk tasks never edit the same column.
        int minWorldX = Math.max(currentX, chunkX << 4);
        int maxWorldX = Math.min(currentX + size - 1, (chunkX << 4) + 15);
        int minWorldZ = Math.max(currentZ, chunkZ << 4);
        int maxWorldZ = Math.min(currentZ + size - 1, (chunkZ << 4) + 15);

        for (int worldX = minWorldX; worldX <= maxWorldX; worldX++) {
            for (int worldZ = minWorldZ; worldZ <= maxWorldZ; worldZ++) {
                int px = worldX - currentX;
                int pz = worldZ - currentZ;

                // With spacing 8 and plotSize 32, offsets 0 to 7 are road, 8 and 39 are border,
                // and 9 to 38 are plot surface. A position on a border line but outside the square
                // on the other axis is also flagged as border, but the road test is applied first
                // and wins.
                boolean isBorder = px == spacing || px == spacing + plotSize - 1 || pz == spacing || pz == spacing + plotSize - 1;
                boolean isRoad = px < spacing || px >= spacing + plotSize || pz < spacing || pz >= spacing + plotSize;

                Block block = world.getBlockAt(worldX, baseY, worldZ);
                if (isRoad) {
                    // Blocks are only written when their type differs, which makes rerunning over
                    // existing plots cheaper, and physics updates are suppressed.
                    if (block.getType() != roadMaterial) {
                        block.setType(roadMaterial, false);
                    }
                } else {
                    Material type = isBorder ? borderMaterial : plotMaterial;
                    if (block.getType() != type) {
                        block.setType(type, false);
                    }

                    if (isBorder) {
                        Block top = world.getBlockAt(worldX, baseY + 1, worldZ);
                        if (top.getType() != slabMaterial) {
                            top.setType(slabMaterial, false);
                        }

                        // Border columns are filled solid from just below the surface to y = -64,
                        // replacing anything found there.
                        for (int y = baseY - 1; y >= -64; y--) {
                            Block down = world.getBlockAt(worldX, y, worldZ);
                            if (down.getType() != borderMaterial) {
                                down.setType(borderMaterial, false);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void finishGeneration(World world, Player player, String worldName, Map<String, Object> pendingPlotData) {
        FileConfiguration dataFile = CP.getInstance().getDataFile();

        // Plot records reach the data file only here, in a single save together with clearing
        // inProgress.
        for (Map.Entry<String, Object> entry : pendingPlotData.entrySet()) {
            dataFile.set(entry.getKey(), entry.getValue());
        }

        dataFile.set("Creative-Worlds." + worldName + ".inProgress", false);
        CP.getInstance().saveDataFile();

        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
        }

        if (player != null) {
            player.sendMessage(ChatColor.GREEN + "Plots have been completed! " + ChatColor.GRAY + "Visit the world with /cp warp " + world.getName());
        }

        if (plotTask != null) { 
            plotTask.cancel(); 
            plotTask = null; 
        }

        if (tpsCheckTask != null) { 
            tpsCheckTask.cancel();
            tpsCheckTask = null; 
        }

        // isCancelled is reset so that a later run does not see a stale cancel.
        CP.setGenerating(false);
        isCancelled = false;
    }

    /**
     * Runs from the timer when it sees the cancel flag; unlike finishGeneration it never writes
     * the pending plot records.
     */
    private static void cancelAll(Player player, String worldName) {
        if (bossBar != null) { 
            bossBar.removeAll(); 
            bossBar = null;
        }

        if (player != null) {
            player.sendMessage(ChatColor.RED + "Plot generation has been cancelled.");
        }

        FileConfiguration dataFile = CP.getInstance().getDataFile();

        dataFile.set("Creative-Worlds." + worldName + ".inProgress", false);
        CP.getInstance().saveDataFile();

        CP.setGenerating(false);

        if (tpsCheckTask != null) {
            tpsCheckTask.cancel(); 
            tpsCheckTask = null; 
        }

        if (plotTask != null) { 
            plotTask.cancel(); 
            plotTask = null; 
        }
    }

    /**
     * Calculates spiral coordinates from a 0-based index.
     * Returns {x, z}.
     */
    private static int[] getSpiralCoords(int index) {
        // Rings are numbered by layer: layer r holds indices (2r-1)² to (2r+1)²-1, which is 8r
        // cells.
        if (index == 0) return new int[]{0, 0};
        // Index 9 gives ceil((sqrt(10) - 1) / 2) = 2, the first cell of the second ring.
        int layer = (int) Math.ceil((Math.sqrt(index + 1) - 1) / 2);
        int legLen = layer * 2;
        // The position is counted from the first index of the ring; for index 9 that is 9 - 9 = 0,
        // so legPos is 0.
        int legPos = (index - (2 * layer - 1) * (2 * layer - 1)) % (legLen * 4);
        int x = 0, z = 0;
        // Each of the four legs covers legLen cells: up the +x side, back along the +z side, down
        // the -x side, then along the -z side. Index 1 gives (1, 0), index 3 gives (0, 1) and
        // index 8 gives (1, -1), closing the first ring.
        switch (legPos / legLen) {
            case 0 -> { x = layer; z = -layer + (legPos % legLen) + 1; }
            case 1 -> { x = layer - (legPos % legLen) - 1; z = layer; }
            case 2 -> { x = -layer; z = (layer - (legPos % legLen) - 1); }
            case 3 -> { x = -layer + (legPos % legLen) + 1; z = -layer; }
        }
        return new int[]{x, z};
    }

    /**
     * Cancels any ongoing plot generation and clears the BossBar.
     */
    public static void cancelPlotGeneration() {
        // The flag stays set until the next run starts, so chunk edits still queued skip their
        // work.
        isCancelled = true;

        // The inProgress flag is cleared only when a timer was running, so calling this with no
        // active run leaves the data file untouched.
        if (plotTask != null) {
            plotTask.cancel();
            plotTask = null;
            // The task no longer reaches cancelAll, so the world is unmarked here.
            CP.getInstance().getDataFile().set("Creative-Worlds." + worldInProgress + ".inProgress", false);
            CP.getInstance().saveDataFile();
        }
    
        if (tpsCheckTask != null) {
            tpsCheckTask.cancel();
            tpsCheckTask = null;
        }
    
        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
        }
    
        CP.setGenerating(false);
    }

    private static double getCurrentTPS() {
        try {
            Object server = Bukkit.getServer().getClass()
                    .getMethod("getServer")
                    .invoke(Bukkit.getServer());
        
            // Reads the first entry of the server's recentTps array through reflection, going
            // through the server's getServer method.
            double[] tps = (double[]) server.getClass().getField("recentTps").get(server);
            return tps[0];
        } catch (Exception e) {
            // Any failure counts as full speed, so on servers without this field the limiter never
            // pauses generation.
            return 20.0;
        }
    }
    
    public static void addBossBarViewer(Player player) {
        // Does nothing when no generation is running.
        if (bossBar != null) {
            bossBar.addPlayer(player);
        }
    }
    
}
