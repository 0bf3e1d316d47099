/*
 * Defines a fixed set of ten team looks. Each one pairs a display name with a chat color and a
 * wool material. BattleTeam reads the color and name to build its team labels and chat prefixes.
 * The wool material is the block tied to each team.
 */
package com.eltavel.team;

import org.bukkit.ChatColor;
import org.bukkit.Material;

public enum TeamPalette {
    RED("Красная", ChatColor.RED, Material.RED_WOOL),
    BLUE("Синяя", ChatColor.BLUE, Material.BLUE_WOOL),
    YELLOW("Жёлтая", ChatColor.YELLOW, Material.YELLOW_WOOL),
    GREEN("Зелёная", ChatColor.GREEN, Material.GREEN_WOOL),
    /**
     * The wool does not always share the constant's name: AQUA maps to cyan wool, and DARK_AQUA
     * below maps to light blue wool.
     */
    AQUA("Бирюзовая", ChatColor.AQUA, Material.CYAN_WOOL),
    GOLD("Оранжевая", ChatColor.GOLD, Material.ORANGE_WOOL),
    LIGHT_PURPLE("Розовая", ChatColor.LIGHT_PURPLE, Material.PINK_WOOL),
    DARK_GREEN("Лаймовая", ChatColor.DARK_GREEN, Material.LIME_WOOL),
    DARK_AQUA("Голубая", ChatColor.DARK_AQUA, Material.LIGHT_BLUE_WOOL),
    WHITE("Белая", ChatColor.WHITE, Material.WHITE_WOOL);

    private final String displayName;
    private final ChatColor color;
    private final Material wool;

    TeamPalette(String displayName, ChatColor color, Material wool) {
        this.displayName = displayName;
        this.color = color;
        this.wool = wool;
    }

    public String displayName() {
        return displayName;
    }

    public ChatColor color() {
        return color;
    }

    public Material wool() {
        return wool;
    }
}
