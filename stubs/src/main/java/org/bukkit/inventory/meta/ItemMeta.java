// Stand-in for the Paper API's ItemMeta: display name, lore, flags, enchantments and persistent data.
package org.bukkit.inventory.meta;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Component displayName;
    private List<Component> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Map<Enchantment, Integer> enchants = new EnumMap<>(Enchantment.class);
    private PersistentDataContainer data = new PersistentDataContainer();

    public static ItemMeta forType(Material type) {
        return switch (type) {
            case PLAYER_HEAD -> new SkullMeta();
            case FILLED_MAP -> new MapMeta();
            case FIREWORK_ROCKET -> new FireworkMeta();
            default -> new ItemMeta();
        };
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public List<Component> lore() {
        return lore == null ? null : List.copyOf(lore);
    }

    public void lore(List<Component> lore) {
        this.lore = lore == null ? null : List.copyOf(lore);
    }

    public void addItemFlags(ItemFlag... flags) {
        this.flags.addAll(List.of(flags));
    }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The restriction flag is ignored and every level is stored; Paper refuses a level outside
        // the enchantment's range unless the flag is true, and then returns false.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public int getEnchantLevel(Enchantment enchantment) {
        return enchants.getOrDefault(enchantment, 0);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.flags = EnumSet.noneOf(ItemFlag.class);
            copy.flags.addAll(flags);
            copy.enchants = new EnumMap<>(Enchantment.class);
            copy.enchants.putAll(enchants);
            copy.data = new PersistentDataContainer();
            copy.data.values().putAll(data.values());
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Only fields declared here are compared, so heads with different owners or rockets with
        // different effects are equal in this stub, while Paper compares those too.
        return other instanceof ItemMeta meta && meta.getClass() == getClass()
                && Objects.equals(displayName, meta.displayName) && Objects.equals(lore, meta.lore)
                && flags.equals(meta.flags) && enchants.equals(meta.enchants) && data.equals(meta.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, flags, enchants, data);
    }

    /** Texts are saved with § codes; persistent data as "namespace:key" to its value. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("display-name", LEGACY.serialize(displayName));
        }
        if (lore != null) {
            map.put("lore", lore.stream().map(LEGACY::serialize).toList());
        }
        if (!flags.isEmpty()) {
            map.put("flags", flags.stream().map(Enum::name).toList());
        }
        if (!enchants.isEmpty()) {
            Map<String, Object> saved = new LinkedHashMap<>();
            enchants.forEach((enchantment, level) -> saved.put(enchantment.name(), level));
            map.put("enchants", saved);
        }
        if (!data.values().isEmpty()) {
            Map<String, Object> saved = new LinkedHashMap<>();
            data.values().forEach((key, value) -> saved.put(key.toString(), value));
            map.put("data", saved);
        }
        return map;
    }

    public void deserialize(Map<String, Object> map) {
        if (map.get("display-name") instanceof String name) {
            displayName = LEGACY.deserialize(name);
        }
        if (map.get("lore") instanceof List<?> lines) {
            lore = lines.stream().map(line -> (Component) LEGACY.deserialize(String.valueOf(line))).toList();
        }
        if (map.get("flags") instanceof List<?> names) {
            names.forEach(name -> flags.add(ItemFlag.valueOf(String.valueOf(name))));
        }
        if (map.get("enchants") instanceof Map<?, ?> saved) {
            saved.forEach((name, level) -> enchants.put(Enchantment.valueOf(String.valueOf(name)), ((Number) level).intValue()));
        }
        if (map.get("data") instanceof Map<?, ?> saved) {
            saved.forEach((key, value) -> data.values().put(NamespacedKey.fromString(String.valueOf(key)), value));
        }
    }
}
