/*
 * Builds the plugin's special items and tags each one with a string type in its persistent data,
 * under a plugin-namespaced key. is() reads that tag back, so items are recognized by the tag and
 * not by their material, name or lore. Some names and numbers come from ConfigService, with
 * built-in defaults. registerRecipes() swaps the revival beacon crafting recipe in or out,
 * depending on two config flags.
 */
package com.eltavel.util;

import com.eltavel.config.ConfigService;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class ItemService {

    /**
     * These strings are written into item data, so renaming one stops is() from matching items
     * that were already handed out with the old value.
     */
    public static final String REVIVAL_BEACON = "revival_beacon";
    public static final String ENLIGHTENMENT = "enlightenment";
    public static final String GHOST_COMPASS = "ghost_compass";
    public static final String TEAM_SELECTOR = "team_selector";
    public static final String KIT_SELECTOR = "kit_selector";
    public static final String ZONE_COMPASS = "zone_compass";
    public static final String TEAM_RADAR = "team_radar";
    public static final String ENEMY_COMPASS = "enemy_compass";
    public static final String REVIVE_MENU = "revive_menu";

    private final JavaPlugin plugin;
    private final ConfigService config;
    private final NamespacedKey itemTypeKey;
    private final NamespacedKey revivalRecipeKey;

    public ItemService(JavaPlugin plugin, ConfigService config) {
        this.plugin = plugin;
        this.config = config;
        // The key is scoped to this plugin's namespace, so other plugins' data stored as
        // "item_type" does not collide with it.
        this.itemTypeKey = new NamespacedKey(plugin, "item_type");
        this.revivalRecipeKey = new NamespacedKey(plugin, REVIVAL_BEACON);
    }

    public void registerRecipes() {
        // Removing first makes the method safe to call again: a second call does not hit an
        // existing key, and turning either flag off withdraws a recipe registered earlier.
        Bukkit.removeRecipe(revivalRecipeKey);
        // Both flags default to true, and either one set to false leaves no recipe.
        if (!config.getBoolean("revival.enabled", true) || !config.getBoolean("match-options.revival-enabled", true)) {
            return;
        }

        // The result is built from revivalBeacon(), so a crafted beacon carries the same type tag
        // as one given out by code.
        ShapedRecipe recipe = new ShapedRecipe(revivalRecipeKey, revivalBeacon());
        // Diamonds go in the four corners and obsidian on the four edges, with the center left
        // empty: four of each.
        recipe.shape("DOD", "O O", "DOD");
        recipe.setIngredient('D', Material.DIAMOND);
        recipe.setIngredient('O', Material.OBSIDIAN);
        Bukkit.addRecipe(recipe);
    }

    public ItemStack revivalBeacon() {
        ItemStack item = new ItemStack(Material.BEACON);
        // Bukkit hands back a copy of the meta, so none of the edits below take effect until
        // setItemMeta.
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(config.getString("revival.beacon-name", "Маяк Возрождения"), NamedTextColor.AQUA));
        meta.lore(List.of(
                Component.text("ПКМ: воскресить одного мёртвого союзника.", NamedTextColor.GRAY),
                Component.text("Работает только в командных режимах.", NamedTextColor.DARK_GRAY)
        ));
        meta.getPersistentDataContainer().set(itemTypeKey, PersistentDataType.STRING, REVIVAL_BEACON);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        // The enchantment goes on after setItemMeta and gives the beacon the enchanted glint,
        // while HIDE_ENCHANTS keeps the Unbreaking line out of the tooltip.
        item.addUnsafeEnchantment(Enchantment.UNBREAKING, 1);
        return item;
    }

    public ItemStack enlightenment() {
        ItemStack item = new ItemStack(Material.ECHO_SHARD);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(config.getString("loot.enlightenment-name", "Просвет"), NamedTextColor.LIGHT_PURPLE));
        meta.lore(List.of(
                Component.text("Одноразово сканирует врагов рядом.", NamedTextColor.GRAY),
                Component.text("Радиус: " + config.getInt("loot.enlightenment-radius", 40) + " блоков.", NamedTextColor.DARK_GRAY)
        ));
        meta.getPersistentDataContainer().set(itemTypeKey, PersistentDataType.STRING, ENLIGHTENMENT);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack ghostCompass() {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Навигация призрака", NamedTextColor.GRAY));
        meta.lore(List.of(Component.text("Открывает наблюдение за игроками.", NamedTextColor.DARK_GRAY)));
        meta.getPersistentDataContainer().set(itemTypeKey, PersistentDataType.STRING, GHOST_COMPASS);
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack teamSelector() {
        ItemStack item = new ItemStack(Material.WHITE_WOOL);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Выбор команды", NamedTextColor.GOLD));
        meta.lore(List.of(Component.text("Откройте меню команд в лобби.", NamedTextColor.GRAY)));
        meta.getPersistentDataContainer().set(itemTypeKey, PersistentDataType.STRING, TEAM_SELECTOR);
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack kitSelector() {
        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("Выбор кита", NamedTextColor.GREEN));
        meta.lore(List.of(Component.text("Можно выбрать только один кит.", NamedTextColor.GRAY)));
        meta.getPersistentDataContainer().set(itemTypeKey, PersistentDataType.STRING, KIT_SELECTOR);
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack zoneCompass() {
        return compass("Компас зоны", "Показывает направление к центру зоны.", NamedTextColor.AQUA, ZONE_COMPASS);
    }

    public ItemStack teamRadar() {
        return compass("Радар команды", "Показывает только ближайшего союзника.", NamedTextColor.GREEN, TEAM_RADAR);
    }

    public ItemStack enemyCompass() {
        return compass("Компас противника", "После 3-й фазы указывает на ближайшего врага.", NamedTextColor.RED, ENEMY_COMPASS);
    }

    public ItemStack reviveMenu() {
        return compass("Возрождение союзника", "Открывает выбор мёртвого союзника. Нужно 4 алмаза и 2 обсидиана.", NamedTextColor.LIGHT_PURPLE, REVIVE_MENU);
    }

    /**
     * All four compass-type items share COMPASS as material and differ only in name, lore and tag,
     * so is() is the only way the code tells them apart.
     */
    private ItemStack compass(String name, String description, NamedTextColor color, String type) {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, color));
        meta.lore(List.of(Component.text(description, NamedTextColor.GRAY)));
        meta.getPersistentDataContainer().set(itemTypeKey, PersistentDataType.STRING, type);
        item.setItemMeta(meta);
        return item;
    }

    public boolean is(ItemStack item, String type) {
        // Null, air and meta-less stacks return false before getItemMeta is touched, because such
        // stacks cannot carry the tag.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }
        // get returns null when the tag is absent, and type.equals(null) is false, so the caller's
        // type must not be null while stored may be.
        String stored = item.getItemMeta().getPersistentDataContainer().get(itemTypeKey, PersistentDataType.STRING);
        return type.equals(stored);
    }

    public void consumeOne(ItemStack item) {
        if (item == null) {
            return;
        }
        // The stack passed in is changed in place and clamped at zero, so a stack of 1 ends at 0,
        // and calling again on it keeps it at 0.
        item.setAmount(Math.max(0, item.getAmount() - 1));
    }
}
