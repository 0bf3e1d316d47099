// Stand-in for the Paper API's Enchantment.
package org.bukkit.enchantments;

public enum Enchantment {
    EFFICIENCY,
    POWER,
    UNBREAKING
}
