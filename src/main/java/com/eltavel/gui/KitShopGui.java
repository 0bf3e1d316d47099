/*
 * Shows a 54-slot kit menu with four built-in kit icons in slots 10, 12, 14 and 16 and custom kits
 * from slot 28 on, recording both slot mappings on a PoopGuiHolder. handleClick looks the raw slot
 * up in those maps. A right or shift-right click on a built-in kit upgrades it, any other click
 * selects it, and a click on a custom kit selects that kit. The menu is redrawn only when the
 * KitService call reports a change.
 */
package com.eltavel.gui;

import com.eltavel.kit.CustomKitService;
import com.eltavel.kit.KitService;
import com.eltavel.kit.KitType;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

public final class KitShopGui {
    private final KitService kits;

    public KitShopGui(KitService kits) {
        this.kits = kits;
    }

    public void open(Player player) {
        PoopGuiHolder holder = new PoopGuiHolder(GuiType.KIT_SHOP);
        Inventory inventory = Bukkit.createInventory(holder, 54, "EltaVel Kits");
        holder.inventory(inventory);
        put(inventory, holder, 10, KitType.WOODCUTTER, player);
        put(inventory, holder, 12, KitType.DIGGER, player);
        put(inventory, holder, 14, KitType.FOOD, player);
        put(inventory, holder, 16, KitType.MECHANISMS, player);

        int slot = 28;
        for (CustomKitService.CustomKit kit : kits.customKits()) {
            // Custom kits take slots 28 through 52, so at most 25 are shown and any beyond that
            // are left off.
            if (slot >= 53) {
                break;
            }
            inventory.setItem(slot, kits.customIcon(player, kit));
            holder.customKits().put(slot, kit.id());
            slot++;
        }
        player.openInventory(inventory);
    }

    public boolean handleClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof PoopGuiHolder holder)
            || holder.type() != GuiType.KIT_SHOP) {
            return false;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return true;
        }
        // Built-in kits are checked first; the two maps use different slots, so at most one of
        // them matches.
        KitType type = holder.kits().get(event.getRawSlot());
        if (type != null) {
            boolean changed = event.getClick() == ClickType.RIGHT
                || event.getClick() == ClickType.SHIFT_RIGHT
                ? kits.upgrade(player, type) : kits.select(player, type);
            if (changed) {
                open(player);
            }
            return true;
        }
        String customKit = holder.customKits().get(event.getRawSlot());
        // A failed selection leaves the menu as it is, with no redraw.
        if (customKit != null && kits.selectCustom(player, customKit)) {
            open(player);
        }
        return true;
    }

    private void put(Inventory inventory, PoopGuiHolder holder, int slot, KitType type,
                     Player player) {
        inventory.setItem(slot, kits.icon(player, type));
        holder.kits().put(slot, type);
    }
}
