// Stand-in for the server's materials: the blocks and items the plug-in and its example use.
package org.bukkit;

/**
 * Only a few materials exist here; Bukkit lists every block and item.
 */
public enum Material {
    AIR,
    STONE,
    GRASS_BLOCK,
    DIRT,
    DIRT_PATH,
    BEDROCK,
    BARRIER,
    OAK_PLANKS,
    STONE_SLAB,
    BRICK_SLAB,
    WATER,
    LAVA,
    TNT,
    DISPENSER,
    STONE_PRESSURE_PLATE,
    TRIPWIRE,
    FARMLAND,
    SPLASH_POTION(false),
    LINGERING_POTION(false),
    FLINT_AND_STEEL(false),
    WRITTEN_BOOK(false),
    CHEST_MINECART(false),
    END_CRYSTAL(false),
    ARMOR_STAND(false),
    WATER_BUCKET(false),
    LAVA_BUCKET(false),
    PIG_SPAWN_EGG(false),
    STICK(false);

    private final boolean block;

    Material() {
        this(true);
    }

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }
}
