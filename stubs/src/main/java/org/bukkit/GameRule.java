// Stand-in for the server's game rules, found by name.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public final class GameRule<T> {
    private static final Map<String, GameRule<?>> BY_NAME = new HashMap<>();

    /**
     * Only two rules here; Bukkit defines many more.
     */
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning");
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle");

    private GameRule(String name) {
        BY_NAME.put(name, this);
    }

    @Deprecated
    public static GameRule<?> getByName(String name) {
        return BY_NAME.get(name);
    }
}
