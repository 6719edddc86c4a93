/*
 * Drives the /cp admin commands end to end on the test server and checks what they leave behind:
 * the world and its border, the boss bar, the road and border blocks, and the entries under
 * Creative-Worlds and Plots in data.yml. Generation runs over many server ticks, so each test
 * issues a command, advances the clock with tick or tickUntil, and only then reads messages,
 * blocks and data. The static generation lock is read through CP.isGenerating, because a second
 * run, a cancel and player claims all depend on it. Import, load, unload, delete, warp, reload and
 * tab completion are checked against worlds that each test makes or registers itself.
 */
package me.tortetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.GameRule;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.junit.jupiter.api.Test;

class AdminCommandsTest extends PluginTest {

    @Test
    void generateBuildsTheWorldItsBorderItsBarAndItsPlots() {
        // World size 200 with plot 96 and road 4 gives cells of 100 blocks, so the square holds
        // two cells per side and four plots; the 200 is also the border's full width.
        run(admin, "cp generate plots 200 96 4");
        tick(20);
        World world = server.getWorld("plots");
        assertEquals(200, world.getWorldBorder().getSize());
        assertEquals(Boolean.FALSE, world.getGameRuleValue(GameRule.DO_MOB_SPAWNING));
        // Twenty ticks in, the run is still in its chunk phase, which the admin sees as a boss
        // bar.
        assertTrue(server.getBossBars(admin).get(0).getTitle().contains("Pregenerating Chunks"));

        tickUntil(() -> told(admin, "Plots have been completed!"));
        // Chunk (-11, 11) starts at block x -176, beyond the border's half-width of 100, so
        // pregeneration is expected to reach past the border.
        assertTrue(world.isChunkLoaded(-11, 11));
        // When the run finishes, the bar is removed and the lock is free again.
        assertTrue(server.getBossBars(admin).isEmpty());
        assertFalse(CP.isGenerating());
        assertEquals(-61, data().getInt("Creative-Worlds.plots.Surface-Y"));
        // At surface y -61 in the cell starting at 0, x 2 lies in the 4-block road and is path; x
        // 4 is the plot's border column, stone down to -64 with a stone slab on top; x 50 is grass
        // inside the plot.
        assertEquals(Material.DIRT_PATH, world.getBlockAt(2, -61, 50).getType());
        assertEquals(Material.STONE, world.getBlockAt(4, -61, 50).getType());
        assertEquals(Material.STONE, world.getBlockAt(4, -64, 50).getType());
        assertEquals(Material.STONE_SLAB, world.getBlockAt(4, -60, 50).getType());
        assertEquals(Material.GRASS_BLOCK, world.getBlockAt(50, -61, 50).getType());
        // The plots follow a spiral out from the centre: east, south-east, south.
        int[][] corners = {{5, 5}, {105, 5}, {105, 105}, {5, 105}};
        for (int id = 1; id <= 4; id++) {
            // Each corner is cell start plus road plus one, so 0 + 4 + 1 = 5, and maxX is minX +
            // 94, the plot size less two, so plot 1 spans x 5 to 99.
            assertEquals(corners[id - 1][0], data().getInt(plot(id, "minX")));
            assertEquals(corners[id - 1][1], data().getInt(plot(id, "minZ")));
            assertEquals(corners[id - 1][0] + 94, data().getInt(plot(id, "maxX")));
            assertEquals("available", data().getString(plot(id, "status")));
        }
        // A fifth plot would need a third cell per side, which 200 blocks cannot hold.
        assertFalse(data().contains(plot(5, "minX")));
    }

    @Test
    void generateAnswersArgumentErrors() {
        // The checks come in this order: argument count, numbers, plot size even and within 16 to
        // 1000, road within 2 to 16, then world size against plot plus road; 99 fails against 96 +
        // 4 = 100.
        String[][] cases = {
            {"cp generate plots 200 96", "Example: /cp generate creative 200 16 4"},
            {"cp generate plots 200 big 4", "World size, plot size, and road size must be numbers."},
            {"cp generate plots 200 15 4", "Invalid plot size. Plot size must be an even number between 16 and 1000."},
            {"cp generate plots 2000 1002 4", "Invalid plot size. Plot size must be an even number between 16 and 1000."},
            {"cp generate plots 200 16 1", "Invalid road size. Must be between 2 and 16 blocks."},
            {"cp generate plots 200 16 17", "Invalid road size. Must be between 2 and 16 blocks."},
            {"cp generate plots 99 96 4", "World size is too small for the given plot size + road size."},
        };
        for (String[] c : cases) {
            run(admin, c[0]);
            assertEquals(c[1], last(admin), c[0]);
        }
        // None of the refused commands takes the lock.
        assertFalse(CP.isGenerating());
        // A world size equal to plot plus road, 100, is accepted, and the run takes the lock at
        // once.
        run(admin, "cp generate plots 100 96 4");
        assertTrue(CP.isGenerating());
    }

    @Test
    void generatingOverAnExistingWorldLeavesItUnregistered() {
        // The name is that of the server's existing main world.
        run(admin, "cp generate world 200 16 4");
        tick(2);
        assertEquals("World 'world' already exists!", last(admin));
        // The refused run registers nothing and frees the lock, so the world is no plot world and
        // building there is not cancelled.
        assertFalse(data().contains("Creative-Worlds.world"));
        assertFalse(CP.isGenerating());

        Player bob = server.join("Bob");
        assertFalse(cancelled(new BlockPlaceEvent(server.getWorld("world").getBlockAt(3, -60, 3), bob)));
    }

    @Test
    void generateRefusesARegisteredNameAndASecondRun() {
        generatePlots();
        // A name already under Creative-Worlds is refused.
        run(admin, "cp generate plots 200 96 4");
        assertEquals("World 'plots' already exists in data.yml!", last(admin));
        run(admin, "cp generate other 200 96 4");
        // Three hundred ticks on, the run for other is still going, so a third command gets the
        // lock message.
        tick(300);
        run(admin, "cp generate third 200 96 4");
        assertEquals("A world generation is currently in progress. Please wait or use /cp cancel.", last(admin));
    }

    @Test
    void cancelStopsPregeneration() {
        // With no run active, cancel only answers.
        run(admin, "cp cancel");
        assertEquals("There is no active generation to cancel.", last(admin));
        run(admin, "cp generate plots 200 96 4");
        tick(40);
        // Cancelled in the chunk phase, the run drops its bar and never reaches the plot phase, so
        // no plot data appears even a thousand ticks later.
        run(admin, "cp cancel");
        assertEquals("World generation has been canceled.", last(admin));
        assertTrue(server.getBossBars(admin).isEmpty());
        tick(1000);
        assertFalse(told(admin, "Starting plot generation..."));
        assertFalse(data().contains("Plots.plots"));

        // A cancel before the chunk phase has started stops it too.
        run(admin, "cp generate delta 200 96 4");
        // Six ticks after the command the chunk phase has not begun; cancelling then stops the run
        // before it starts, leaving no messages, bar or plots.
        tick(6);
        run(admin, "cp cancel");
        admin.getMessages().clear();
        tick(1000);
        assertTrue(admin.getMessages().isEmpty());
        assertTrue(server.getBossBars(admin).isEmpty());
        assertFalse(data().contains("Plots.delta"));
        // A later run completes with four plots, showing that the cancel cleared the lock and the
        // progress state.
        run(admin, "cp generate gamma 200 96 4");
        tickUntil(() -> data().contains("Plots.gamma"));
        assertEquals(4, data().getConfigurationSection("Plots.gamma").getKeys(false).size());
    }

    @Test
    void cancelStopsThePlotPhaseWhichHoldsTheLockUntilThen() {
        World plots = generatePlots();
        Player bob = server.join("Bob");
        // Bob stands in plot 1 of the finished world, not in the one being built.
        moveTo(bob, plots, 50, 50);
        admin.getMessages().clear();
        run(admin, "cp generate other 200 96 4");
        tickUntil(() -> told(admin, "Starting plot generation..."));
        tick(1);
        assertTrue(server.getBossBars(admin).get(0).getTitle().contains("Generating Plots"));
        // While another world's plots are laid out, a claim in a finished plot world is refused.
        run(bob, "plot claim");
        assertTrue(told(bob, "Please wait until the plots are finished generating!"));
        assertFalse(data().contains(plot(1, "owner")));
        run(admin, "cp generate third 200 96 4");
        assertEquals("A world generation is currently in progress. Please wait or use /cp cancel.", last(admin));

        // Cancelling in the plot phase frees the lock; no plot entries are written and the
        // completion message never comes.
        run(admin, "cp cancel");
        assertEquals("World generation has been canceled.", last(admin));
        assertTrue(server.getBossBars(admin).isEmpty());
        tick(200);
        assertFalse(data().contains("Plots.other"));
        assertFalse(told(admin, "Visit the world with /cp warp other"));
        // The world is no longer marked in progress, and the first plot's queued edits were
        // skipped: its road is still grass.
        assertFalse(data().getBoolean("Creative-Worlds.other.inProgress"));
        // Block (0, -61, 0) is in the first cell's road, which would have become path had its
        // edits run.
        assertEquals(Material.GRASS_BLOCK, server.getWorld("other").getBlockAt(0, -61, 0).getType());
        // With the lock freed, a new run starts.
        run(admin, "cp generate third 200 96 4");
        assertEquals("Generating world third... This may cause a quick lag spike!", last(admin));
    }

    @Test
    void importRegistersAnExistingWorldFolderAndItsPlotGrid() throws Exception {
        // An empty level.dat is enough for the folder to count as a world that can be imported.
        File arena = new File(folder, "arena");
        arena.mkdirs();
        Files.writeString(new File(arena, "level.dat").toPath(), "");
        // Cells of 32 + 8 = 40 blocks fit ten per side in 400, giving 100 plots.
        run(admin, "cp import arena 400 32 8");
        tick(2);
        assertEquals("Generated plot data: 100 plots.", last(admin));
        assertNotNull(server.getWorld("arena"));
        assertTrue(data().getBoolean("Creative-Worlds.arena.loaded"));
        // Row by row from the north-west corner at -200: x first, then z.
        assertEquals(-191, data().getInt("Plots.arena.1.minX"));
        // maxX is minX + 30, the plot size less two; the next plot starts 40 further east at -151,
        // and plot 11 starts the second row 40 further south.
        assertEquals(-161, data().getInt("Plots.arena.1.maxX"));
        assertEquals(-151, data().getInt("Plots.arena.2.minX"));
        assertEquals(-191, data().getInt("Plots.arena.11.minX"));
        assertEquals(-151, data().getInt("Plots.arena.11.minZ"));
        // Each plot gets an empty trusted list.
        assertEquals(List.of(), data().getStringList("Plots.arena.100.trusted"));
    }

    @Test
    void importAnswersArgumentErrors() {
        // arena exists as a loaded world, so the folder check passes and the later cases reach the
        // number checks.
        server.createWorld(new WorldCreator("arena"));
        String[][] cases = {
            {"cp import arena 400 32", "Example: /cp import worldname 400 32 8"},
            {"cp import nowhere 400 32 8", "Make sure the world folder exists in your server directory."},
            {"cp import arena 400 x 8", "World size, plot size, and spacing must be numbers."},
            {"cp import arena 400 33 8", "Invalid plot size. Plot size must be an even number between 16 and 1000."},
            {"cp import arena 400 32 17", "Invalid spacing. Must be between 2 and 16 blocks."},
            {"cp import arena 39 32 8", "World size is too small for the given plot size + spacing."},
        };
        for (String[] c : cases) {
            run(admin, c[0]);
            assertEquals(c[1], last(admin), c[0]);
        }
        // 40 equals 32 + 8, the smallest accepted size, and yields a single plot.
        run(admin, "cp import arena 40 32 8");
        tick(2);
        assertEquals("Generated plot data: 1 plots.", last(admin));
        run(admin, "cp import arena 40 32 8");
        assertEquals("World 'arena' is already registered in data.yml.", last(admin));
    }

    @Test
    void unloadLoadAndDeleteARegisteredWorld() {
        World arena = server.createWorld(new WorldCreator("arena"));
        run(admin, "cp import arena 400 32 8");
        tick(2);
        Player bob = server.join("Bob");
        moveTo(bob, arena, 0, 0);
        // A block placed before unloading shows later whether the world was saved and read back.
        arena.getBlockAt(1, -60, 1).setType(Material.OAK_PLANKS);

        // Delete is refused while the world is loaded.
        run(admin, "cp delete arena");
        assertEquals("Unload the world first using /cp unload before deleting it.", last(admin));
        run(admin, "cp unload arena");
        // Players inside are moved to the main world, and the loaded flag is cleared.
        tick(25);
        assertEquals("World 'arena' has been unloaded.", last(admin));
        assertEquals("You have been moved to world because arena is unloading.", last(bob));
        assertEquals("world", bob.getWorld().getName());
        assertNull(server.getWorld("arena"));
        assertFalse(data().getBoolean("Creative-Worlds.arena.loaded"));

        run(admin, "cp load arena");
        tick(2);
        assertEquals("World 'arena' has been loaded successfully!", last(admin));
        assertTrue(data().getBoolean("Creative-Worlds.arena.loaded"));
        // The plank is still there after loading, so unloading kept the world's files.
        assertEquals(Material.OAK_PLANKS, server.getWorld("arena").getBlockAt(1, -60, 1).getType());
        run(admin, "cp load arena");
        assertEquals("World 'arena' is already loaded.", last(admin));

        run(admin, "cp unload arena");
        tick(25);
        // Delete removes the folder and both the Creative-Worlds and Plots entries, after which
        // load no longer knows the name.
        run(admin, "cp delete arena");
        tick(5);
        assertEquals("World 'arena' has been successfully deleted.", last(admin));
        assertFalse(new File(folder, "arena").exists());
        assertFalse(data().contains("Creative-Worlds.arena"));
        assertFalse(data().contains("Plots.arena"));
        run(admin, "cp load arena");
        assertEquals("World 'arena' is not registered in data.yml.", last(admin));
    }

    @Test
    void theMainWorldIsNeverUnloaded() {
        // The main world refuses to unload even when registered as a plot world.
        run(admin, "cp import world 400 32 8");
        tick(2);
        run(admin, "cp unload world");
        tick(2);
        assertEquals("You cannot unload the main/fallback world.", last(admin));
        assertNotNull(server.getWorld("world"));
    }

    @Test
    void warpTeleportsToALoadedWorldsSpawn() {
        // Warp needs the world loaded and does not create it.
        run(admin, "cp warp plots");
        assertEquals("World 'plots' is not loaded! Use /cp load <world> first.", last(admin));
        generatePlots();
        run(admin, "cp warp plots");
        tick(1);
        assertEquals("Warped to world 'plots'!", last(admin));
        assertEquals("plots", admin.getWorld().getName());
        // Landing Y -59 is two blocks above the surface at -61.
        assertEquals(-59, admin.getLocation().getBlockY());
    }

    @Test
    void reloadReadsConfigAndDataAgainFromTheConsole() throws Exception {
        File dataFolder = new File(folder, "plugins/CreativePlots");
        // The written config sets only one key.
        Files.writeString(new File(dataFolder, "config.yml").toPath(), "Plot-Settings:\n  Max-Plots-Per-Player: 3\n");
        Files.writeString(new File(dataFolder, "data.yml").toPath(), "Creative-Worlds:\n  old: {}\n");
        run(server.getConsoleSender(), "cp reload");
        List<String> console = server.getConsoleSender().getMessages();
        assertTrue(console.get(console.size() - 1).contains("configuration and data have been reloaded!"));
        assertEquals(3, plugin.getConfig().getInt("Plot-Settings.Max-Plots-Per-Player"));
        // Prevent-Build is not in the file yet reads true, so keys missing from config.yml still
        // take their defaults.
        assertTrue(plugin.getConfig().getBoolean("Protection-Settings.Not-Your-Plot.Prevent-Build"));
        // The rewritten data.yml is read back, which makes old a plot world.
        assertTrue(plugin.isPlotWorld("old"));
    }

    @Test
    void tabCompletionOffersSubcommandsWorldsByStateAndSizes() throws Exception {
        server.createWorld(new WorldCreator("arena"));
        server.createWorld(new WorldCreator("hub"));
        // A bare folder with no level.dat.
        new File(folder, "empty").mkdirs();
        run(admin, "cp import hub 400 32 8");
        tick(2);
        run(admin, "cp import arena 400 32 8");
        tick(2);
        // hub stays loaded and arena is unloaded, so the lists below split by state.
        run(admin, "cp unload arena");
        tick(25);

        assertEquals(List.of("generate", "import", "delete", "load", "unload", "warp", "reload", "cancel"), server.tabComplete(admin, "cp "));
        // Matching ignores case.
        assertEquals(List.of("unload"), server.tabComplete(admin, "cp UN"));
        // load and delete offer the registered unloaded world, warp the loaded one, and import
        // only world, leaving out the registered ones and the bare folder.
        assertEquals(List.of("arena"), server.tabComplete(admin, "cp load "));
        assertEquals(List.of("arena"), server.tabComplete(admin, "cp delete "));
        assertEquals(List.of("hub"), server.tabComplete(admin, "cp warp "));
        assertEquals(List.of("world"), server.tabComplete(admin, "cp import "));
        // Size arguments get fixed suggestions filtered by what is typed, so '1' keeps 16 and 128.
        assertEquals(List.of("400", "1000", "world_size"), server.tabComplete(admin, "cp generate x "));
        assertEquals(List.of("16", "128"), server.tabComplete(admin, "cp import x 400 1"));
        assertEquals(List.of("8"), server.tabComplete(admin, "cp generate x 400 16 8"));
        // Past the last argument nothing is offered.
        assertEquals(List.of(), server.tabComplete(admin, "cp warp hub x"));

        Player bob = server.join("Bob");
        // For Bob the first argument completes to player names rather than subcommands.
        assertEquals(List.of("Bob"), server.tabComplete(bob, "cp B"));
    }
}
