// Stand-in for the Paper API's Entity: an id, a type and a place in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private boolean invulnerable;

    public Entity(UUID uuid, EntityType type, Location location) {
        this.uuid = uuid;
        this.type = type;
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        // The enum constant's name, such as ZOMBIE, where Bukkit returns the entity's displayed or
        // custom name.
        return type.name();
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }
}
