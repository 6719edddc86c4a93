// Stand-in for a server world: a flat ground built from its generator layers, the blocks set on
// it, its spawn, border, game rules and loaded chunks. level.dat in its folder keeps the layers
// and the blocks set, so the world is the same when it is loaded again.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.yaml.snakeyaml.Yaml;

public class World {
    private static final String DEFAULT_LAYERS = "{\"layers\":[{\"block\":\"minecraft:bedrock\",\"height\":1},{\"block\":\"minecraft:dirt\",\"height\":2},{\"block\":\"minecraft:grass_block\",\"height\":1}]}";

    private final Server server;
    private final File folder;
    private final String generatorSettings;
    private final Material[] layers;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Map<List<Integer>, BlockFace> facings = new HashMap<>();
    private final Set<List<Integer>> loadedChunks = new HashSet<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private int spawnX, spawnY, spawnZ;
    private boolean pvp = true;

    World(Server server, File folder, String settings) {
        this.server = server;
        this.folder = folder;
        File levelDat = new File(folder, "level.dat");
        try {
            List<String> saved = levelDat.exists() ? Files.readAllLines(levelDat.toPath()) : List.of();
            generatorSettings = saved.isEmpty() ? (settings == null ? DEFAULT_LAYERS : settings) : saved.get(0);
            for (String line : saved.subList(Math.min(1, saved.size()), saved.size())) {
                String[] parts = line.split(" ");
                blocks.put(List.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])), Material.valueOf(parts[3]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        layers = readLayers(generatorSettings);
        spawnY = getMinHeight() + layers.length;
        if (!levelDat.exists()) save();
    }

    /**
     * The generator settings are JSON, which the YAML reader reads too: each layer gives a block
     * and a height, counted up from the bottom of the world.
     */
    @SuppressWarnings("unchecked")
    private static Material[] readLayers(String settings) {
        Map<String, Object> json = new Yaml().load(settings);
        List<Material> result = new ArrayList<>();
        for (Map<String, Object> layer : (List<Map<String, Object>>) json.get("layers")) {
            Material material = Material.valueOf(layer.get("block").toString().replace("minecraft:", "").toUpperCase());
            for (int i = 0; i < ((Number) layer.get("height")).intValue(); i++) {
                result.add(material);
            }
        }
        return result.toArray(new Material[0]);
    }

    /**
     * Writes level.dat: the generator settings, then one line for each block set.
     */
    public void save() {
        // level.dat here is plain text, the settings line then one "x y z MATERIAL" line per set
        // block, not the server's compressed NBT; facings, spawn, game rules, border and pvp are
        // not written.
        StringBuilder text = new StringBuilder(generatorSettings).append('\n');
        blocks.forEach((pos, type) -> text.append(pos.get(0)).append(' ').append(pos.get(1)).append(' ').append(pos.get(2)).append(' ').append(type).append('\n'));
        try {
            folder.mkdirs();
            Files.writeString(new File(folder, "level.dat").toPath(), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getName() {
        return folder.getName();
    }

    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).toList();
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        Material set = blocks.get(List.of(x, y, z));
        return set != null ? set : generated(y);
    }

    /**
     * Only blocks that differ from the generated ground are kept.
     */
    public void setType(int x, int y, int z, Material type) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        if (type == generated(y)) blocks.remove(List.of(x, y, z));
        else blocks.put(List.of(x, y, z), type);
    }

    private Material generated(int y) {
        int layer = y - getMinHeight();
        return layer >= 0 && layer < layers.length ? layers[layer] : Material.AIR;
    }

    public BlockFace getFacing(int x, int y, int z) {
        return facings.get(List.of(x, y, z));
    }

    public void setFacing(int x, int y, int z, BlockFace facing) {
        facings.put(List.of(x, y, z), facing);
    }

    /**
     * Both height limits are fixed for every world here; on a server they come from the world's
     * dimension.
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Location getSpawnLocation() {
        return new Location(this, spawnX, spawnY, spawnZ);
    }

    public boolean setSpawnLocation(int x, int y, int z) {
        spawnX = x;
        spawnY = y;
        spawnZ = z;
        return true;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        // Always true and no value is checked, while the server's version returns false when it
        // does not set the rule.
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        // A rule never set gives null here, where a server world gives the rule's default value.
        return (T) gameRules.get(rule);
    }

    public void setPVP(boolean pvp) {
        this.pvp = pvp;
    }

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }

    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(List.of(x, z));
    }

    void loadChunk(int x, int z) {
        loadedChunks.add(List.of(x, z));
    }

    public enum Environment {
        NORMAL
    }
}
