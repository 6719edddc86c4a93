package me.tortetec;

import java.io.File;
import java.io.IOException;

import me.tortetec.cmds.MainCommands;
import me.tortetec.cmds.MainCommandsTab;
import me.tortetec.cmds.PlotCommands;
import me.tortetec.events.PlotProtectionListener;
import me.tortetec.events.WorldEditProtectionListener;
import me.tortetec.utils.PlotAPI;
import me.tortetec.utils.PlotGenerator;
import me.tortetec.utils.WorldManager;

import org.bukkit.Bukkit;
import org.bukkit.WorldCreator;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class. It keeps data.yml, the generation lock and the PlotAPI, and joins the
 * commands and listeners to the server.
 */
public class CP extends JavaPlugin implements Listener {
    private static CP instance;
    /**
     * Set while a world is pregenerated or its plots are laid out. Only one run is tracked at a
     * time, so /cp refuses a second one until this clears.
     */
    private static boolean generating = false;

    private File dataFileLocation;
    private FileConfiguration dataFile;
    private PlotAPI plotAPI;

    @Override
    public void onEnable() {
        // Set first: PlotProtectionListener builds its NamespacedKeys from the instance when its
        // class loads.
        instance = this;
        saveDefaultConfig();
        loadDataFile();

        getCommand("cp").setExecutor(new MainCommands());
        getCommand("cp").setTabCompleter(new MainCommandsTab());
        getCommand("plot").setExecutor(new PlotCommands());

        getServer().getPluginManager().registerEvents(new PlotProtectionListener(), this);
        getServer().getPluginManager().registerEvents(this, this);
        // The WorldEdit listener links against WorldEdit's classes, so it is only created when
        // WorldEdit is present.
        if (getServer().getPluginManager().getPlugin("WorldEdit") != null) {
            getServer().getPluginManager().registerEvents(new WorldEditProtectionListener(), this);
        }

        plotAPI = new PlotAPI(this);

        // Worlds still flagged as loaded when the server stopped are loaded again.
        ConfigurationSection worlds = dataFile.getConfigurationSection("Creative-Worlds");
        if (worlds != null) {
            for (String worldName : worlds.getKeys(false)) {
                if (dataFile.getBoolean("Creative-Worlds." + worldName + ".loaded")) {
                    Bukkit.createWorld(new WorldCreator(worldName));
                }
            }
        }
    }

    /**
     * A player who joins during a generation sees its progress bar too.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        WorldManager.addBossBarViewer(event.getPlayer());
        PlotGenerator.addBossBarViewer(event.getPlayer());
    }

    public static CP getInstance() {
        return instance;
    }

    public static boolean isGenerating() {
        return generating;
    }

    public static void setGenerating(boolean value) {
        generating = value;
    }

    /**
     * Other plug-ins reach the plot data through this.
     */
    public PlotAPI getPlotAPI() {
        return plotAPI;
    }

    public FileConfiguration getDataFile() {
        return dataFile;
    }

    /**
     * Reads data.yml from the data folder, and writes an empty one when there is none.
     */
    public void loadDataFile() {
        dataFileLocation = new File(getDataFolder(), "data.yml");
        dataFile = YamlConfiguration.loadConfiguration(dataFileLocation);
        if (!dataFileLocation.exists()) {
            saveDataFile();
        }
    }

    public void saveDataFile() {
        try {
            dataFile.save(dataFileLocation);
        } catch (IOException e) {
            getLogger().severe("Could not save data.yml: " + e.getMessage());
        }
    }

    /**
     * A plot world is one with an entry under Creative-Worlds in data.yml.
     */
    public boolean isPlotWorld(String worldName) {
        return dataFile.contains("Creative-Worlds." + worldName);
    }

    public void reloadPluginConfig() {
        reloadConfig();
    }
}
