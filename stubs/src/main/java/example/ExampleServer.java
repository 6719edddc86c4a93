// Example that does the server's part, on the stand-in server of stubs/: it starts the server in
// the folder run/, loads the plug-in from its plugin.yml with a WorldEdit stand-in beside it, ticks
// 20 times a second, and reads what players and the world do from standard input, a line each.
// The README lists the lines.
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.session.ClipboardHolder;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.Event;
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
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class ExampleServer {
    private static final long TICK_NANOS = 50_000_000L;

    private final Server server;
    /**
     * Primed TNT waits here for its explosion line, by world and block.
     */
    private final Map<String, TNTPrimed> primedTnt = new HashMap<>();

    private ExampleServer(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("run"));
        server.setOutput(System.out);
        server.enablePlugin(new WorldEditPlugin(), "WorldEdit");
        server.loadPlugin();
        ExampleServer example = new ExampleServer(server);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line.stripLeading());
                }
            } catch (Exception ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime() + TICK_NANOS;
        while (true) {
            long now = System.nanoTime();
            if (now >= nextTick) {
                server.tick(1);
                nextTick = now + TICK_NANOS;
                continue;
            }
            String line = lines.poll(nextTick - now, TimeUnit.NANOSECONDS);
            if (line == null || line.isBlank()) continue;
            if (line.trim().equals("stop")) break;
            try {
                example.handle(line);
            } catch (RuntimeException e) {
                System.out.println("Could not run '" + line + "': " + e);
            }
        }
        server.shutdown();
    }

    private void handle(String line) {
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] w = line.split(" ");
        switch (w[0]) {
            case "join" -> server.join(w[1]);
            case "op" -> player(w[1]).setOp(true);
            case "perm" -> player(w[1]).setPermission(w[2], true);
            case "wait" -> server.tick(Integer.parseInt(w[1]));
            case "tab" -> System.out.println(server.tabComplete(player(w[1]), line.substring(line.indexOf('/') + 1)));
            case "block" -> System.out.println(block(w, 1).getType());
            case "bars" -> {
                for (BossBar bar : server.getBossBars(player(w[1]))) {
                    System.out.println(ChatColor.stripColor(bar.getTitle()) + " " + bar.getProgress());
                }
            }
            case "piston" -> piston(block(w, 1), BlockFace.valueOf(w[5].toUpperCase()), w[6].equals("extend"));
            case "flow" -> {
                Block from = block(w, 1);
                Block to = from.getWorld().getBlockAt(i(w[5]), i(w[6]), i(w[7]));
                // Flow copies the source block's type outright, with none of a server's fluid
                // levels.
                if (report(new BlockFromToEvent(from, to))) to.setType(from.getType());
            }
            case "tnt" -> {
                Block at = block(w, 1);
                // The TNT is only recorded here; unlike on a server, nothing counts down its fuse,
                // and it goes off only when an explode line names the same block.
                TNTPrimed tnt = new TNTPrimed(at.getLocation(), w.length > 5 ? player(w[5]) : null);
                if (report(new EntitySpawnEvent(tnt))) {
                    at.setType(Material.AIR);
                    primedTnt.put(String.join(" ", w[1], w[2], w[3], w[4]), tnt);
                }
            }
            case "explode" -> explode(w);
            case "physics" -> report(new BlockPhysicsEvent(block(w, 1)));
            case "timeskip" -> report(new TimeSkipEvent(world(w[1])));
            case "weather" -> report(new WeatherChangeEvent(world(w[1])));
            case "dispense" -> {
                Block dispenser = block(w, 1);
                BlockFace facing = BlockFace.valueOf(w[5].toUpperCase());
                dispenser.setBlockData(new Directional(Material.DISPENSER, facing));
                Material item = Material.valueOf(w[6].toUpperCase());
                // Only buckets leave something in front of the dispenser here, water or lava; eggs
                // and other items spawn or drop nothing, as they would on a server.
                if (report(new BlockDispenseEvent(dispenser, new ItemStack(item))) && item.name().endsWith("_BUCKET")) {
                    dispenser.getRelative(facing).setType(item == Material.LAVA_BUCKET ? Material.LAVA : Material.WATER);
                }
            }
            default -> act(player(w[0]), w, line);
        }
    }

    /**
     * A line that starts with a player's name: what that player does in their world.
     */
    private void act(Player player, String[] w, String line) {
        World world = player.getWorld();
        String rest = line.substring(w[0].length() + 1);
        if (rest.startsWith("//")) {
            report(new PlayerCommandPreprocessEvent(player, rest));
            return;
        }
        if (rest.startsWith("/")) {
            server.dispatchCommand(player, rest.substring(1));
            return;
        }
        LocalSession session = WorldEdit.getInstance().getSessionManager().get(BukkitAdapter.adapt(player));
        switch (w[1]) {
            case "tp" -> player.teleport(new Location(world(w[2]), d(w[3]), d(w[4]), d(w[5])));
            case "place" -> {
                Block block = world.getBlockAt(i(w[2]), i(w[3]), i(w[4]));
                Material before = block.getType();
                block.setType(Material.valueOf(w[5].toUpperCase()));
                if (!report(new BlockPlaceEvent(block, player))) block.setType(before);
            }
            case "break" -> {
                Block block = world.getBlockAt(i(w[2]), i(w[3]), i(w[4]));
                if (report(new BlockBreakEvent(block, player))) block.setType(Material.AIR);
            }
            case "left", "right" -> {
                Action action = w[1].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK;
                ItemStack item = w.length > 5 ? new ItemStack(Material.valueOf(w[5].toUpperCase())) : null;
                BlockFace face = w.length > 6 ? BlockFace.valueOf(w[6].toUpperCase()) : BlockFace.UP;
                report(new PlayerInteractEvent(player, action, item, world.getBlockAt(i(w[2]), i(w[3]), i(w[4])), face, EquipmentSlot.HAND));
            }
            case "step" -> {
                Block block = world.getBlockAt(i(w[2]), i(w[3]), i(w[4]));
                if (report(new PlayerInteractEvent(player, Action.PHYSICAL, null, block, null, EquipmentSlot.HAND)) && block.getType() == Material.FARMLAND) {
                    block.setType(Material.DIRT);
                }
            }
            case "use" -> report(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, new ItemStack(Material.valueOf(w[2].toUpperCase())), null, null, EquipmentSlot.HAND));
            case "empty" -> {
                Block clicked = world.getBlockAt(i(w[2]), i(w[3]), i(w[4]));
                Block placed = clicked.getRelative(w.length > 5 ? BlockFace.valueOf(w[5].toUpperCase()) : BlockFace.UP);
                // The fluid placed is always water, whatever bucket a server would have emptied.
                if (report(new PlayerBucketEmptyEvent(player, placed, clicked))) placed.setType(Material.WATER);
            }
            case "fill" -> {
                Block clicked = world.getBlockAt(i(w[2]), i(w[3]), i(w[4]));
                if (report(new PlayerBucketFillEvent(player, clicked, clicked))) clicked.setType(Material.AIR);
            }
            case "drop" -> report(new PlayerDropItemEvent(player));
            case "pickup" -> report(new EntityPickupItemEvent(player, new Item(new Location(world, d(w[2]), d(w[3]), d(w[4])))));
            case "pearl", "chorus" -> {
                Location to = new Location(world, d(w[2]), d(w[3]), d(w[4]));
                PlayerTeleportEvent.TeleportCause cause = w[1].equals("pearl") ? PlayerTeleportEvent.TeleportCause.ENDER_PEARL : PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT;
                if (report(new PlayerTeleportEvent(player, to, cause))) player.teleport(to);
            }
            case "hit", "shoot" -> {
                Entity target = w[2].equals("mob") ? new Entity(new Location(world, d(w[3]), d(w[4]), d(w[5]))) : player(w[2]);
                Entity damager = w[1].equals("hit") ? player : new Projectile(player.getLocation(), player);
                report(new EntityDamageByEntityEvent(damager, target));
            }
            case "select" -> session.setSelection(new Region(BukkitAdapter.adapt(world),
                    BlockVector3.at(i(w[2]), i(w[3]), i(w[4])), BlockVector3.at(i(w[5]), i(w[6]), i(w[7]))));
            case "copy" -> session.setClipboard(new ClipboardHolder(new Clipboard(session.getSelection(BukkitAdapter.adapt(world)),
                    BukkitAdapter.asBlockVector(player.getLocation()))));
            default -> System.out.println("Unknown line: " + line);
        }
    }

    /**
     * Extending pushes the row of blocks in front of the piston; retracting pulls the block two
     * steps ahead back by one. As on the server, each event names the way the blocks move.
     */
    private void piston(Block piston, BlockFace facing, boolean extend) {
        List<Block> moved = new ArrayList<>();
        if (extend) {
            for (Block next = piston.getRelative(facing); next.getType() != Material.AIR && moved.size() < 12; next = next.getRelative(facing)) {
                moved.add(next);
            }
        } else {
            Block pulled = piston.getRelative(facing).getRelative(facing);
            if (pulled.getType() != Material.AIR) moved.add(pulled);
        }
        boolean allowed = report(extend ? new BlockPistonExtendEvent(piston, moved, facing) : new BlockPistonRetractEvent(piston, moved, facing.getOppositeFace()));
        if (!allowed) return;
        int sign = extend ? 1 : -1;
        for (int n = moved.size() - 1; n >= 0; n--) {
            Block from = moved.get(n);
            from.getWorld().getBlockAt(from.getX() + sign * facing.getModX(), from.getY() + sign * facing.getModY(), from.getZ() + sign * facing.getModZ()).setType(from.getType());
            from.setType(Material.AIR);
        }
    }

    /**
     * The blocks that are not air within two blocks of the explosion are offered to the listeners;
     * those left in the list break.
     */
    private void explode(String[] w) {
        Block center = block(w, 1);
        Location at = center.getLocation();
        Entity entity = switch (w[5]) {
            case "tnt" -> {
                TNTPrimed primed = primedTnt.remove(String.join(" ", w[1], w[2], w[3], w[4]));
                yield primed != null ? primed : new TNTPrimed(at, null);
            }
            case "creeper" -> new Creeper(at);
            default -> new Entity(at);
        };
        List<Block> blocks = new ArrayList<>();
        // A server sizes an explosion by its power and traces rays out from it; here every kind of
        // entity offers the same fixed 5 by 5 by 5 cube of blocks.
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    Block block = center.getWorld().getBlockAt(center.getX() + x, center.getY() + y, center.getZ() + z);
                    if (block.getType() != Material.AIR) blocks.add(block);
                }
            }
        }
        int around = blocks.size();
        EntityExplodeEvent event = new EntityExplodeEvent(entity, at, blocks);
        if (!report(event)) return;
        System.out.println("breaks " + event.blockList().size() + " of " + around + " blocks");
        event.blockList().forEach(block -> block.setType(Material.AIR));
    }

    /**
     * Fires the event, prints whether it was cancelled, and answers whether it was allowed.
     */
    private boolean report(Event event) {
        server.getPluginManager().callEvent(event);
        System.out.println(event.isCancelled() ? "cancelled" : "allowed");
        return !event.isCancelled();
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " online");
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) throw new IllegalArgumentException("no world " + name + " loaded");
        return world;
    }

    private Block block(String[] w, int at) {
        return world(w[at]).getBlockAt(i(w[at + 1]), i(w[at + 2]), i(w[at + 3]));
    }

    private static int i(String text) {
        return Integer.parseInt(text);
    }

    private static double d(String text) {
        return Double.parseDouble(text);
    }
}
