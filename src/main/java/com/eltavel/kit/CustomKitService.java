/*
 * Keeps player-made item kits in memory and mirrors them to a YAML file in the plugin data folder.
 * load() must run first, because it sets the file and configuration that save() writes to and
 * rebuilds the in-memory list from the "kits" section. createFromInventory() snapshots a player's
 * storage slots into a new kit and rewrites the whole section. give() and kit() look kits up by
 * id, with or without the prefix. Items are cloned when read from the file, when stored from an
 * inventory and when handed out, so later edits to a given stack do not reach the kit.
 */
package com.eltavel.kit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

public final class CustomKitService {
    /**
     * Marks a selected-kit id as custom rather than built-in; storageId() adds it and kit() strips
     * it.
     */
    public static final String PREFIX = "custom:";

    private final JavaPlugin plugin;
    /**
     * Sorted by id at the end of load(); kits created afterwards are appended, so the order stays
     * sorted only until the next creation.
     */
    private final List<CustomKit> kits = new ArrayList<>();
    /**
     * Both this and storage stay null until load() runs, and save() depends on both.
     */
    private File file;
    private FileConfiguration storage;

    public CustomKitService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        file = new File(plugin.getDataFolder(), "custom-kits.yml");
        // A missing file yields an empty configuration, so the loop below just finds no "kits"
        // section.
        storage = YamlConfiguration.loadConfiguration(file);
        // Clearing first makes a repeated load() a full reload instead of adding duplicates.
        kits.clear();
        ConfigurationSection root = storage.getConfigurationSection("kits");
        if (root == null) {
            return;
        }
        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null) {
                continue;
            }
            // A missing or unrecognised icon name falls back to CHEST.
            Material icon = Material.matchMaterial(section.getString("icon", "CHEST"));
            if (icon == null) {
                icon = Material.CHEST;
            }
            List<ItemStack> items = new ArrayList<>();
            // Entries that are not ItemStacks, and air stacks, are skipped; a kit left with no
            // usable items is not loaded at all.
            for (Object object : section.getList("items", List.of())) {
                if (object instanceof ItemStack item && !item.getType().isAir()) {
                    items.add(item.clone());
                }
            }
            if (!items.isEmpty()) {
                // Ids are lowercased so lookups in kit() match regardless of case; the display
                // name defaults to the raw key.
                kits.add(new CustomKit(id.toLowerCase(Locale.ROOT), section.getString("display", id), icon, items));
            }
        }
        kits.sort(Comparator.comparing(CustomKit::id));
    }

    public List<CustomKit> kits() {
        return List.copyOf(kits);
    }

    // Accepts both plain ids and prefixed storage ids
    public Optional<CustomKit> kit(String id) {
        // Example: "custom:Kit3" becomes "kit3". Every occurrence of the prefix is removed, not
        // only a leading one, and null becomes an empty string instead of throwing.
        String normalized = id == null ? "" : id.replace(PREFIX, "").toLowerCase(Locale.ROOT);
        return kits.stream().filter(kit -> kit.id().equals(normalized)).findFirst();
    }

    public CustomKit createFromInventory(Player player) {
        PlayerInventory inventory = player.getInventory();
        List<ItemStack> kitItems = new ArrayList<>();
        for (ItemStack item : inventory.getStorageContents()) {
            if (item != null && !item.getType().isAir()) {
                kitItems.add(item.clone());
            }
        }
        // Thrown before an id is taken or anything is saved.
        if (kitItems.isEmpty()) {
            throw new IllegalArgumentException("Inventory is empty.");
        }
        String id = nextId();
        // The icon is the material of the first non-empty storage slot.
        Material icon = kitItems.getFirst().getType();
        CustomKit kit = new CustomKit(id, "Custom Kit " + (kits.size() + 1), icon, kitItems);
        kits.add(kit);
        // Each creation rewrites the whole file.
        save();
        player.sendMessage(Component.text("Custom kit saved: " + kit.display(), NamedTextColor.GREEN));
        return kit;
    }

    public boolean give(Player player, String selectedId) {
        Optional<CustomKit> kit = kit(selectedId);
        if (kit.isEmpty()) {
            return false;
        }
        for (ItemStack item : kit.get().items()) {
            player.getInventory().addItem(item.clone());
        }
        return true;
    }

    private String nextId() {
        // Starts at size + 1 and steps past taken ids; with kit1 and kit3 loaded, size 2 gives
        // kit3, which is taken, so kit4 is returned.
        int index = kits.size() + 1;
        while (kit("kit" + index).isPresent()) {
            index++;
        }
        return "kit" + index;
    }

    private void save() {
        // Clearing and recreating the section drops stored entries that are no longer in memory,
        // such as ones load() skipped because they had no items.
        storage.set("kits", null);
        ConfigurationSection root = storage.createSection("kits");
        for (CustomKit kit : kits) {
            ConfigurationSection section = root.createSection(kit.id());
            section.set("display", kit.display());
            section.set("icon", kit.icon().name());
            section.set("items", kit.items());
        }
        try {
            storage.save(file);
        } catch (IOException exception) {
            // The failure is only logged and not rethrown; the kit stays in memory either way.
            plugin.getLogger().warning("Failed to save custom kits: " + exception.getMessage());
        }
    }

    public record CustomKit(String id, String display, Material icon, List<ItemStack> items) {
        public CustomKit {
            // List.copyOf makes the item list immutable and rejects null elements.
            items = List.copyOf(items);
        }

        public String storageId() {
            return PREFIX + id;
        }
    }
}
