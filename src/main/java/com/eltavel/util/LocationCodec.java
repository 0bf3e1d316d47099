package com.eltavel.util;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

public final class LocationCodec {
    private LocationCodec() {
    }

    /**
     * Null when the section is missing or its world is not loaded, so callers can drop the entry.
     */
    public static Location read(ConfigurationSection section) {
        if (section == null) return null;
        String worldName = section.getString("world");
        // Bukkit.getWorld rejects a null name instead of returning null.
        if (worldName == null) return null;
        World world = Bukkit.getWorld(worldName);
        if (world == null) return null;
        return new Location(world,
                section.getDouble("x", 0.0D),
                section.getDouble("y", 0.0D),
                section.getDouble("z", 0.0D),
                (float) section.getDouble("yaw", 0.0D),
                (float) section.getDouble("pitch", 0.0D));
    }

    public static void write(ConfigurationSection section, Location location) {
        section.set("world", location.getWorld().getName());
        section.set("x", location.getX());
        section.set("y", location.getY());
        section.set("z", location.getZ());
        section.set("yaw", location.getYaw());
        section.set("pitch", location.getPitch());
    }
}
