// Stand-in for the server, not a real one: it holds the worlds, players, plug-ins, commands and
// boss bars, loads a plug-in from its plugin.yml and runs the ticks. Worlds live in folders of the
// world container, and the names of players who joined in players.txt there; everything else is
// kept in memory.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File worldContainer;
    private final File knownPlayers;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<UUID, String> seenNames = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private PrintStream out;

    /**
     * Starts with the world container, the players who joined it before and its main world
     * "world", and becomes the server that Bukkit hands out.
     */
    public Server(File worldContainer) {
        this.worldContainer = worldContainer;
        worldContainer.mkdirs();
        knownPlayers = new File(worldContainer, "players.txt");
        try {
            for (String line : knownPlayers.exists() ? Files.readAllLines(knownPlayers.toPath()) : List.<String>of()) {
                String[] parts = line.split(" ", 2);
                seenNames.put(UUID.fromString(parts[0]), parts[1]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Bukkit.setServer(this);
        createWorld(new WorldCreator("world"));
    }

    /**
     * Messages that players and the console receive are printed here; null keeps them silent.
     */
    public void setOutput(PrintStream out) {
        this.out = out;
    }

    public void print(String line) {
        if (out != null) out.println(line);
    }

    /**
     * Loads the plug-in whose plugin.yml is on the class path, as a server loads its jar: its
     * commands and permission defaults are registered, its main class is created with its data
     * folder plugins/NAME, and it is enabled.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws Exception {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((name, entry) -> {
            Command command = new Command(name, String.valueOf(entry.getOrDefault("usage", "")));
            commands.put(name, command);
            for (Object alias : (List<Object>) entry.getOrDefault("aliases", List.of())) {
                commands.put(alias.toString(), command);
            }
        });
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((node, entry) -> permissionDefaults.put(node, String.valueOf(entry.getOrDefault("default", "op"))));

        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        enablePlugin(plugin, (String) description.get("name"));
        return plugin;
    }

    /**
     * Registers a plug-in under its name, such as the WorldEdit stand-in, and enables it.
     */
    public void enablePlugin(JavaPlugin plugin, String name) {
        plugin.initialize(this, name, new File(worldContainer, "plugins/" + name));
        pluginManager.addPlugin(plugin);
        plugin.onEnable();
    }

    /**
     * Disables every plug-in, then saves every loaded world, as a server does when it stops.
     */
    public void shutdown() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            ((JavaPlugin) plugin).onDisable();
        }
        worlds.values().forEach(World::save);
    }

    public Command getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /**
     * Runs a command line typed without its slash. A player's line fires
     * PlayerCommandPreprocessEvent first and stops there when a listener cancels it. An executor
     * that returns false makes the sender see the command's usage line.
     */
    public void dispatchCommand(CommandSender sender, String line) {
        if (sender instanceof Player player) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
            pluginManager.callEvent(event);
            if (event.isCancelled()) return;
        }
        String[] words = line.split(" ");
        Command command = getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (!command.getExecutor().onCommand(sender, command, words[0], args) && !command.getUsage().isEmpty()) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
    }

    /**
     * The completions offered for a partly typed command line without its slash. A completer that
     * answers null, or none at all, gets the names of the online players that start with the last
     * word.
     */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = getCommand(words[0]);
        if (command == null || words.length < 2) return List.of();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        List<String> completions = command.getTabCompleter() == null ? null
                : command.getTabCompleter().onTabComplete(sender, command, words[0], args);
        if (completions != null) return completions;
        String last = args[args.length - 1].toLowerCase();
        return players.values().stream().map(Player::getName).filter(name -> name.toLowerCase().startsWith(last)).toList();
    }

    /**
     * A player joins at the main world's spawn, the server keeps the name in players.txt and
     * PlayerJoinEvent fires.
     */
    public Player join(String name) {
        Player player = new Player(this, name, getWorlds().get(0).getSpawnLocation());
        players.put(name.toLowerCase(), player);
        seenNames.put(player.getUniqueId(), name);
        StringBuilder text = new StringBuilder();
        seenNames.forEach((uuid, known) -> text.append(uuid).append(' ').append(known).append('\n'));
        try {
            Files.writeString(knownPlayers.toPath(), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public Player getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    /**
     * The player who joined under that name, ignoring case; any other name has an offline-mode
     * UUID made from it, as a server in offline mode gives.
     */
    public OfflinePlayer getOfflinePlayer(String name) {
        return seenNames.entrySet().stream().filter(known -> known.getValue().equalsIgnoreCase(name)).findFirst()
                .map(known -> new OfflinePlayer(this, known.getKey(), known.getValue()))
                .orElseGet(() -> new OfflinePlayer(this, offlineUuid(name), name));
    }

    /**
     * The name is null for a UUID that never joined.
     */
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return new OfflinePlayer(this, uuid, seenNames.get(uuid));
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A node nobody set follows its plugin.yml default; an undeclared node is for ops only.
     */
    public boolean permissionDefault(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /**
     * Gives the loaded world of that name, or loads it from its folder, creating the folder with
     * a level.dat when it is new.
     */
    public World createWorld(WorldCreator creator) {
        return worlds.computeIfAbsent(creator.name(), name -> new World(this, new File(worldContainer, name), creator.generatorSettings()));
    }

    /**
     * Refuses the main world and any world with players in it.
     */
    public boolean unloadWorld(World world, boolean save) {
        if (!worlds.containsValue(world) || world == getWorlds().get(0) || !world.getPlayers().isEmpty()) return false;
        if (save) world.save();
        worlds.remove(world.getName());
        return true;
    }

    public File getWorldContainer() {
        return worldContainer;
    }

    public BossBar createBossBar(String title) {
        BossBar bar = new BossBar(title);
        bossBars.add(bar);
        return bar;
    }

    public List<BossBar> getBossBars(Player viewer) {
        return bossBars.stream().filter(bar -> bar.getPlayers().contains(viewer)).toList();
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }
}
