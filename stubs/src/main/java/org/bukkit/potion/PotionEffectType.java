// Stand-in for the Paper API's PotionEffectType.
package org.bukkit.potion;

public enum PotionEffectType {
    RESISTANCE,
    GLOWING
}
