// Stand-in for the Paper API's PlayerInventory: 36 storage slots (0-8 the hotbar), four armour slots, the off hand.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.entity.HumanEntity;

public final class PlayerInventory extends Inventory {
    private static final int STORAGE = 36;
    private int heldItemSlot;

    public PlayerInventory(HumanEntity owner) {
        super(null, STORAGE + 5, "Inventory");
    }

    @Override
    protected int storageSize() {
        return STORAGE;
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), STORAGE);
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        heldItemSlot = slot;
    }

    public ItemStack getItemInMainHand() {
        return getItem(heldItemSlot);
    }
}
