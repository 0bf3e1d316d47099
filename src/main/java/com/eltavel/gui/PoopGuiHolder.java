/*
 * Stands as the Bukkit InventoryHolder of every menu here, so handlers recognise their own
 * inventories with an instanceof test followed by a type check. Each menu fills only the
 * slot-keyed map it needs, and the maps are returned directly for callers to mutate in place. The
 * inventory is created with this holder and then handed back through inventory(), so getInventory
 * returns null until that call.
 */
package com.eltavel.gui;

import com.eltavel.kit.KitType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class PoopGuiHolder implements InventoryHolder {
    private final GuiType type;
    private final Map<Integer, KitType> kits = new HashMap<>();
    private final Map<Integer, String> customKits = new HashMap<>();
    private final Map<Integer, UUID> targets = new HashMap<>();
    private final Map<Integer, Integer> teams = new HashMap<>();
    private final Map<Integer, String> paths = new HashMap<>();
    /**
     * Current page; only the admin menu sets and reads it.
     */
    private int page;
    private Inventory inventory;

    public PoopGuiHolder(GuiType type) {
        this.type = type;
    }

    public GuiType type() {
        return type;
    }

    public Map<Integer, KitType> kits() {
        return kits;
    }

    public Map<Integer, String> customKits() {
        return customKits;
    }

    public Map<Integer, UUID> targets() {
        return targets;
    }

    public Map<Integer, Integer> teams() {
        return teams;
    }

    public Map<Integer, String> paths() {
        return paths;
    }

    public int page() {
        return page;
    }

    public void page(int page) {
        this.page = page;
    }

    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
