/*
 * Shows the clicking player's dead allies as heads in a 27-slot menu and revives the one clicked.
 * open fills slots from 0 in game.deadAllies order and stores each UUID in the holder's targets
 * map. When there are no dead allies, it places a barrier in the centre instead. handleClick
 * resolves the slot to a UUID, finds the player's current game through GameManager, and closes the
 * menu only when revive reports success.
 */
package com.eltavel.gui;

import com.eltavel.game.BattleGame;
import com.eltavel.game.GameManager;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class ReviveGui {
    private final GameManager games;

    public ReviveGui(GameManager games) {
        this.games = games;
    }

    public void open(Player player, BattleGame game) {
        PoopGuiHolder holder = new PoopGuiHolder(GuiType.REVIVE);
        Inventory inventory = Bukkit.createInventory(holder, 27, "EltaVel Revive");
        holder.inventory(inventory);
        List<Player> dead = game.deadAllies(player);
        // Bounded by the inventory size, so allies past the 27th are not shown.
        for (int i = 0; i < dead.size() && i < inventory.getSize(); i++) {
            Player target = dead.get(i);
            inventory.setItem(i, head(target));
            holder.targets().put(i, target.getUniqueId());
        }
        if (dead.isEmpty()) {
            ItemStack empty = new ItemStack(Material.BARRIER);
            ItemMeta meta = empty.getItemMeta();
            meta.displayName(Component.text("Нет мёртвых союзников", NamedTextColor.RED));
            empty.setItemMeta(meta);
            // Slot 13 is the centre of the 3×9 grid. The barrier has no targets entry, so clicking
            // it does nothing.
            inventory.setItem(13, empty);
        }
        player.openInventory(inventory);
    }

    public boolean handleClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof PoopGuiHolder holder)
            || holder.type() != GuiType.REVIVE) {
            return false;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return true;
        }
        // UUIDs are stored rather than Player objects, so an entry stays valid across logouts;
        // whether it can still be revived is left to the game.
        UUID targetId = holder.targets().get(event.getRawSlot());
        if (targetId == null) {
            return true;
        }
        // If the player is no longer in a game, the click does nothing.
        games.game(player).ifPresent(game -> {
            if (game.revive(player, targetId, true)) {
                // When revive returns false, the menu stays open so another head can be tried.
                player.closeInventory();
            }
        });
        return true;
    }

    private ItemStack head(Player player) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(player);
        meta.displayName(Component.text(player.getName(), NamedTextColor.YELLOW));
        item.setItemMeta(meta);
        return item;
    }
}
