package me.tortetec;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in on the stand-in server as the example does: the server loads it from
 * plugin.yml beside the WorldEdit stand-in, and the tests type commands, fire events and run
 * ticks.
 */
abstract class PluginTest {
    @TempDir
    File folder;
    Server server;
    CP plugin;
    Player admin;
    World plots;
    Player alice;
    Player bob;

    @BeforeEach
    void startServer() throws Exception {
        start(true);
    }

    /**
     * Starts a server on the test's folder, so a second call is a restart.
     */
    void start(boolean withWorldEdit) throws Exception {
        CP.setGenerating(false);
        server = new Server(folder);
        if (withWorldEdit) server.enablePlugin(new WorldEditPlugin(), "WorldEdit");
        plugin = (CP) server.loadPlugin();
        admin = server.join("Admin");
        admin.setOp(true);
    }

    void run(CommandSender sender, String line) {
        server.dispatchCommand(sender, line);
    }

    void tick(int ticks) {
        server.tick(ticks);
    }

    void tickUntil(BooleanSupplier done) {
        for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
            server.tick(1);
        }
    }

    FileConfiguration data() {
        return plugin.getDataFile();
    }

    boolean cancelled(Event event) {
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    /**
     * /cp generate plots 200 96 4, run to its end: plot 1 covers x and z 5 to 98, plot 2 lies east
     * of it (x 105 to 198), plot 3 south-east and plot 4 south. Borders are at 4 and 99.
     */
    World generatePlots() {
        run(admin, "cp generate plots 200 96 4");
        tickUntil(() -> told(admin, "Plots have been completed!"));
        return server.getWorld("plots");
    }

    /**
     * The world of generatePlots, and Alice and Bob, who own nothing yet.
     */
    void plotWorldAndPlayers() {
        plots = generatePlots();
        alice = server.join("Alice");
        bob = server.join("Bob");
    }

    static void moveTo(Player player, World world, int x, int z) {
        player.teleport(new Location(world, x + 0.5, -60, z + 0.5));
    }

    static String last(Player player) {
        List<String> messages = player.getMessages();
        return messages.isEmpty() ? "" : ChatColor.stripColor(messages.get(messages.size() - 1));
    }

    static boolean told(Player player, String text) {
        return player.getMessages().stream().anyMatch(message -> ChatColor.stripColor(message).contains(text));
    }

    static String plot(int id, String key) {
        return "Plots.plots." + id + "." + key;
    }
}
