/*
 * Handles the four built-in kit types and bridges to custom kits for a player's next-game kit
 * choice. Levels, coins and the selected id live in StatsService, while prices and display names
 * come from config under "kits.<id>". upgrade() charges the next level's price and raises the
 * level. select() buys level 1 through upgrade() when the kit is not owned yet, and selectCustom()
 * stores the prefixed custom id. icon() and customIcon() build menu items showing level, price and
 * selection, and giveOwnedKits() hands out the chosen kit, trying a custom kit first and a
 * built-in kit otherwise.
 */
package com.eltavel.kit;

import com.eltavel.config.ConfigService;
import com.eltavel.data.StatsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class KitService {
    private final ConfigService config;
    private final StatsService stats;
    private final CustomKitService customKits;

    public KitService(ConfigService config, StatsService stats, CustomKitService customKits) {
        this.config = config;
        this.stats = stats;
        this.customKits = customKits;
    }

    public String displayName(KitType type) {
        // Falls back to the type's id when no display name is configured.
        return config.getString("kits." + type.id() + ".display", type.id());
    }

    public int level(UUID uuid, KitType type) {
        return stats.kitLevel(uuid, type);
    }

    public Optional<KitType> selectedKit(UUID uuid) {
        return stats.selectedKit(uuid);
    }

    public Optional<String> selectedKitId(UUID uuid) {
        return stats.selectedKitId(uuid);
    }

    public List<CustomKitService.CustomKit> customKits() {
        return customKits.kits();
    }

    /**
     * The list index nextLevel - 1 holds the price of reaching that level. For example, with
     * prices [100, 250, 500], nextLevel 2 returns 250. An unpriced or out-of-range level reports
     * Integer.MAX_VALUE.
     */
    public int nextPrice(KitType type, int nextLevel) {
        List<Integer> prices = config.raw().getIntegerList("kits." + type.id() + ".prices");
        if (nextLevel < 1 || nextLevel > prices.size()) {
            return Integer.MAX_VALUE;
        }
        return prices.get(nextLevel - 1);
    }

    public boolean upgrade(Player player, KitType type) {
        // Runs before any level or coin read for this player.
        stats.ensure(player);
        int current = level(player.getUniqueId(), type);
        // Level 3 is the cap, matching icon() and the item builders below.
        if (current >= 3) {
            player.sendMessage(Component.text("Кит уже максимального уровня.", NamedTextColor.YELLOW));
            return false;
        }
        int next = current + 1;
        int price = nextPrice(type, next);
        // Coins are taken before the level is written, so a failed payment leaves the level
        // unchanged.
        if (!stats.takeCoins(player.getUniqueId(), price)) {
            player.sendMessage(Component.text("Недостаточно Poop Coins. Нужно: " + price, NamedTextColor.RED));
            return false;
        }
        stats.setKitLevel(player.getUniqueId(), type, next);
        config.send(player, "kit-upgraded", Map.of("kit", displayName(type), "level", String.valueOf(next)));
        return true;
    }

    public boolean select(Player player, KitType type) {
        stats.ensure(player);
        // An unowned kit (level 0 or below) is bought at level 1 through upgrade() before it is
        // selected, and if that purchase fails nothing is selected. An owned kit is selected
        // without any charge.
        if (level(player.getUniqueId(), type) <= 0 && !upgrade(player, type)) {
            return false;
        }
        stats.setSelectedKit(player.getUniqueId(), type);
        player.sendMessage(Component.text("Выбран кит: " + displayName(type), NamedTextColor.GREEN));
        return true;
    }

    public boolean selectCustom(Player player, String kitId) {
        stats.ensure(player);
        Optional<CustomKitService.CustomKit> custom = customKits.kit(kitId);
        if (custom.isEmpty()) {
            player.sendMessage(Component.text("Custom kit not found.", NamedTextColor.RED));
            return false;
        }
        // Stores the prefixed id so giveOwnedKits() can tell custom selections from built-in ones.
        stats.setSelectedKit(player.getUniqueId(), custom.get().storageId());
        player.sendMessage(Component.text("Выбран кит: " + custom.get().display(), NamedTextColor.GREEN));
        return true;
    }

    public ItemStack icon(Player player, KitType type) {
        int level = level(player.getUniqueId(), type);
        boolean selected = selectedKit(player.getUniqueId()).filter(type::equals).isPresent();
        // next is capped at 3, and at level 3 no price is looked up. For example, level 1 gives
        // next 2 and price nextPrice(type, 2).
        int next = Math.min(3, level + 1);
        int price = level >= 3 ? 0 : nextPrice(type, next);
        ItemStack item = new ItemStack(type.icon());
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text((selected ? "✓ " : "") + displayName(type), selected ? NamedTextColor.GREEN : NamedTextColor.GOLD));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Текущий уровень: " + level, NamedTextColor.GRAY));
        lore.add(Component.text(selected ? "Выбран для следующей игры" : "ЛКМ: выбрать", selected ? NamedTextColor.GREEN : NamedTextColor.AQUA));
        if (level >= 3) {
            lore.add(Component.text("Максимальный уровень", NamedTextColor.GREEN));
        } else {
            lore.add(Component.text("Следующий уровень: " + next, NamedTextColor.GRAY));
            lore.add(Component.text("Цена: " + price + " Poop Coins", NamedTextColor.YELLOW));
            lore.add(Component.text("ПКМ: купить/улучшить", NamedTextColor.DARK_GRAY));
        }
        meta.lore(lore);
        // Hides the tool attribute lines so the tooltip shows only the lore.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack customIcon(Player player, CustomKitService.CustomKit kit) {
        // Compares against the prefixed storage id, since that is what selectCustom() saved.
        boolean selected = selectedKitId(player.getUniqueId()).filter(kit.storageId()::equals).isPresent();
        ItemStack item = new ItemStack(kit.icon());
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text((selected ? "✓ " : "") + kit.display(), selected ? NamedTextColor.GREEN : NamedTextColor.GOLD));
        meta.lore(List.of(
                Component.text("Custom kit", NamedTextColor.GRAY),
                Component.text("Items: " + kit.items().size(), NamedTextColor.GRAY),
                Component.text(selected ? "Selected for next game" : "ЛКМ: выбрать", selected ? NamedTextColor.GREEN : NamedTextColor.AQUA)
        ));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    public void giveOwnedKits(Player player) {
        Optional<String> selectedId = selectedKitId(player.getUniqueId());
        // The custom path ends the method only when the id carries the prefix and give() finds the
        // kit. A prefixed id whose kit no longer exists falls through to the built-in path below.
        if (selectedId.isPresent() && selectedId.get().startsWith(CustomKitService.PREFIX)
                && customKits.give(player, selectedId.get())) {
            return;
        }
        // Fall back to the first owned built-in kit when nothing is selected
        Optional<KitType> selected = selectedKit(player.getUniqueId());
        // With nothing selected, the first type in enum order with a positive level is chosen and
        // saved as the selection.
        if (selected.isEmpty()) {
            for (KitType type : KitType.values()) {
                if (level(player.getUniqueId(), type) > 0) {
                    selected = Optional.of(type);
                    stats.setSelectedKit(player.getUniqueId(), type);
                    break;
                }
            }
        }
        if (selected.isPresent()) {
            int level = level(player.getUniqueId(), selected.get());
            // A selected kit may still be at level 0, and such a kit gives nothing.
            if (level > 0) {
                items(selected.get(), level).forEach(item -> player.getInventory().addItem(item));
            }
        }
    }

    public List<ItemStack> items(KitType type, int level) {
        // The switch has no default, so every KitType constant needs a case here.
        return switch (type) {
            case WOODCUTTER -> woodcutter(level);
            case DIGGER -> digger(level);
            case FOOD -> food(level);
            case MECHANISMS -> mechanisms(level);
        };
    }

    private List<ItemStack> woodcutter(int level) {
        // Level 1 gives a stone axe, level 2 a stone axe with Efficiency I, and level 3 an iron
        // axe with Efficiency I.
        ItemStack axe = new ItemStack(level >= 3 ? Material.IRON_AXE : Material.STONE_AXE);
        if (level >= 2) {
            axe.addUnsafeEnchantment(Enchantment.EFFICIENCY, 1);
        }
        return List.of(axe);
    }

    private List<ItemStack> digger(int level) {
        // Level 1 gives a stone pickaxe, level 2 an iron pickaxe with Efficiency I, and level 3 an
        // iron pickaxe with Efficiency II.
        ItemStack pickaxe = new ItemStack(level >= 2 ? Material.IRON_PICKAXE : Material.STONE_PICKAXE);
        if (level >= 2) {
            pickaxe.addUnsafeEnchantment(Enchantment.EFFICIENCY, level >= 3 ? 2 : 1);
        }
        return List.of(pickaxe);
    }

    private List<ItemStack> food(int level) {
        // Any level other than 1 or 2 gets 32 steaks, and a golden apple is added from level 2 up.
        int steaks = level == 1 ? 8 : level == 2 ? 16 : 32;
        List<ItemStack> items = new ArrayList<>();
        items.add(new ItemStack(Material.COOKED_BEEF, steaks));
        if (level >= 2) {
            items.add(new ItemStack(Material.GOLDEN_APPLE, 1));
        }
        return items;
    }

    private List<ItemStack> mechanisms(int level) {
        List<ItemStack> items = new ArrayList<>();
        if (level == 1) {
            items.add(new ItemStack(Material.STICKY_PISTON, 8));
            items.add(new ItemStack(Material.PISTON, 4));
            items.add(new ItemStack(Material.REDSTONE, 16));
            items.add(new ItemStack(Material.SLIME_BLOCK, 4));
            items.add(new ItemStack(Material.POINTED_DRIPSTONE, 5));
        } else if (level == 2) {
            items.add(new ItemStack(Material.STICKY_PISTON, 12));
            items.add(new ItemStack(Material.PISTON, 12));
            items.add(new ItemStack(Material.REDSTONE, 64));
            items.add(new ItemStack(Material.SLIME_BLOCK, 8));
            items.add(new ItemStack(Material.POINTED_DRIPSTONE, 10));
        } else {
            items.add(new ItemStack(Material.STICKY_PISTON, 16));
            items.add(new ItemStack(Material.PISTON, 12));
            items.add(new ItemStack(Material.REDSTONE, 64));
            items.add(new ItemStack(Material.SLIME_BLOCK, 12));
            items.add(new ItemStack(Material.POINTED_DRIPSTONE, 32));
        }
        return items;
    }
}
