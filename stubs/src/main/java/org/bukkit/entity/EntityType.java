// Stand-in for the Paper API's EntityType.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ARROW, FIREWORK_ROCKET, SKELETON, SPIDER, ZOMBIE, STRAY, CAVE_SPIDER, HUSK
}
