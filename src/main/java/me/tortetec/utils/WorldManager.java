/*
 * Creates a flat creative world, records its settings in the plugin's data file, loads every chunk
 * around the origin in small batches, and then hands off to PlotGenerator to build the plots.
 * createFlatWorld does all its world work inside a global task and starts pregenerateChunks ten
 * ticks later. A repeating timer queues up to five chunk loads per run as region tasks, then keeps
 * polling until the shared counter reaches the total, and finishPregeneration starts the plot
 * phase. pregenerateAdditionalChunks follows the same path for the ring added by a larger size.
 * Both runs share the static task, boss bar and cancel flag, so only one run is tracked at a time.
 */
package me.tortetec.utils;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import me.tortetec.CP;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class WorldManager {

    /**
     * Holds whichever task drives the current run: first the delayed start, then the repeating
     * timer. There is one slot, so a new run replaces the previous handle.
     */
    private static FoliaCompat.Task chunkTask = null;
    /**
     * Null whenever no player was given, so the bar update methods then do nothing.
     */
    private static BossBar bossBar = null;
    /**
     * Read both by the timer and by each queued chunk load.
     */
    private static boolean isCancelled = false;
    
    /**
     * Returns at once; the world is built later inside a global task. worldSize is the side length
     * of the border in blocks.
     */
    public static void createFlatWorld(String worldName, Player player, int worldSize, int plotSize, int spacing, int pregenerationSpeed, int plotSpeed) {
        // Every return path below clears this flag: the existing world, a failed creation,
        // cancelling pregeneration, and PlotGenerator once the plots are finished or cancelled.
        CP.setGenerating(true);
        FileConfiguration dataConfig = CP.getInstance().getDataFile();
        
        FoliaCompat.runGlobal(CP.getInstance(), () -> {
            // An existing world is left untouched and gets no data entry.
            if (Bukkit.getWorld(worldName) != null) {
                if (player != null) player.sendMessage(ChatColor.RED + "World '" + worldName + "' already exists!");
                CP.setGenerating(false);
                return;
            }

            WorldCreator worldCreator = new WorldCreator(worldName);
            worldCreator.environment(World.Environment.NORMAL);
            worldCreator.type(WorldType.FLAT);
            worldCreator.generateStructures(false); 
            
            // Clean Flat preset
            worldCreator.generatorSettings("{\"layers\":[{\"block\":\"minecraft:bedrock\",\"height\":1},{\"block\":\"minecraft:dirt\",\"height\":2},{\"block\":\"minecraft:grass_block\",\"height\":1}],\"biome\":\"minecraft:plains\"}");

            // createWorld can return null, which ends the run and clears the generating flag.
            World world = Bukkit.createWorld(worldCreator);
            
            if (world == null) {
                if (player != null) player.sendMessage(ChatColor.RED + "Failed to create the world.");
                CP.setGenerating(false);
                return;
            }

            // Written only once the world was created, so an existing world never gets an entry.
            // These values match the flat preset above: one bedrock layer, two dirt layers, then
            // grass at Y=-61.
            dataConfig.set("Creative-Worlds." + worldName + ".Surface-Y", -61);
            
            // Defaults: Grass layer starts at Y=-61 (for flat worlds), dirt goes down from Y=-62
            // Dirt-Depth = number of dirt blocks below grass: -62, -63, etc.
            dataConfig.set("Creative-Worlds." + worldName + ".Dirt-Depth", 2);

            FileConfiguration config = CP.getInstance().getConfig();
            // Spawn sits at Y=-60, one block above the grass layer at Y=-61.
            world.setSpawnLocation(0, -60, 0);

            // getBoolean yields false for a missing key, so a missing setting turns the rule off.
            if (!config.getBoolean("Generation-Settings.Do-Mob-Spawning")) {
                // Both names are passed so that whichever one the server's GameRule lookup knows
                // is used.
                setBooleanGameRule(world, false, "doMobSpawning", "spawn_mobs");
            }
            if (!config.getBoolean("Generation-Settings.Do-Daylight-Cycle")) {
                setBooleanGameRule(world, false, "doDaylightCycle", "advance_time");
            }

            world.setPVP(false);

            // Save the new world after a short delay
            FoliaCompat.runGlobalLater(CP.getInstance(), () -> {
                if (world != null) {
                    world.save();
                }
            }, 5L);

            if (player != null) player.sendMessage(ChatColor.GRAY + "World " + worldName + " created successfully!");

            // Pregeneration covers 100 blocks more than the border. For worldSize 1000 this gives
            // 1100, a chunk radius of 1100/2/16+2 = 36, and 73 × 73 = 5329 chunks.
            int generationSize = worldSize + 100; 
            world.getWorldBorder().setCenter(0, 0); 
            // setSize takes the full side length, so a size of 1000 centred on 0,0 spans -500 to
            // 500 on each axis.
            world.getWorldBorder().setSize(worldSize); 

            dataConfig.set("Creative-Worlds." + worldName + ".World-Size", worldSize);
            dataConfig.set("Creative-Worlds." + worldName + ".Plot-Size", plotSize);
            dataConfig.set("Creative-Worlds." + worldName + ".Spacing", spacing);
            dataConfig.set("Creative-Worlds." + worldName + ".loaded", true);
            CP.getInstance().saveDataFile();

            // Runs after the delayed save scheduled five ticks earlier. Kept in chunkTask, so a
            // cancel before the chunks start stops it too.
            chunkTask = FoliaCompat.runGlobalLater(CP.getInstance(), () -> pregenerateChunks(world, generationSize, player, pregenerationSpeed, plotSpeed, plotSize, spacing), 10L);
        });
    }

    /**
     * Tries each name in order. An unknown name, or a rule the world rejects with
     * IllegalArgumentException, moves on to the next. Returns true on the first success and false
     * if none applies. Callers ignore the result.
     */
    private static boolean setBooleanGameRule(World world, boolean value, String... ruleNames) {
        for (String ruleName : ruleNames) {
            @SuppressWarnings("deprecation")
            GameRule rule = GameRule.getByName(ruleName);
            if (rule != null) {
                try {
                    world.setGameRule(rule, value);
                    return true;
                } catch (IllegalArgumentException e) {
                    // Try next alias
                }
            }
        }
        return false;
    }

    /**
     * worldSize here is the enlarged generation size, not the border size.
     */
    private static void pregenerateChunks(World world, int worldSize, Player player, int pregenerationSpeed, int plotSpeed, int plotSize, int spacing) {
        // Cleared here so that a cancel from an earlier run does not stop this one.
        isCancelled = false;
        final int radius = worldSize / 2 / 16 + 2;
        // Chunks are scheduled from -radius to radius inclusive on both axes
        final int totalChunks = (radius * 2 + 1) * (radius * 2 + 1);
        final AtomicInteger loadedChunks = new AtomicInteger(0);

        if (player != null) {
            player.sendMessage(ChatColor.GREEN + "Pregeneration started at " + pregenerationSpeed + " ticks per chunk!");
            bossBar = Bukkit.createBossBar(ChatColor.AQUA + "Pregenerating Chunks... 0.0%", BarColor.GREEN, BarStyle.SOLID);
            bossBar.addPlayer(player);
            // Progress starts at 0.01, the same floor the update methods use.
            bossBar.setProgress(0.01);
        }

        final int chunksPerTick = 5;
        // One-element arrays let the timer lambda move its x,z cursor and its done flag between
        // runs.
        final int[] coords = { -radius, -radius };
        final boolean[] allChunksScheduled = { false };

        // Runs every pregenerationSpeed ticks, at least one. Each run queues at most five chunks,
        // so a speed of 4 queues about five chunks per four ticks.
        chunkTask = FoliaCompat.runGlobalTimer(CP.getInstance(), () -> {
            if (isCancelled) {
                finishCancelled(player, "World generation has been cancelled.");
                return;
            }
            if (!allChunksScheduled[0]) {
                int count = 0;
                while (count < chunksPerTick) {
                    // Once the cursor passes the last column, the run stops even if fewer than
                    // five were queued. From then on the timer only polls.
                    if (coords[0] > radius) {
                        allChunksScheduled[0] = true;
                        updatePregenerationBossBar(loadedChunks.get(), totalChunks, "Waiting for chunks to finish loading...");
                        return;
                    }

                    final int cX = coords[0], cZ = coords[1];
                    coords[1]++;
                    // Walks z first, then x. With radius 2 the order is (-2,-2), (-2,-1) … (-2,2),
                    // then (-1,-2).
                    if (coords[1] > radius) { coords[1] = -radius; coords[0]++; }
                    count++;

                    // Each load is its own region task, so loads finish out of order and after the
                    // timer has moved on. The atomic counter lets them count without a lock.
                    FoliaCompat.runRegion(CP.getInstance(), world, cX, cZ, () -> {
                        // Loads skipped after a cancel are never counted, so the total is never
                        // reached.
                        if (isCancelled) return;
                        world.getChunkAt(cX, cZ).load(true);
                        int currentLoaded = loadedChunks.incrementAndGet();
                        FoliaCompat.runGlobal(CP.getInstance(), () -> updatePregenerationBossBar(currentLoaded, totalChunks, null));
                    });
                }
            } else {
                // Plot numbering for a new world starts at id 1 and index 0.
                if (loadedChunks.get() >= totalChunks) finishPregeneration(world, player, plotSpeed, plotSize, spacing, 1, 0, "Pregeneration complete!");
            }
        }, 0L, Math.max(1L, pregenerationSpeed));
    }

    /**
     * Both sizes are in blocks and use the same radius formula as the first run. Only chunks
     * beyond the old square are loaded.
     */
    public static void pregenerateAdditionalChunks(World world, int oldSizeInBlocks, int newSizeInBlocks, Player player, int pregenerationSpeed, int plotSpeed, int plotSize, int spacing, int startPlotId) {
        isCancelled = false;
        final int oldRadius = oldSizeInBlocks / 2 / 16 + 2;
        final int newRadius = newSizeInBlocks / 2 / 16 + 2;

        // Count only chunks outside the previously generated area
        int totalChunks = 0;
        // With an old size of 1000 (radius 33) and a new size of 2000 (radius 64), the count is
        // 129 × 129 − 67 × 67 = 12152 chunks.
        for (int x = -newRadius; x <= newRadius; x++) {
            for (int z = -newRadius; z <= newRadius; z++) {
                if (Math.abs(x) > oldRadius || Math.abs(z) > oldRadius) {
                    totalChunks++;
                }
            }
        }
        final AtomicInteger loadedChunks = new AtomicInteger(0);

        if (player != null) {
            player.sendMessage(ChatColor.GREEN + "Expanding pregeneration started...");
            bossBar = Bukkit.createBossBar(ChatColor.AQUA + "Pregenerating Expansion Area... 0.0%", BarColor.GREEN, BarStyle.SOLID);
            bossBar.addPlayer(player);
            bossBar.setProgress(0.01);
        }

        final int finalTotalChunks = totalChunks;
        final int chunksPerTick = 5;
        final int[] coords = { -newRadius, -newRadius };
        final boolean[] allChunksScheduled = { false };

        chunkTask = FoliaCompat.runGlobalTimer(CP.getInstance(), () -> {
            if (isCancelled) {
                finishCancelled(player, "Expansion has been cancelled.");
                return;
            }
            
            // A new size that adds no chunks skips loading and goes straight to plot generation on
            // the first timer run.
            if (finalTotalChunks <= 0) {
                finishPregeneration(world, player, plotSpeed, plotSize, spacing, startPlotId, startPlotId - 1, "Expansion pregeneration complete!");
                return;
            }

            if (!allChunksScheduled[0]) {
                int count = 0;
                while (count < chunksPerTick) {
                    if (coords[0] > newRadius) {
                        allChunksScheduled[0] = true;
                        updateExpansionBossBar(loadedChunks.get(), finalTotalChunks, "Waiting for chunks to finish loading...");
                        return;
                    }

                    final int cX = coords[0], cZ = coords[1];
                    coords[1]++;
                    if (coords[1] > newRadius) { coords[1] = -newRadius; coords[0]++; }

                    // Inner chunks are skipped without counting toward the five. One run may
                    // therefore step past a whole inner row before queuing anything.
                    if (Math.abs(cX) <= oldRadius && Math.abs(cZ) <= oldRadius) continue;
                    count++;

                    FoliaCompat.runRegion(CP.getInstance(), world, cX, cZ, () -> {
                        if (isCancelled) return;
                        world.getChunkAt(cX, cZ).load(true);
                        int currentLoaded = loadedChunks.incrementAndGet();
                        FoliaCompat.runGlobal(CP.getInstance(), () -> updateExpansionBossBar(currentLoaded, finalTotalChunks, null));
                    });
                }
            } else {
                // Plots continue from startPlotId, with index startPlotId - 1.
                if (loadedChunks.get() >= finalTotalChunks) finishPregeneration(world, player, plotSpeed, plotSize, spacing, startPlotId, startPlotId - 1, "Expansion pregeneration complete!");
            }
        }, 0L, Math.max(1L, pregenerationSpeed));
    }

    private static void updatePregenerationBossBar(int current, int total, String overrideText) {
        if (bossBar == null) return;
        
        // Use a safe fractional progress
        double progress = total > 0 ? Math.min(1.0, Math.max(0.01, current / (double) total)) : 0.01;
        bossBar.setProgress(progress);
        
        // The override text replaces the title but still updates the progress.
        if (overrideText != null) {
            bossBar.setTitle(ChatColor.AQUA + overrideText);
            return;
        }

        // Reached when the last load reports in, just before the timer's next poll calls
        // finishPregeneration.
        if (current >= total) {
            bossBar.setTitle(ChatColor.AQUA + "Starting plot generation...");
        } else {
            String percentage = String.format("%.1f", progress * 100.0);
            bossBar.setTitle(ChatColor.AQUA + "Pregenerating Chunks... " + percentage + "% (" + current + " / " + total + ")");
        }
    }

    /**
     * Same clamping and title rules as updatePregenerationBossBar, with the expansion wording.
     */
    private static void updateExpansionBossBar(int current, int total, String overrideText) {
        if (bossBar == null) return;
        
        double progress = total > 0 ? Math.min(1.0, Math.max(0.01, current / (double) total)) : 0.01;
        bossBar.setProgress(progress);

        if (overrideText != null) {
            bossBar.setTitle(ChatColor.AQUA + overrideText);
            return;
        }

        if (current >= total) {
            bossBar.setTitle(ChatColor.AQUA + "Starting plot generation...");
        } else {
            String percentage = String.format("%.1f", progress * 100.0);
            bossBar.setTitle(ChatColor.AQUA + "Pregenerating Expansion... " + percentage + "% (" + current + " / " + total + ")");
        }
    }

    /**
     * Clears the timer and bar before handing over. The generating flag stays set, because
     * PlotGenerator clears it.
     */
    private static void finishPregeneration(World world, Player player, int plotSpeed, int plotSize, int spacing, int startPlotId, int plotIndex, String message) {
        if (chunkTask != null) { chunkTask.cancel(); chunkTask = null; }
        if (bossBar != null) { bossBar.removeAll(); bossBar = null; }
        if (player != null) player.sendMessage(ChatColor.GREEN + message);
        PlotGenerator.generatePlots(world, player, plotSpeed, plotSize, spacing, startPlotId, plotIndex);
    }

    /**
     * Ends a cancelled chunk phase and clears the generating flag, since no plot phase follows.
     */
    private static void finishCancelled(Player player, String message) {
        if (chunkTask != null) { chunkTask.cancel(); chunkTask = null; }
        if (bossBar != null) { bossBar.removeAll(); bossBar = null; }
        if (player != null) player.sendMessage(ChatColor.RED + message);
        CP.setGenerating(false);
    }

    /**
     * Only worlds with an entry in the data file can be deleted. player is used directly in every
     * branch, so it must not be null.
     */
    public static boolean deleteCreativeWorld(String worldName, Player player) {
        FileConfiguration dataConfig = CP.getInstance().getDataFile();
        if (!dataConfig.contains("Creative-Worlds." + worldName)) {
            player.sendMessage(ChatColor.RED + "World '" + worldName + "' is not recognized as a creative world.");
            return false;
        }
        World world = Bukkit.getWorld(worldName);
        if (world != null) {
            // Unloads without saving, so unsaved changes in the world are discarded.
            if (!Bukkit.unloadWorld(world, false)) {
                player.sendMessage(ChatColor.RED + "Failed to unload world '" + worldName + "'.");
                return false;
            }
        }
        File worldFolder = new File(Bukkit.getWorldContainer(), worldName);
        // The data entry is removed only if the folder itself was deleted.
        if (deleteWorldFolder(worldFolder)) {
            dataConfig.set("Creative-Worlds." + worldName, null);
            CP.getInstance().saveDataFile();
            player.sendMessage(ChatColor.GREEN + "World '" + worldName + "' has been successfully deleted.");
            return true;
        }
        player.sendMessage(ChatColor.RED + "Failed to delete world folder for '" + worldName + "'.");
        return false;
    }

    /**
     * Deletes depth first. Results of the nested deletes are ignored, but the final folder.delete
     * fails if anything is left inside. A folder that does not exist returns false, so the caller
     * reports a failure.
     */
    private static boolean deleteWorldFolder(File folder) {
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteWorldFolder(file);
                    } else {
                        file.delete();
                    }
                }
            }
            return folder.delete();
        }
        return false;
    }

    /**
     * Stops whichever phase is running: the chunk timer and bar here, and the plot phase through
     * PlotGenerator.
     */
    public static void cancelGeneration() {
        // The flag stays set until the next run starts, so chunk loads still queued skip their
        // work.
        isCancelled = true;
        if (chunkTask != null) { chunkTask.cancel(); chunkTask = null; }
        if (bossBar != null) { bossBar.removeAll(); bossBar = null; }
        // The plot phase runs under PlotGenerator's own task and bar, so it is stopped there.
        PlotGenerator.cancelPlotGeneration();
        CP.setGenerating(false);
    }

    /**
     * Does nothing between runs or during the plot phase, since the bar is null once pregeneration
     * ends.
     */
    public static void addBossBarViewer(Player player) {
        if (bossBar != null) bossBar.addPlayer(player);
    }
}
