/*
 * Builds a paged 54-slot chest menu that lists every boolean, number, string and list setting
 * found by walking config.raw() recursively, and applies edits when their icons are clicked. Each
 * open() records a slot-to-path map on a fresh PoopGuiHolder, and handleClick reads that map back
 * to find the clicked setting. Booleans toggle and numbers step by one in place, then the page is
 * redrawn. Strings and lists close the menu and park the path in pendingStringEdits until
 * handleChat receives the player's next chat message.
 */
package com.eltavel.gui;

import com.eltavel.config.ConfigService;
import com.eltavel.kit.CustomKitService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class AdminGui {
    /**
     * Settings fill slots 0–44, the first five rows; the sixth row (45–53) is kept for buttons.
     */
    private static final int PAGE_SIZE = 45;
    private final JavaPlugin plugin;
    private final ConfigService config;
    private final CustomKitService customKits;
    /**
     * Run by the save-and-reload button; the caller supplies what it does.
     */
    private final Runnable reloadAction;
    /**
     * Player UUID to the config path awaiting a chat value, so each player has at most one pending
     * edit and a later click replaces an earlier one.
     */
    private final Map<UUID, String> pendingStringEdits = new HashMap<>();

    public AdminGui(JavaPlugin plugin, ConfigService config, CustomKitService customKits,
                    Runnable reloadAction) {
        this.plugin = plugin;
        this.config = config;
        this.customKits = customKits;
        this.reloadAction = reloadAction;
    }

    public void open(Player player) {
        open(player, 0);
    }

    public void open(Player player, int page) {
        List<String> paths = scalarPaths();
        // Integer division gives the last page index: 46 paths give 45/45 = 1, so pages 0 and 1
        // exist; 0 paths give -1/45 = 0, and Math.max keeps it non-negative.
        int maxPage = Math.max(0, (paths.size() - 1) / PAGE_SIZE);
        // Out-of-range requests, such as page -1 from "previous" on page 0, are clamped, so paging
        // past either end redraws the edge page.
        page = Math.max(0, Math.min(maxPage, page));
        PoopGuiHolder holder = new PoopGuiHolder(GuiType.ADMIN_CONFIG);
        holder.page(page);
        Inventory inventory = Bukkit.createInventory(holder, 54, "EltaVel Admin");
        holder.inventory(inventory);
        int start = page * PAGE_SIZE;
        // Example: page 1 with 50 paths starts at 45, so slots 0–4 show paths 45–49.
        for (int slot = 0; slot < PAGE_SIZE && start + slot < paths.size(); slot++) {
            String path = paths.get(start + slot);
            inventory.setItem(slot, icon(path));
            holder.paths().put(slot, path);
        }
        inventory.setItem(45, nav(Material.ARROW, "Предыдущая страница"));
        inventory.setItem(47, nav(Material.CHEST, "Сохранить инвентарь как кит"));
        inventory.setItem(49, nav(Material.EMERALD, "Сохранить и перезагрузить"));
        inventory.setItem(53, nav(Material.ARROW, "Следующая страница"));
        player.openInventory(inventory);
    }

    public boolean handleClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof PoopGuiHolder holder)
            || holder.type() != GuiType.ADMIN_CONFIG) {
            return false;
        }
        // The click is cancelled before the permission check, so no viewer can move the menu's
        // items.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return true;
        }
        if (!player.hasPermission("eltavel.admin")) {
            return true;
        }
        // Fixed bottom-row buttons are matched by raw slot before any path lookup; path entries
        // only use slots 0–44, so the two never overlap.
        if (event.getRawSlot() == 45) {
            open(player, holder.page() - 1);
            return true;
        }
        if (event.getRawSlot() == 53) {
            open(player, holder.page() + 1);
            return true;
        }
        if (event.getRawSlot() == 47) {
            try {
                customKits.createFromInventory(player);
            } catch (IllegalArgumentException exception) {
                player.sendMessage(Component.text(exception.getMessage(), NamedTextColor.RED));
            }
            open(player, holder.page());
            return true;
        }
        if (event.getRawSlot() == 49) {
            reloadAction.run();
            player.sendMessage(Component.text("Конфиг сохранён и перезагружен.", NamedTextColor.GREEN));
            open(player, holder.page());
            return true;
        }
        // Empty slots, unused bottom-row slots and clicks in the player's own inventory have no
        // path and end here.
        String path = holder.paths().get(event.getRawSlot());
        if (path == null) {
            return true;
        }
        // The value is read again at click time rather than taken from the icon, so the action
        // follows the current config type.
        Object value = config.raw().get(path);
        if (value instanceof Boolean bool) {
            config.set(path, !bool);
            open(player, holder.page());
        } else if (value instanceof Number number) {
            // A right or shift-right click subtracts one and any other click adds one. Numbers
            // that are not Integer, Long included, are written back as double: 2.5 left-clicked
            // becomes 3.5.
            double delta = event.isRightClick() ? -1.0D : 1.0D;
            // Cast to Object so integer settings are not promoted to double
            Object newValue = value instanceof Integer
                ? (Object) (number.intValue() + (int) delta)
                : number.doubleValue() + delta;
            config.set(path, newValue);
            open(player, holder.page());
        } else {
            // Only strings and lists reach this branch. Closing the menu frees the player to type
            // the new value in chat.
            pendingStringEdits.put(player.getUniqueId(), path);
            player.closeInventory();
            player.sendMessage(Component.text(
                "Введите новое значение для " + path + " в чат.", NamedTextColor.YELLOW));
        }
        return true;
    }

    /**
     * Returns false when the player has no pending edit, so the caller can treat the message as
     * normal chat. remove() uses up the pending entry, so a single message completes the edit.
     */
    public boolean handleChat(Player player, String message) {
        String path = pendingStringEdits.remove(player.getUniqueId());
        if (path == null) {
            return false;
        }
        Object previous = config.raw().get(path);
        // A list setting is parsed from comma-separated text; any other value is stored as the raw
        // message.
        config.set(path, previous instanceof List<?> list ? parseList(message, list) : message);
        player.sendMessage(Component.text("Настройка " + path + " обновлена.", NamedTextColor.GREEN));
        // runTask defers the reopen to a later tick on the main server thread, and the menu comes
        // back at page 0.
        Bukkit.getScheduler().runTask(plugin, () -> open(player));
        return true;
    }

    public boolean hasPendingEdit(Player player) {
        return pendingStringEdits.containsKey(player.getUniqueId());
    }

    private ItemStack icon(String path) {
        Object value = config.raw().get(path);
        // The icon material shows the value type: lever for boolean, comparator for number, book
        // for list, paper for anything else.
        Material material = value instanceof Boolean ? Material.LEVER
            : value instanceof Number ? Material.COMPARATOR
            : value instanceof List ? Material.BOOK : Material.PAPER;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(path, NamedTextColor.GOLD));
        meta.lore(List.of(
            Component.text("Значение: " + value, NamedTextColor.GRAY),
            Component.text(value instanceof Boolean ? "Клик: переключить"
                : value instanceof Number ? "ЛКМ +1, ПКМ -1" : "Клик: ввести через чат",
                NamedTextColor.DARK_GRAY)
        ));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack nav(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.AQUA));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Example: "1, 2,,3 " splits, trims and drops blanks to [1, 2, 3]. An empty previous list
     * counts as numeric because allMatch is true on an empty stream. One unparsable part, or a
     * decimal such as "1.5", makes the whole result a list of strings.
     */
    private List<?> parseList(String message, List<?> previous) {
        List<String> parts = Arrays.stream(message.split(","))
            .map(String::trim)
            .filter(value -> !value.isBlank())
            .toList();
        boolean numeric = previous.stream().allMatch(value -> value instanceof Number);
        if (!numeric) {
            return parts;
        }
        List<Integer> numbers = new ArrayList<>();
        for (String part : parts) {
            try {
                numbers.add(Integer.parseInt(part));
            } catch (NumberFormatException exception) {
                return parts;
            }
        }
        return numbers;
    }

    private List<String> scalarPaths() {
        List<String> paths = new ArrayList<>();
        collect("", config.raw(), paths);
        // Lexicographic sorting keeps each setting on the same page and slot across reopens while
        // the config keys are unchanged.
        paths.sort(Comparator.naturalOrder());
        return paths;
    }

    /**
     * Depth-first walk that reads one level at a time with getKeys(false) and joins nested keys
     * with dots: key "b" inside section "a" becomes "a.b". Values of other types are not listed.
     */
    private void collect(String prefix, ConfigurationSection section, List<String> paths) {
        for (String key : section.getKeys(false)) {
            String path = prefix.isBlank() ? key : prefix + "." + key;
            Object value = section.get(key);
            if (value instanceof ConfigurationSection child) {
                collect(path, child, paths);
            } else if (value instanceof Boolean || value instanceof Number
                || value instanceof String || value instanceof List<?>) {
                paths.add(path);
            }
        }
    }
}
