/*
 * Lists the players a spectator may watch as heads in a 54-slot menu and teleports the spectator
 * to the one clicked. open stores each target's UUID by slot on a PoopGuiHolder. handleClick turns
 * the slot back into an online Player and checks it again against the game's current spectate
 * targets before teleporting and closing the menu.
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
import org.bukkit.inventory.meta.SkullMeta;

public final class SpectatorGui {
    private final GameManager games;

    public SpectatorGui(GameManager games) {
        this.games = games;
    }

    public void open(Player player, BattleGame game) {
        PoopGuiHolder holder = new PoopGuiHolder(GuiType.SPECTATE);
        Inventory inventory = Bukkit.createInventory(holder, 54, "EltaVel Spectate");
        holder.inventory(inventory);
        List<Player> targets = game.spectateTargets(player);
        // Only the first 54 targets fit; any others are not shown.
        for (int i = 0; i < targets.size() && i < inventory.getSize(); i++) {
            Player target = targets.get(i);
            inventory.setItem(i, head(target));
            holder.targets().put(i, target.getUniqueId());
        }
        player.openInventory(inventory);
    }

    public boolean handleClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof PoopGuiHolder holder)
            || holder.type() != GuiType.SPECTATE) {
            return false;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return true;
        }
        UUID targetId = holder.targets().get(event.getRawSlot());
        if (targetId == null) {
            return true;
        }
        // getPlayer returns null for a target who has gone offline since the menu opened.
        Player target = Bukkit.getPlayer(targetId);
        games.game(player).ifPresent(game -> {
            // The list is fetched again because targets may have changed since open; a stale or
            // offline pick leaves the menu open with no teleport.
            if (target != null && game.spectateTargets(player).contains(target)) {
                player.teleport(target.getLocation());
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
