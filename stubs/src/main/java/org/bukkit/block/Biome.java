// Stand-in for the Paper API's Biome.
package org.bukkit.block;

public enum Biome {
    PLAINS,
    DESERT
}
