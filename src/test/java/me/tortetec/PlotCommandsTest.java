/*
 * Exercises the /plot player commands on a four-plot world of 96-block plots, with the players set
 * up before each test. Each case claims, abandons, trusts or travels, advances the clock where a
 * command acts over ticks, and then checks messages, block changes and the owner, status and
 * trusted entries under Plots in data.yml. The claim helper moves a player to a spot, runs /plot
 * claim and waits a tick, so the spot also decides which plot is claimed.
 */
package me.tortetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PlotCommandsTest extends PluginTest {

    @BeforeEach
    void plotWorld() {
        plotWorldAndPlayers();
    }

    String uuid(Player player) {
        return player.getUniqueId().toString();
    }

    void claim(Player player, int x, int z) {
        moveTo(player, plots, x, z);
        run(player, "plot claim");
        tick(1);
    }

    @Test
    void claimTakesThePlotYouStandInAndColoursItsBorder() {
        claim(alice, 50, 50);
        assertEquals("You have successfully claimed this plot!", last(alice));
        assertEquals(uuid(alice), data().getString(plot(1, "owner")));
        assertEquals("claimed", data().getString(plot(1, "status")));
        // Claiming turns plot 1's border slabs, at x 4 and at x 99 alike, to brick; plot 2's
        // border at x 104 keeps stone.
        assertEquals(Material.BRICK_SLAB, plots.getBlockAt(4, -60, 50).getType());
        assertEquals(Material.BRICK_SLAB, plots.getBlockAt(99, -60, 99).getType());
        assertEquals(Material.STONE_SLAB, plots.getBlockAt(104, -60, 50).getType());

        claim(bob, 60, 60);
        // A claim on an owned plot leaves its owner unchanged.
        assertEquals(uuid(alice), data().getString(plot(1, "owner")));
        moveTo(bob, plots, 101, 50);
        // x 101 lies in the road between plots 1 and 2.
        run(bob, "plot claim");
        assertEquals("You are not standing in a plot!", last(bob));
        // /plot counts the far border row, x 99, as part of the plot.
        moveTo(bob, plots, 99, 50);
        run(bob, "plot info");
        assertTrue(told(bob, "Plot #1"));
    }

    @Test
    void claimLimitsComeFromConfigPermissionsAndOpAndCountPerWorld() {
        data().set("Plots.other.1.owner", uuid(alice));
        // Alice already owns a plot in another world yet can claim here, so the limit counts only
        // this world; her refused second claim here shows it is one.
        claim(alice, 50, 50);
        assertEquals("You have successfully claimed this plot!", last(alice));
        claim(alice, 150, 50);
        assertEquals("You have reached the max amount of plots!", last(alice));

        // The lowest plot.claim.N wins.
        bob.setPermission("plot.claim.2", true);
        // Holding both claim.2 and claim.3, Bob gets plots 2 and 3 and is refused plot 4, so his
        // limit is 2.
        bob.setPermission("plot.claim.3", true);
        claim(bob, 150, 50);
        claim(bob, 150, 150);
        claim(bob, 50, 150);
        assertEquals("You have reached the max amount of plots!", last(bob));
        assertEquals(uuid(bob), data().getString(plot(3, "owner")));

        // The admin claims plot 4 and then plot 3 without hitting a limit.
        claim(admin, 50, 150);
        data().set(plot(3, "owner"), null);
        data().set(plot(3, "status"), "available");
        claim(admin, 150, 150);
        assertEquals(uuid(admin), data().getString(plot(3, "owner")));
        assertEquals(uuid(admin), data().getString(plot(4, "owner")));
    }

    @Test
    void adminAndResettingPlotsCannotBeClaimed() {
        // The owner value Empty marks an admin plot.
        data().set(plot(1, "owner"), "Empty");
        claim(alice, 50, 50);
        assertEquals("This is an admin plot and cannot be claimed.", last(alice));
        // A resetting status blocks the claim and no owner is written.
        data().set(plot(2, "status"), "resetting");
        claim(alice, 150, 50);
        assertEquals("This plot is currently resetting and cannot be claimed yet.", last(alice));
        assertFalse(data().contains(plot(2, "owner")));
    }

    @Test
    void autoClaimsTheLowestFreePlotAndGoesThere() {
        run(bob, "plot auto");
        tick(1);
        assertEquals("plots", bob.getWorld().getName());
        // Bob lands one block in from plot 1's corner, at x 6, on y -60.
        assertEquals(6, bob.getLocation().getBlockX());
        assertEquals(-60, bob.getLocation().getBlockY());
        assertEquals("Auto-claimed Plot #1 at (5, -60, 5)", last(bob));
        // Plot 2 is resetting and is skipped, so Alice's next free plot is 3.
        data().set(plot(2, "status"), "resetting");
        run(alice, "plot auto");
        tick(1);
        assertEquals(uuid(alice), data().getString(plot(3, "owner")));
        run(alice, "plot auto");
        assertEquals("You have reached the max amount of plots!", last(alice));

        // With plot 1 Bob's, 2 resetting, 3 Alice's and 4 an admin plot, none is left.
        data().set(plot(4, "owner"), "Empty");
        run(admin, "plot auto");
        tick(1);
        assertEquals("No available plots found in this world.", last(admin));
    }

    @Test
    void autoNeedsAPlotWorld() throws Exception {
        // An empty data.yml, read in by the reload, leaves no plot world.
        Files.writeString(new File(folder, "plugins/CreativePlots/data.yml").toPath(), "{}\n");
        run(admin, "cp reload");
        run(bob, "plot auto");
        assertEquals("No plot worlds are configured.", last(bob));
    }

    @Test
    void abandonResetsThePlotLayerByLayerAndFreesIt() {
        claim(alice, 50, 50);
        // Blocks at the top, at the standing layer and in the ground show later how far the reset
        // has got.
        plots.getBlockAt(50, 319, 50).setType(Material.STONE);
        plots.getBlockAt(50, -60, 50).setType(Material.OAK_PLANKS);
        plots.getBlockAt(50, -61, 50).setType(Material.OAK_PLANKS);
        plots.getBlockAt(50, -64, 50).setType(Material.OAK_PLANKS);
        moveTo(bob, plots, 50, 50);
        // Only the owner can abandon.
        run(bob, "plot abandon");
        assertEquals("You do not own this plot.", last(bob));

        run(alice, "plot trust Bob");
        run(alice, "plot abandon");
        assertTrue(told(alice, "You have abandoned this plot!"));
        assertFalse(data().contains(plot(1, "owner")));
        // Abandoning drops owner and trusted at once and marks the plot resetting until the
        // rebuild ends.
        assertFalse(data().contains(plot(1, "trusted")));
        assertEquals("resetting", data().getString(plot(1, "status")));
        run(bob, "plot claim");
        assertEquals("This plot is currently resetting and cannot be claimed yet.", last(bob));
        // Ten ticks on, the border and the top are back, but y -60 still holds the plank, so the
        // reset clears from the top and has not yet reached the lower layers.
        tick(10);
        assertEquals(Material.STONE_SLAB, plots.getBlockAt(4, -60, 50).getType());
        assertEquals(Material.AIR, plots.getBlockAt(50, 319, 50).getType());
        assertEquals(Material.OAK_PLANKS, plots.getBlockAt(50, -60, 50).getType());

        tickUntil(() -> "available".equals(data().getString(plot(1, "status"))));
        tick(1);
        assertEquals("Plot has been fully reset and is now available!", last(alice));
        // Once available, the ground is rebuilt: air above, grass at -61, dirt below, bedrock at
        // -64, and the border column at x 99 is stone again.
        assertEquals(Material.AIR, plots.getBlockAt(50, -60, 50).getType());
        assertEquals(Material.GRASS_BLOCK, plots.getBlockAt(50, -61, 50).getType());
        assertEquals(Material.DIRT, plots.getBlockAt(50, -63, 50).getType());
        assertEquals(Material.BEDROCK, plots.getBlockAt(50, -64, 50).getType());
        assertEquals(Material.STONE, plots.getBlockAt(99, -61, 50).getType());
        // The freed plot has no owner, so a second abandon is refused.
        run(alice, "plot abandon");
        assertEquals("This plot is not claimed.", last(alice));
    }

    @Test
    void infoShowsStatusOwnerAndToTheOwnerTheTrustedPlayers() {
        claim(alice, 50, 50);
        run(alice, "plot trust Bob");
        run(alice, "plot info");
        // The last four messages are the info lines, compared with their colours stripped.
        List<String> lines = alice.getMessages().subList(alice.getMessages().size() - 4, alice.getMessages().size());
        assertEquals(List.of("Plot #1", "Status: claimed", "Owner: Alice", "Trusted Players: Bob"),
                lines.stream().map(org.bukkit.ChatColor::stripColor).toList());
        moveTo(bob, plots, 50, 50);
        run(bob, "plot info");
        // Bob is not the owner and sees no trusted line; his last line is the owner.
        assertEquals("Owner: Alice", last(bob));
    }

    @Test
    void trustAndUntrustShareAPlot() {
        claim(alice, 50, 50);
        run(alice, "plot trust");
        assertEquals("Usage: /plot trust <player>", last(alice));
        run(alice, "plot trust Bob");
        tick(1);
        assertEquals("You have trusted Bob to this plot!", last(alice));
        assertEquals("You have been trusted on Alice's plot!", last(bob));
        // Trusted players are stored by UUID.
        assertEquals(List.of(uuid(bob)), data().getStringList(plot(1, "trusted")));
        run(alice, "plot trust Bob");
        assertEquals("Bob is already trusted on this plot.", last(alice));
        moveTo(bob, plots, 50, 50);
        run(bob, "plot trust Carol");
        assertEquals("You do not own this plot.", last(bob));

        // Untrust matches the name without regard to case and echoes it as typed.
        run(alice, "plot untrust bob");
        assertEquals("You have removed bob from this plot!", last(alice));
        assertEquals(List.of(), data().getStringList(plot(1, "trusted")));
        run(alice, "plot untrust Bob");
        assertEquals("Bob is not trusted on this plot.", last(alice));
        // x 150 is in plot 2, which nobody owns.
        moveTo(alice, plots, 150, 50);
        run(alice, "plot trust Bob");
        assertEquals("This plot is not claimed.", last(alice));
    }

    @Test
    void listHomeTeleportAndVisit() {
        alice.setPermission("plot.claim.2", true);
        // Alice claims plot 3 before plot 2.
        claim(alice, 150, 150);
        claim(alice, 150, 50);
        run(alice, "plot list");
        // List shows each plot's minX and minZ.
        assertTrue(told(alice, "Plot #3 - (105, 105)"));
        assertTrue(told(alice, "Plot #2 - (105, 5)"));
        run(bob, "plot list");
        // Bob is in the main world, so list refuses.
        assertEquals("You must be in a plot world to claim a plot!", last(bob));

        moveTo(alice, server.getWorld("world"), 0, 0);
        run(alice, "plot home");
        tick(1);
        // Home picks plot 2 even though plot 3 was claimed first, and lands at minX + 1, x 106.
        assertEquals("Teleported to your first plot (#2).", last(alice));
        assertEquals(106, alice.getLocation().getBlockX());
        run(bob, "plot home");
        assertEquals("You do not own any plots.", last(bob));

        moveTo(bob, plots, 0, 0);
        run(bob, "plot teleport 4");
        tick(1);
        // Teleport takes a plot number and lands one block in from the corner: z 106 for plot 4 at
        // minZ 105.
        assertEquals("Teleported to Plot #4 at (5, -60, 105)", last(bob));
        assertEquals(106, bob.getLocation().getBlockZ());
        run(bob, "plot teleport 9");
        assertEquals("Plot #9 does not exist.", last(bob));
        run(bob, "plot teleport");
        assertEquals("Usage: /plot teleport <number>", last(bob));

        run(bob, "plot visit Alice 2");
        tick(1);
        // The landing at x 106, z 6 is plot 2's corner plus one; the number is checked against how
        // many plots Alice owns in this world.
        assertEquals("Teleported to Alice's Plot #2 (2)", last(bob));
        assertEquals(106, bob.getLocation().getBlockX());
        assertEquals(6, bob.getLocation().getBlockZ());
        run(bob, "plot visit Alice 3");
        assertEquals("Invalid plot number. They own 2 plots.", last(bob));
        run(bob, "plot visit Alice two");
        assertEquals("Invalid plot number.", last(bob));
        run(bob, "plot visit Carol 1");
        assertEquals("That player does not own any plots in this world.", last(bob));
        run(bob, "plot visit Alice");
        assertEquals("Usage: /plot visit <player> <number>", last(bob));
    }

    @Test
    void plotReloadIsForAdminsAndReadsTheConfigAgain() throws Exception {
        // Bob is moved into the plot world before he tries.
        moveTo(bob, plots, 0, 0);
        run(bob, "plot reload");
        assertEquals("You do not have permission to use this command.", last(bob));
        // The new limit of 2 applies only after the admin's reload, and Bob then claims both plot
        // 1 and plot 2.
        Files.writeString(new File(folder, "plugins/CreativePlots/config.yml").toPath(), "Plot-Settings:\n  Max-Plots-Per-Player: 2\n");
        moveTo(admin, plots, 0, 0);
        run(admin, "plot reload");
        assertEquals("CreativePlots config.yml reloaded.", last(admin));
        claim(bob, 50, 50);
        claim(bob, 150, 50);
        assertEquals(uuid(bob), data().getString(plot(2, "owner")));
    }
}
