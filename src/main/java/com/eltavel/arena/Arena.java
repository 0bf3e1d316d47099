/*
 * Holds one arena's definition: a fixed name, mode and world identity, plus a mutable center,
 * lobby spawn, map size, team spawns and loot chest positions. Locations are cloned on every get
 * and set, and both lists are copied in the constructor and handed out read-only. Callers
 * therefore cannot change stored positions except through the setters.
 */
package com.eltavel.arena;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public final class Arena {
    private final String name;
    private final ArenaMode mode;
    private final String worldName;
    private final UUID worldUid;
    private Location center;
    private Location lobbySpawn;
    private int mapSize;
    private final List<Location> teamSpawns;
    private final List<Location> lootChests;

    public Arena(String name, ArenaMode mode, String worldName, Location center, Location lobbySpawn, int mapSize,
            List<Location> teamSpawns, List<Location> lootChests) {
        // Derives the world UID from center's world, or null if it has none; center itself must be
        // non-null here.
        this(name, mode, worldName, center.getWorld() == null ? null : center.getWorld().getUID(), center, lobbySpawn, mapSize,
                teamSpawns, lootChests);
    }

    public Arena(String name, ArenaMode mode, String worldName, UUID worldUid, Location center, Location lobbySpawn, int mapSize,
            List<Location> teamSpawns, List<Location> lootChests) {
        this.name = name;
        this.mode = mode;
        this.worldName = worldName;
        this.worldUid = worldUid;
        this.center = center;
        this.lobbySpawn = lobbySpawn;
        this.mapSize = mapSize;
        this.teamSpawns = new ArrayList<>(teamSpawns);
        this.lootChests = new ArrayList<>(lootChests);
    }

    public String name() {
        return name;
    }

    public ArenaMode mode() {
        return mode;
    }

    public String worldName() {
        return worldName;
    }

    /**
     * Resolved by name on every call, so it returns null while that world is not loaded.
     */
    public World world() {
        return Bukkit.getWorld(worldName);
    }

    public UUID worldUid() {
        return worldUid;
    }

    public Location center() {
        return center.clone();
    }

    public void center(Location center) {
        this.center = center.clone();
    }

    public Location lobbySpawn() {
        return lobbySpawn.clone();
    }

    public void lobbySpawn(Location lobbySpawn) {
        this.lobbySpawn = lobbySpawn.clone();
    }

    public int mapSize() {
        return mapSize;
    }

    public void mapSize(int mapSize) {
        this.mapSize = mapSize;
    }

    public List<Location> teamSpawns() {
        return Collections.unmodifiableList(teamSpawns);
    }

    /**
     * Pads the list up to teamIndex with copies of the given location before setting it. Example:
     * with 2 spawns and teamIndex 4, indexes 2, 3 and 4 are added, then index 4 is set.
     */
    public void setTeamSpawn(int teamIndex, Location location) {
        while (teamSpawns.size() <= teamIndex) {
            teamSpawns.add(location.clone());
        }
        teamSpawns.set(teamIndex, location.clone());
    }

    public List<Location> lootChests() {
        return Collections.unmodifiableList(lootChests);
    }

    public void setLootChests(List<Location> locations) {
        // Replaces the whole list, cloning each incoming location.
        lootChests.clear();
        locations.forEach(location -> lootChests.add(location.clone()));
    }
}
