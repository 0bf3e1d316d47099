// Stand-in for the Paper API's Material: the block and item types the plug-in and the stand-in world use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, BEDROCK,
    APPLE, ARROW, BARREL, BARRIER, BEACON, BLUE_WOOL, BOOK, BOW, CHEST, CHISELED_TUFF_BRICKS,
    COBBLED_DEEPSLATE, COBWEB, COMPARATOR, COMPASS, COOKED_BEEF, COPPER_GRATE, CYAN_WOOL, DEEPSLATE_TILES,
    DIAMOND, ECHO_SHARD, EMERALD, FILLED_MAP, FIREWORK_ROCKET, GLOWSTONE, GOLDEN_APPLE, GOLD_INGOT, GREEN_WOOL,
    IRON_AXE, IRON_BARS, IRON_INGOT, IRON_PICKAXE, LAPIS_LAZULI, LEVER, LIGHT_BLUE_WOOL, LIME_WOOL,
    MAGMA_BLOCK, OAK_LOG, OAK_SAPLING, OBSIDIAN, ORANGE_WOOL, PAPER, PINK_WOOL, PISTON, PLAYER_HEAD,
    POINTED_DRIPSTONE, POLISHED_BLACKSTONE_BRICKS, RAIL, REDSTONE, RED_WOOL, SLIME_BLOCK, SOUL_SAND,
    SPAWNER, STICKY_PISTON, STONE_AXE, STONE_BRICKS, STONE_PICKAXE, TORCH, WHITE_WOOL, YELLOW_WOOL;

    public boolean isAir() {
        return this == AIR;
    }

    /** Blocks a player cannot walk through; items that are no blocks count as not solid. */
    public boolean isSolid() {
        return switch (this) {
            case AIR, APPLE, ARROW, BOOK, BOW, COBWEB, COMPASS, COOKED_BEEF, DIAMOND, ECHO_SHARD, EMERALD,
                    FILLED_MAP, FIREWORK_ROCKET, GOLDEN_APPLE, GOLD_INGOT, IRON_AXE, IRON_INGOT, IRON_PICKAXE,
                    LAPIS_LAZULI, LEVER, OAK_SAPLING, PAPER, POINTED_DRIPSTONE, RAIL, REDSTONE, STONE_AXE,
                    STONE_PICKAXE, TORCH -> false;
            default -> true;
        };
    }

    public int getMaxStackSize() {
        return switch (this) {
            case BOW, IRON_AXE, IRON_PICKAXE, STONE_AXE, STONE_PICKAXE -> 1;
            default -> 64;
        };
    }

    /** Case-insensitive name lookup; null when no type has that name. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
