/*
 * Drives the plug-in's protection listeners by firing server events straight at a generated plot
 * world. Each test asserts whether the event comes back cancelled and, often, what the last
 * message to the player was. The inherited setup starts a fresh server in a per-test folder, and
 * claimedPlots then builds the world and has Alice and Bob claim the plots they stand in. Each
 * helper builds one event and passes it through PluginTest.cancelled, which answers true when a
 * listener cancelled it. Several tests change the plug-in's config or the plot data file midway,
 * and the later assertions rely on the change being read on the next event, with no reload.
 */
package me.tortetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.session.ClipboardHolder;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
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
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Alice owns plot 1 (x and z 5 to 98) and Bob plot 2 (x 105 to 198, z 5 to 98); the roads and
 * borders belong to no plot.
 */
class ProtectionTest extends PluginTest {

    /**
     * JUnit runs the inherited startServer before this, so the server and admin already exist;
     * generatePlots ticks until admin is told the plots are done, for at most 5000 ticks.
     */
    @BeforeEach
    void claimedPlots() {
        plotWorldAndPlayers();
        // A claim takes the plot the player stands in: x and z 50 lie inside plot 1's 5 to 98, and
        // x 150 lies inside plot 2's 105 to 198.
        moveTo(alice, plots, 50, 50);
        run(alice, "plot claim");
        moveTo(bob, plots, 150, 50);
        run(bob, "plot claim");
    }

    Block block(int x, int y, int z) {
        return plots.getBlockAt(x, y, z);
    }

    boolean place(Player player, int x, int z, Material type) {
        // Blocks go at y -60, one above the y -61 blocks the break tests use; the type is set
        // before the event fires, and a cancelled place does not put the old type back.
        Block block = block(x, -60, z);
        block.setType(type);
        return cancelled(new BlockPlaceEvent(block, player));
    }

    boolean click(Player player, Action action, Material item, Block clicked, BlockFace face) {
        // A null item stands for an empty hand; air clicks also pass a null block and face.
        return cancelled(new PlayerInteractEvent(player, action, item == null ? null : new ItemStack(item), clicked, face, EquipmentSlot.HAND));
    }

    boolean use(Player player, Material item) {
        // With no clicked block, the tests show the check going by where the player stands.
        return click(player, Action.RIGHT_CLICK_AIR, item, null, null);
    }

    @Test
    void placingAndBreakingNeedsYourOwnOrATrustedPlot() {
        // Both bounds of a plot are inside it: the corner at x 5, z 98 is Alice's.
        assertFalse(place(alice, 5, 98, Material.OAK_PLANKS));
        assertTrue(place(bob, 50, 50, Material.OAK_PLANKS));
        assertEquals("You can't build here.", last(bob));
        // x 99 is the border between plot 1 and plot 2, which belongs to no plot.
        assertTrue(place(alice, 99, 50, Material.OAK_PLANKS));
        assertEquals("You can only build inside a plot.", last(alice));
        // A banned material is refused even on the player's own plot, while admin, an operator,
        // may put it on the road.
        assertTrue(place(alice, 50, 50, Material.BEDROCK));
        assertEquals("You cannot place BEDROCK here.", last(alice));
        assertFalse(place(admin, 2, 2, Material.BEDROCK));

        assertTrue(cancelled(new BlockBreakEvent(block(50, -61, 50), bob)));
        assertEquals("You can't break blocks here.", last(bob));
        assertTrue(cancelled(new BlockBreakEvent(block(2, -61, 2), bob)));
        assertEquals("You can only break blocks inside a plot.", last(bob));
        assertFalse(cancelled(new BlockBreakEvent(block(50, -61, 50), alice)));

        // Trust lets Bob both place and break on Alice's plot, and outside the plot world his
        // placing is not checked at all.
        run(alice, "plot trust Bob");
        assertFalse(place(bob, 50, 50, Material.OAK_PLANKS));
        assertFalse(cancelled(new BlockBreakEvent(block(50, -61, 50), bob)));
        moveTo(bob, server.getWorld("world"), 0, 0);
        assertFalse(cancelled(new BlockPlaceEvent(server.getWorld("world").getBlockAt(1, -60, 1), bob)));
    }

    @Test
    void clickingBlocksPlatesTripwireAndFarmland() {
        assertTrue(click(bob, Action.LEFT_CLICK_BLOCK, null, block(50, -61, 50), BlockFace.UP));
        assertEquals("You cannot interact with blocks here.", last(bob));
        assertFalse(click(alice, Action.RIGHT_CLICK_BLOCK, null, block(50, -61, 50), BlockFace.UP));
        // Placing against the border into your own plot is left to the place check.
        assertFalse(click(alice, Action.RIGHT_CLICK_BLOCK, Material.OAK_PLANKS, block(4, -60, 50), BlockFace.EAST));
        // Clicked on its west face, the border block at x 4 would put the planks at x 3, on the
        // road, so the click is refused.
        assertTrue(click(alice, Action.RIGHT_CLICK_BLOCK, Material.OAK_PLANKS, block(4, -60, 50), BlockFace.WEST));
        // A stick places nothing, and the same east-face click that passes with planks is then
        // refused.
        assertTrue(click(alice, Action.RIGHT_CLICK_BLOCK, Material.STICK, block(4, -60, 50), BlockFace.EAST));

        // The toggle is read on the very next event and stops Alice even on her own plot; the
        // block at y -64 is the bedrock the message names.
        plugin.getConfig().set("Creative-Settings.Prevent-Using.Bedrock", true);
        assertTrue(click(alice, Action.LEFT_CLICK_BLOCK, null, block(50, -64, 50), BlockFace.UP));
        assertEquals("Interacting with Bedrock is not allowed.", last(alice));

        // The plate and tripwire sit on the surface at y -60, while the farmland replaces the
        // surface block at y -61, which is the block a trample reports.
        block(50, -60, 50).setType(Material.STONE_PRESSURE_PLATE);
        block(51, -60, 50).setType(Material.TRIPWIRE);
        block(52, -61, 50).setType(Material.FARMLAND);
        assertTrue(click(bob, Action.PHYSICAL, null, block(50, -60, 50), null));
        assertTrue(told(bob, "You cannot trigger redstone here."));
        // Tripwire is refused like the plate, though no message is checked for it; the owner may
        // trigger and trample on her own plot.
        assertTrue(click(bob, Action.PHYSICAL, null, block(51, -60, 50), null));
        assertTrue(click(bob, Action.PHYSICAL, null, block(52, -61, 50), null));
        assertEquals("You cannot trample land here.", last(bob));
        assertFalse(click(alice, Action.PHYSICAL, null, block(50, -60, 50), null));
        assertFalse(click(alice, Action.PHYSICAL, null, block(52, -61, 50), null));
    }

    @Test
    void potionsSpawnEggsAndTheCreativeToggles() {
        // Potions and spawn eggs go by where Bob stands: refused on Alice's plot, allowed on his
        // own.
        moveTo(bob, plots, 50, 50);
        assertTrue(use(bob, Material.SPLASH_POTION));
        assertEquals("You cannot use potions here.", last(bob));
        assertTrue(use(bob, Material.PIG_SPAWN_EGG));
        assertEquals("You cannot use spawn eggs here.", last(bob));
        moveTo(bob, plots, 150, 50);
        assertFalse(use(bob, Material.SPLASH_POTION));
        assertFalse(use(bob, Material.PIG_SPAWN_EGG));

        // These toggles refuse the items on Bob's own plot too, with their own messages in place
        // of the plot ones.
        plugin.getConfig().set("Creative-Settings.Prevent-Using.Spawn-Egg", true);
        plugin.getConfig().set("Creative-Settings.Prevent-Using.Flint", true);
        plugin.getConfig().set("Creative-Settings.Prevent-Using.Minecart", true);
        assertTrue(use(bob, Material.PIG_SPAWN_EGG));
        assertEquals("Spawn eggs are disabled.", last(bob));
        assertTrue(use(bob, Material.FLINT_AND_STEEL));
        assertEquals("Flint and Steel is disabled.", last(bob));
        assertTrue(use(bob, Material.CHEST_MINECART));
        assertEquals("Minecarts are disabled.", last(bob));
        // An armor stand falls under none of the toggles set here, and admin, an operator, gets
        // past the flint toggle.
        assertFalse(use(bob, Material.ARMOR_STAND));
        assertFalse(use(admin, Material.FLINT_AND_STEEL));
    }

    @Test
    void pickingUpAndDroppingItems() {
        // A pickup goes by where the item lies, not by where Bob stands (still on his own plot):
        // it is refused on Alice's plot and allowed on the road.
        assertTrue(cancelled(new EntityPickupItemEvent(bob, new Item(new Location(plots, 50, -60, 50)))));
        assertEquals("You cannot pick up items here.", last(bob));
        assertFalse(cancelled(new EntityPickupItemEvent(bob, new Item(new Location(plots, 2, -60, 2)))));
        assertFalse(cancelled(new EntityPickupItemEvent(alice, new Item(new Location(plots, 50, -60, 50)))));

        // A drop goes by where Bob stands: allowed on his own plot and on the road, refused on
        // Alice's.
        assertFalse(cancelled(new PlayerDropItemEvent(bob)));
        moveTo(bob, plots, 50, 50);
        assertTrue(cancelled(new PlayerDropItemEvent(bob)));
        assertEquals("You cannot drop items here.", last(bob));
        moveTo(bob, plots, 2, 2);
        assertFalse(cancelled(new PlayerDropItemEvent(bob)));
    }

    @Test
    void enderPearlsAndChorusFruitOnlyLandOnYourPlots() {
        // Pearls and chorus fruit go by the destination, which must be a plot the player may use:
        // Alice's plot and the road are both refused, while x 120 on Bob's plot 2 is allowed.
        assertTrue(cancelled(new PlayerTeleportEvent(bob, new Location(plots, 50, -60, 50), TeleportCause.ENDER_PEARL)));
        assertEquals("You cannot teleport here using Ender Pearls or Chorus Fruit.", last(bob));
        assertTrue(cancelled(new PlayerTeleportEvent(bob, new Location(plots, 2, -60, 2), TeleportCause.CHORUS_FRUIT)));
        assertFalse(cancelled(new PlayerTeleportEvent(bob, new Location(plots, 120, -60, 50), TeleportCause.ENDER_PEARL)));
        // Teleports with other causes are not checked.
        assertFalse(cancelled(new PlayerTeleportEvent(bob, new Location(plots, 50, -60, 50), TeleportCause.PLUGIN)));
    }

    @Test
    void pistonsMoveBlocksOnlyInsideTheirOwnPlot() {
        // An east-facing piston at x 90 pushes the block at 91 to 92, all inside plot 1.
        assertFalse(cancelled(new BlockPistonExtendEvent(block(90, -60, 50), List.of(block(91, -60, 50)), BlockFace.EAST)));
        // From 97 the pushed block would reach 99, the border.
        assertTrue(cancelled(new BlockPistonExtendEvent(block(97, -60, 50), List.of(block(98, -60, 50)), BlockFace.EAST)));
        // With nothing to push, a piston at 98 still extends its head into 99, and that alone is
        // refused.
        assertTrue(cancelled(new BlockPistonExtendEvent(block(98, -60, 50), List.of(), BlockFace.EAST)));
        // A piston on the road is refused even though the block it pushes stays on the road.
        assertTrue(cancelled(new BlockPistonExtendEvent(block(1, -60, 50), List.of(block(2, -60, 50)), BlockFace.EAST)));
        // A retract names the way the blocks move: west, for these pistons facing east.
        assertFalse(cancelled(new BlockPistonRetractEvent(block(90, -60, 50), List.of(block(92, -60, 50)), BlockFace.WEST)));
        // Pulling the border block at 99 back to 98 is refused, while pulling 7 to 6 from a piston
        // at 5 stays inside the plot.
        assertTrue(cancelled(new BlockPistonRetractEvent(block(97, -60, 50), List.of(block(99, -60, 50)), BlockFace.WEST)));
        assertFalse(cancelled(new BlockPistonRetractEvent(block(5, -60, 50), List.of(block(7, -60, 50)), BlockFace.WEST)));
    }

    @Test
    void fluidsDoNotCrossAPlotEdge() {
        // Water is put on both sides of the x 98/99 edge, inside the plot, and on the road, so
        // each flow below starts from a fluid.
        for (int x : new int[] {2, 3, 50, 51, 98, 99}) {
            block(x, -60, 50).setType(Material.WATER);
        }
        // Flow across the edge is refused in both directions; flow within the plot or within the
        // road is not.
        assertTrue(cancelled(new BlockFromToEvent(block(98, -60, 50), block(99, -60, 50))));
        assertTrue(cancelled(new BlockFromToEvent(block(99, -60, 50), block(98, -60, 50))));
        assertFalse(cancelled(new BlockFromToEvent(block(50, -60, 50), block(51, -60, 50))));
        assertFalse(cancelled(new BlockFromToEvent(block(2, -60, 50), block(3, -60, 50))));
        assertFalse(cancelled(new BlockFromToEvent(block(97, -60, 50), block(99, -60, 50))));
    }

    /**
     * The x of the blocks an explosion there may break, out of one inside plot 1, one on its edge
     * and one on the road.
     */
    List<Integer> breaks(Entity entity, int x, int z) {
        // One block inside plot 1 at x 50, one on its edge at x 5 and one on the road at x 2, in a
        // mutable list, since the result is read from what the listeners leave in it.
        List<Block> blocks = new ArrayList<>(List.of(block(50, -61, 50), block(5, -61, 50), block(2, -61, 50)));
        // The cancel result is ignored; only the list counts.
        cancelled(new EntityExplodeEvent(entity, new Location(plots, x, -60, z), blocks));
        return blocks.stream().map(Block::getX).toList();
    }

    TNTPrimed primed(int x, int z, Entity source) {
        TNTPrimed tnt = new TNTPrimed(new Location(plots, x, -60, z), source);
        // The spawn itself is never refused, even on the road or in Bob's plot; only the explosion
        // is judged.
        assertFalse(cancelled(new EntitySpawnEvent(tnt)));
        return tnt;
    }

    @Test
    void explosionsBreakOnlyThePlotInteriorWhereTheirLighterMayBuild() {
        // Alice's TNT in her plot breaks x 50 only: the block on the plot edge at x 5 counts as
        // outside the interior.
        assertEquals(List.of(50), breaks(primed(50, 50, alice), 50, 50));
        assertEquals(List.of(), breaks(primed(50, 50, bob), 50, 50));
        // TNT with no lighter breaks nothing, and so does TNT primed on the road or in Bob's plot,
        // though each explosion is placed at 50,50.
        assertEquals(List.of(), breaks(primed(50, 50, null), 50, 50));
        assertEquals(List.of(), breaks(primed(2, 2, alice), 50, 50));
        assertEquals(List.of(), breaks(primed(150, 50, alice), 50, 50));
        // The check happens at the explosion: once Alice has gone to another world, TNT she lit in
        // her own plot breaks nothing.
        TNTPrimed litByAlice = primed(50, 50, alice);
        moveTo(alice, server.getWorld("world"), 0, 0);
        assertEquals(List.of(), breaks(litByAlice, 50, 50));

        // A creeper breaks nothing here; a plain entity breaks the plot interior, but nothing when
        // it is on the road.
        assertEquals(List.of(), breaks(new Creeper(new Location(plots, 50, -60, 50)), 50, 50));
        assertEquals(List.of(50), breaks(new Entity(new Location(plots, 50, -60, 50)), 50, 50));
        assertEquals(List.of(), breaks(new Entity(new Location(plots, 2, -60, 2)), 2, 2));
    }

    @Test
    void hittingPlayersFollowsThePvPFlagAndMobsNeedYourPlot() {
        moveTo(alice, plots, 50, 50);
        // Without the PvP flag, hitting a player inside plot 1 is refused, and an arrow is refused
        // too, with its shooter as the one checked.
        assertTrue(cancelled(new EntityDamageByEntityEvent(bob, alice)));
        assertEquals("PvP is disabled in this plot. Add PvP flag to enable it.", last(bob));
        assertTrue(cancelled(new EntityDamageByEntityEvent(new Projectile(bob.getLocation(), bob), alice)));
        // The flag is written straight into the data file and read on the next event.
        data().set(plot(1, "Flags.PvP"), true);
        assertFalse(cancelled(new EntityDamageByEntityEvent(bob, alice)));
        // On the road PvP is allowed whatever the flag says.
        moveTo(alice, plots, 2, 2);
        data().set(plot(1, "Flags.PvP"), false);
        assertFalse(cancelled(new EntityDamageByEntityEvent(bob, alice)));

        Entity mob = new Entity(new Location(plots, 50, -60, 50));
        // Mobs in a plot can be hurt only by those who may use it, and a projectile counts as its
        // shooter; mobs on the road are open to anyone, and plot.admin lets Bob past.
        assertTrue(cancelled(new EntityDamageByEntityEvent(new Projectile(bob.getLocation(), bob), mob)));
        assertEquals("You cannot interact with entities here.", last(bob));
        assertFalse(cancelled(new EntityDamageByEntityEvent(alice, mob)));
        assertFalse(cancelled(new EntityDamageByEntityEvent(bob, new Entity(new Location(plots, 2, -60, 2)))));
        bob.setPermission("plot.admin", true);
        assertFalse(cancelled(new EntityDamageByEntityEvent(bob, mob)));
    }

    @Test
    void bucketsNeedYourOwnPlot() {
        // Buckets need a plot the player may use: Bob is refused on Alice's plot and allowed on
        // his own.
        assertTrue(cancelled(new PlayerBucketEmptyEvent(bob, block(50, -60, 50), block(50, -61, 50))));
        assertEquals("You cannot use buckets here.", last(bob));
        assertTrue(cancelled(new PlayerBucketFillEvent(bob, block(50, -61, 50), block(50, -61, 50))));
        assertFalse(cancelled(new PlayerBucketEmptyEvent(bob, block(150, -60, 50), block(150, -61, 50))));
        assertFalse(cancelled(new PlayerBucketFillEvent(alice, block(50, -61, 50), block(50, -61, 50))));
        // Emptied against the west face of his plot's edge block, the fluid lands on the border.
        assertTrue(cancelled(new PlayerBucketEmptyEvent(bob, block(104, -60, 50), block(105, -60, 50))));
    }

    @Test
    void theNoPhysicsLockTimeAndLockWeatherFlags() {
        assertFalse(cancelled(new BlockPhysicsEvent(block(50, -60, 50))));
        assertFalse(cancelled(new TimeSkipEvent(plots)));
        assertFalse(cancelled(new WeatherChangeEvent(plots)));
        // Each flag is set on a different plot: NoPhysics on 1, LockTime on 2, LockWeather on 4.
        data().set(plot(1, "Flags.NoPhysics"), true);
        data().set(plot(2, "Flags.LockTime"), true);
        data().set(plot(4, "Flags.LockWeather"), true);
        // Physics is refused only in the flagged plot, while time and weather events cover the
        // whole world, so one flagged plot refuses them there but not in the default world.
        assertTrue(cancelled(new BlockPhysicsEvent(block(50, -60, 50))));
        assertFalse(cancelled(new BlockPhysicsEvent(block(150, -60, 50))));
        assertTrue(cancelled(new TimeSkipEvent(plots)));
        assertTrue(cancelled(new WeatherChangeEvent(plots)));
        assertFalse(cancelled(new TimeSkipEvent(server.getWorld("world"))));
    }

    boolean dispense(int x, BlockFace facing, Material item) {
        Block dispenser = block(x, -60, 50);
        // A null facing leaves the block as it was, with no direction, and the test expects such a
        // dispense to pass.
        if (facing != null) dispenser.setBlockData(new Directional(Material.DISPENSER, facing));
        return cancelled(new BlockDispenseEvent(dispenser, new ItemStack(item)));
    }

    @Test
    void dispensersDoNotFireEggsOrBucketsAcrossAPlotEdge() {
        // The block in front decides: from 97 facing east it is 98, still in plot 1; from 98
        // facing east it is the border at 99; and from 5 facing west it is the border at 4.
        assertFalse(dispense(97, BlockFace.EAST, Material.WATER_BUCKET));
        assertTrue(dispense(98, BlockFace.EAST, Material.LAVA_BUCKET));
        assertTrue(dispense(5, BlockFace.WEST, Material.PIG_SPAWN_EGG));
        assertFalse(dispense(6, null, Material.PIG_SPAWN_EGG));
        // Only eggs and buckets are checked: a stick may cross the edge, and a bucket is refused
        // from a road dispenser even when it points along the road.
        assertFalse(dispense(98, BlockFace.EAST, Material.STICK));
        assertTrue(dispense(2, BlockFace.EAST, Material.WATER_BUCKET));
        assertFalse(dispense(2, BlockFace.EAST, Material.STICK));
        // With the egg toggle on, an egg is refused from deep inside the plot too.
        plugin.getConfig().set("Creative-Settings.Prevent-Using.Spawn-Egg", true);
        assertTrue(dispense(50, BlockFace.EAST, Material.PIG_SPAWN_EGG));
    }

    boolean worldEdit(Player player, String command) {
        // Only the preprocess event fires; nothing runs the command.
        return cancelled(new PlayerCommandPreprocessEvent(player, command));
    }

    Region region(int x1, int z1, int x2, int z2) {
        // Regions here span y -61 to -60 between the given x and z corners.
        return new Region(BukkitAdapter.adapt(plots), BlockVector3.at(x1, -61, z1), BlockVector3.at(x2, -60, z2));
    }

    @Test
    void worldEditOnlyReachesYourOwnPlots() {
        // The session manager lives in a static singleton that outlives each test's server, so the
        // session is emptied first.
        LocalSession session = WorldEdit.getInstance().getSessionManager().get(BukkitAdapter.adapt(bob));
        session.setSelection(null);
        session.setClipboard(null);
        // Without plot.worldedit Bob is refused; with it, a command with no selection or clipboard
        // is refused with its own message.
        assertTrue(worldEdit(bob, "//set stone"));
        assertEquals("You cannot use WorldEdit here.", last(bob));
        bob.setPermission("plot.worldedit", true);
        assertTrue(worldEdit(bob, "//set stone"));
        assertEquals("You must make a valid WorldEdit selection or clipboard first.", last(bob));

        // A selection inside plot 2 (105 to 198) passes, and the command is matched regardless of
        // case; a selection reaching x 199 and 200 is refused, while copying it is not.
        session.setSelection(region(110, 10, 120, 20));
        assertFalse(worldEdit(bob, "//SET stone"));
        session.setSelection(region(190, 10, 200, 20));
        assertTrue(worldEdit(bob, "//set stone"));
        assertEquals("You cannot use WorldEdit here.", last(bob));
        assertFalse(worldEdit(bob, "//copy"));

        // The paste lands by its offset from the origin at x 112: from x 150 the copy covers 148
        // to 158, inside the plot, and from 192 it covers 190 to 200, across the border.
        session.setClipboard(new ClipboardHolder(new Clipboard(region(110, 10, 120, 20), BlockVector3.at(112, -60, 13))));
        moveTo(bob, plots, 150, 50);
        assertFalse(worldEdit(bob, "//paste"));
        moveTo(bob, plots, 192, 50);
        assertTrue(worldEdit(bob, "//paste"));

        moveTo(bob, plots, 150, 50);
        // From x 150 a radius of 40 reaches 110 to 190, inside 105 to 198, while a radius of 50
        // reaches 100 to 200.
        assertFalse(worldEdit(bob, "//replacenear 40 stone"));
        assertTrue(worldEdit(bob, "//replacenear 50 stone"));
        // At x 193 the plot edge at 198 is 5 blocks away, and a replacenear with no radius passes
        // there.
        moveTo(bob, plots, 193, 50);
        assertFalse(worldEdit(bob, "//replacenear stone"));
        moveTo(bob, plots, 2, 2);
        assertTrue(worldEdit(bob, "//set stone"));
        // Admin, an operator, is let through.
        assertFalse(worldEdit(admin, "//set stone"));
    }
}
