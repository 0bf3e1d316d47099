// Stand-in for the Paper API's InventoryHolder.
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;

public interface InventoryHolder {
    @NotNull
    Inventory getInventory();
}
