// Stand-in for the Paper API's GameRule: the rules the stand-in worlds know, looked up by name.
package org.bukkit;

import java.util.Map;

public final class GameRule<T> {
    public static final GameRule<Boolean> LOCATOR_BAR = new GameRule<>("locatorBar", Boolean.class);
    private static final Map<String, GameRule<?>> BY_NAME = Map.of(LOCATOR_BAR.name, LOCATOR_BAR);

    private final String name;
    private final Class<T> type;

    private GameRule(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    public static GameRule<?> getByName(String name) {
        return BY_NAME.get(name);
    }
}
