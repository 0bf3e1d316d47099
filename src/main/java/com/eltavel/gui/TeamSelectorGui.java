/*
 * Shows one wool icon per team in an 18-slot menu, in game.teams() order, and moves the player
 * into the team clicked. The holder maps each slot to the team's number. A click is acted on only
 * while the game is in LOBBY or COUNTDOWN, and a successful changeTeam redraws the menu so counts,
 * member lists and the check mark update.
 */
package com.eltavel.gui;

import com.eltavel.game.BattleGame;
import com.eltavel.game.BattleState;
import com.eltavel.game.GameManager;
import com.eltavel.team.BattleTeam;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class TeamSelectorGui {
    private final GameManager games;

    public TeamSelectorGui(GameManager games) {
        this.games = games;
    }

    public void open(Player player, BattleGame game) {
        PoopGuiHolder holder = new PoopGuiHolder(GuiType.TEAM_SELECT);
        Inventory inventory = Bukkit.createInventory(holder, 18, "EltaVel Teams");
        holder.inventory(inventory);
        int slot = 0;
        for (BattleTeam team : game.teams()) {
            // At most 18 teams are shown; any beyond that are left off.
            if (slot >= inventory.getSize()) {
                break;
            }
            inventory.setItem(slot, icon(team, game, player.getUniqueId()));
            // The team number is stored, not the list index, so the click resolves the same team
            // even if the order changes.
            holder.teams().put(slot, team.number());
            slot++;
        }
        player.openInventory(inventory);
    }

    public boolean handleClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof PoopGuiHolder holder)
            || holder.type() != GuiType.TEAM_SELECT) {
            return false;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return true;
        }
        Integer teamNumber = holder.teams().get(event.getRawSlot());
        if (teamNumber == null) {
            return true;
        }
        games.game(player).ifPresent(game -> {
            // State is checked at click time because the game may have left the lobby since the
            // menu opened.
            if (game.state() != BattleState.LOBBY && game.state() != BattleState.COUNTDOWN) {
                player.sendMessage(Component.text(
                    "Команду можно выбрать только в лобби.", NamedTextColor.RED));
                return;
            }
            // A rejected change, such as a full team, leaves the menu as it was.
            if (game.changeTeam(player, teamNumber)) {
                open(player, game);
            }
        });
        return true;
    }

    private ItemStack icon(BattleTeam team, BattleGame game, UUID viewer) {
        // The wool colour and display name come from the team's palette. A leading check mark and
        // green text show the viewer's own team.
        ItemStack item = new ItemStack(team.palette().wool());
        ItemMeta meta = item.getItemMeta();
        boolean selected = team.contains(viewer);
        meta.displayName(Component.text(
            (selected ? "✓ " : "") + "Команда " + team.number() + " - "
                + team.palette().displayName(),
            selected ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
        List<Component> lore = new ArrayList<>();
        // The first lore line shows the member count against the game's limit, for example "3/4".
        lore.add(Component.text("Игроки: " + team.members().size() + "/"
            + game.teamSizeLimit(), NamedTextColor.GRAY));
        if (team.members().isEmpty()) {
            lore.add(Component.text("Пусто", NamedTextColor.DARK_GRAY));
        } else {
            for (UUID uuid : team.members()) {
                Player member = Bukkit.getPlayer(uuid);
                // Offline members, for whom getPlayer returns null, are listed by the first 8
                // characters of their UUID.
                lore.add(Component.text("- " + (member == null
                    ? uuid.toString().substring(0, 8) : member.getName()), NamedTextColor.WHITE));
            }
        }
        // Only one status line is added. Membership is tested first, so a full team the viewer
        // already belongs to shows the "already in" line. The full test uses >=, so 4 members
        // against a limit of 4 counts as full.
        if (selected) {
            lore.add(Component.text("Вы уже в этой команде.", NamedTextColor.GREEN));
        } else if (team.members().size() >= game.teamSizeLimit()) {
            lore.add(Component.text("Команда заполнена.", NamedTextColor.RED));
        } else {
            lore.add(Component.text("Нажмите, чтобы перейти.", NamedTextColor.AQUA));
        }
        meta.lore(lore);
        // Hides attribute lines from the item tooltip so only the team info shows.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }
}
