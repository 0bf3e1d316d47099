// Stand-in for the Paper API's EquipmentSlot.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
