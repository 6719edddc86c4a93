// Stand-in for the server's world options. Only the name and the generator settings change what
// the stand-in builds.
package org.bukkit;

public class WorldCreator {
    private final String name;
    private String generatorSettings;

    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public WorldCreator environment(World.Environment environment) {
        return this;
    }

    public WorldCreator type(WorldType type) {
        return this;
    }

    public WorldCreator generateStructures(boolean generateStructures) {
        return this;
    }

    public WorldCreator generatorSettings(String generatorSettings) {
        this.generatorSettings = generatorSettings;
        return this;
    }

    public String generatorSettings() {
        return generatorSettings;
    }
}
