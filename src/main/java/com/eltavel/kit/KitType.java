package com.eltavel.kit;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;

/**
 * The id is the value stored in the database and used under kits.<id> in config. Declaration
 * order matters: KitService falls back to the first owned kit in this order.
 */
public enum KitType {
    WOODCUTTER("woodcutter", Material.IRON_AXE),
    DIGGER("digger", Material.IRON_PICKAXE),
    FOOD("food", Material.COOKED_BEEF),
    MECHANISMS("mechanisms", Material.PISTON);

    private final String id;
    private final Material icon;

    KitType(String id, Material icon) {
        this.id = id;
        this.icon = icon;
    }

    public String id() {
        return id;
    }

    public Material icon() {
        return icon;
    }

    /**
     * Matching is case-insensitive. Null or an unknown id, such as a custom kit id, gives empty.
     */
    public static Optional<KitType> from(String value) {
        if (value == null) {
            return Optional.empty();
        }
        String normalized = value.toLowerCase(Locale.ROOT);
        for (KitType type : values()) {
            if (type.id.equals(normalized)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
