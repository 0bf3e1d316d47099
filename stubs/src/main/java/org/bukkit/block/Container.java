// Stand-in for the Paper API's Container: the state of a chest or barrel, with its live inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public final class Container extends BlockState {
    private final Inventory inventory;

    Container(Block block, Inventory inventory) {
        super(block);
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
