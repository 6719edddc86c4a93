/*
 * Checks the PlotAPI that other plug-ins call, against a generated plot world and against plot
 * entries written straight into data.yml. Lookups read the Plots section, so a test can set
 * owners, flags or bounds there and query them at once.
 */
package me.tortetec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.tortetec.utils.PlotAPI;
import me.tortetec.utils.WorldManager;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class PlotApiTest extends PluginTest {

    @Test
    void anotherPluginReadsThePlotsThroughTheApi() {
        plotWorldAndPlayers();
        moveTo(alice, plots, 50, 50);
        run(alice, "plot claim");
        run(alice, "plot trust Bob");
        data().set(plot(1, "Flags.PvP"), true);
        PlotAPI api = plugin.getPlotAPI();

        assertTrue(api.isPlotWorld(new Location(plots, 0, 0, 0)));
        assertFalse(api.isPlotWorld("world"));
        // Plot 1 stores minX 5 and maxX 99, yet x 98 finds it and x 99 returns null, so the API
        // counts min as inside and max as outside; x 4 is the border column.
        assertEquals("1", api.getPlotAt(new Location(plots, 5, -60, 98)));
        assertNull(api.getPlotAt("plots", 99, 50));
        assertNull(api.getPlotAt("plots", 4, 50));
        assertTrue(api.isPlotClaimed("plots", "1"));
        assertFalse(api.isPlotClaimed("plots", "2"));
        assertEquals("Alice", api.getPlotOwnerName("plots", "1"));
        assertTrue(api.isOwner(alice, "plots", "1"));
        assertTrue(api.isTrusted(bob, "plots", "1"));
        assertTrue(api.canBuild(bob, new Location(plots, 50, -60, 50)));
        // x 150 is in unclaimed plot 2 and x 2 is road, so only the admin may build at either.
        assertFalse(api.canBuild(bob, "plots", 150, 50));
        assertFalse(api.canBuild(alice, "plots", 2, 2));
        assertTrue(api.canBuild(admin, "plots", 2, 2));
        assertTrue(api.hasFlag("plots", "1", "PvP"));
        assertFalse(api.hasFlag("plots", "1", "NoPhysics"));
        // Bounds come back as minX, minZ, maxX, maxZ.
        assertArrayEquals(new int[] {105, 5, 199, 99}, api.getPlotBounds("plots", "2"));
        assertNull(api.getPlotBounds("plots", "9"));
    }

    @Test
    void overlappingPlotsGoToTheFirstOne() {
        data().set("Plots.w.7.minX", 0);
        data().set("Plots.w.7.maxX", 10);
        data().set("Plots.w.7.minZ", 0);
        data().set("Plots.w.7.maxZ", 10);
        data().set("Plots.w.3.minX", 5);
        data().set("Plots.w.3.maxX", 20);
        data().set("Plots.w.3.minZ", 0);
        data().set("Plots.w.3.maxZ", 10);
        // Both plots cover x 5 to 9 and the answer is 7, the entry written first rather than the
        // lower number; at x 10 plot 7's max is excluded so plot 3 answers, and x 20 is outside
        // both.
        assertEquals("7", plugin.getPlotAPI().getPlotAt("w", 5, 5));
        assertEquals("3", plugin.getPlotAPI().getPlotAt("w", 10, 5));
        assertNull(plugin.getPlotAPI().getPlotAt("w", 20, 5));
    }

    @Test
    void aGeneratedWorldGrowsAndItsPlotNumberingGoesOn() {
        plotWorldAndPlayers();
        data().set("Creative-Worlds.plots.World-Size", 400);
        // The stored size is raised to 400 so that the grid can grow to four cells per side.
        WorldManager.pregenerateAdditionalChunks(plots, 300, 500, admin, 1, 1, 96, 4, 5);
        tickUntil(() -> told(admin, "Expansion pregeneration complete!"));
        assertTrue(plots.isChunkLoaded(17, -17));
        tickUntil(() -> data().contains(plot(16, "minX")));

        // The spiral goes on from where it stopped: plot 5 lies south-west of the centre.
        assertEquals(-95, data().getInt(plot(5, "minX")));
        // -95 is cell start -100 plus road 4 plus one; sixteen plots fill 400 blocks, so there is
        // no seventeenth, and plot 2 keeps its place.
        assertEquals(105, data().getInt(plot(5, "minZ")));
        assertEquals(105, data().getInt(plot(2, "minX")));
        assertFalse(data().contains(plot(17, "minX")));
        assertEquals("available", data().getString(plot(16, "status")));
    }
}
