// Stand-in for the Paper API's Inventory: slots with stacking by similar items.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    /** Slots addItem and removeItem work on; a player's armour and off hand are left out. */
    protected int storageSize() {
        return items.length;
    }

    /** The live stack in the slot; a stack used up to 0 counts as empty. */
    public ItemStack getItem(int slot) {
        if (items[slot] != null && items[slot].getAmount() <= 0) {
            items[slot] = null;
        }
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[items.length];
        for (int slot = 0; slot < items.length; slot++) {
            copy[slot] = getItem(slot) == null ? null : items[slot].clone();
        }
        return copy;
    }

    public void setContents(ItemStack[] contents) {
        for (int slot = 0; slot < items.length; slot++) {
            // Entries past the size are ignored here, where Bukkit throws IllegalArgumentException
            // for an array longer than the inventory.
            setItem(slot, slot < contents.length ? contents[slot] : null);
        }
    }

    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    /** Fills similar stacks first, then empty slots; what does not fit is returned by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            ItemStack stack = stacks[index];
            int amount = stack.getAmount();
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present != null && present.isSimilar(stack)) {
                    // Only the item's own maximum caps a stack here, where Bukkit also caps it by
                    // the inventory's maximum stack size.
                    int moved = Math.min(amount, stack.getMaxStackSize() - present.getAmount());
                    if (moved > 0) {
                        present.setAmount(present.getAmount() + moved);
                        amount -= moved;
                    }
                }
            }
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = stack.clone();
                    placed.setAmount(Math.min(amount, stack.getMaxStackSize()));
                    items[slot] = placed;
                    amount -= placed.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(amount);
                leftover.put(index, rest);
            }
        }
        return leftover;
    }

    /** Takes the amounts from similar stacks; what could not be taken is returned by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            int amount = stacks[index].getAmount();
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present != null && present.isSimilar(stacks[index])) {
                    int taken = Math.min(amount, present.getAmount());
                    present.setAmount(present.getAmount() - taken);
                    amount -= taken;
                    getItem(slot);
                }
            }
            if (amount > 0) {
                ItemStack rest = stacks[index].clone();
                rest.setAmount(amount);
                leftover.put(index, rest);
            }
        }
        return leftover;
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        int found = 0;
        for (int slot = 0; slot < items.length; slot++) {
            ItemStack present = getItem(slot);
            if (present != null && present.isSimilar(item)) {
                found += present.getAmount();
            }
        }
        return found >= amount;
    }
}
