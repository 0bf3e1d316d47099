package com.eltavel.util;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The state a player had before joining an arena, put back when they leave or the match ends.
 */
public final class PlayerSnapshot {
    private final ItemStack[] contents;
    private final Location location;
    private final GameMode gameMode;
    private final double health;
    private final int foodLevel;

    private PlayerSnapshot(ItemStack[] contents, Location location, GameMode gameMode, double health, int foodLevel) {
        this.contents = contents;
        this.location = location;
        this.gameMode = gameMode;
        this.health = health;
        this.foodLevel = foodLevel;
    }

    public static PlayerSnapshot capture(Player player) {
        return new PlayerSnapshot(copy(player.getInventory().getContents()), player.getLocation().clone(),
                player.getGameMode(), player.getHealth(), player.getFoodLevel());
    }

    public void restore(Player player) {
        player.getInventory().setContents(copy(contents));
        player.setGameMode(gameMode);
        player.teleport(location);
        // setHealth throws above the maximum, which can be lower now than when the snapshot was
        // taken.
        player.setHealth(Math.min(health, player.getMaxHealth()));
        player.setFoodLevel(foodLevel);
    }

    /**
     * Items are cloned so later changes to the live stacks cannot alter the saved inventory.
     */
    private static ItemStack[] copy(ItemStack[] items) {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) copy[i] = items[i].clone();
        }
        return copy;
    }
}
