/*
 * Keeps the arena registry in memory and persists it to arenas.yml in the plugin data folder. load
 * fills the registry and sets the file and YAML object that save writes through, so load must run
 * first. Each mutation (create, delete, setCenter, setSpawn) saves at once. On creation, the
 * manager picks a center, places team spawns on a circle around it, puts the lobby above it and
 * picks random underground chest spots in chunks already loaded. It also builds a bedrock waiting
 * cube around the lobby. While loading, it drops arenas whose world no longer matches and then
 * rewrites the file.
 */
package com.eltavel.arena;

import com.eltavel.config.ConfigService;
import com.eltavel.util.LocationCodec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public final class ArenaManager {
    private final JavaPlugin plugin;
    private final ConfigService config;
    /**
     * Keys are lowercased names, so lookups ignore case while Arena keeps the original spelling;
     * insertion order is also the order save writes.
     */
    private final Map<String, Arena> arenas = new LinkedHashMap<>();
    private File file;
    private FileConfiguration storage;

    public ArenaManager(JavaPlugin plugin, ConfigService config) {
        this.plugin = plugin;
        this.config = config;
    }

    public void load() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        file = new File(plugin.getDataFolder(), "arenas.yml");
        // loadConfiguration yields an empty configuration when the file is missing, so a first run
        // stops at the null root check below.
        storage = YamlConfiguration.loadConfiguration(file);
        // Cleared before reading so a reload replaces, rather than merges into, the previous set.
        arenas.clear();

        ConfigurationSection root = storage.getConfigurationSection("arenas");
        if (root == null) {
            return;
        }
        boolean removedStale = false;
        String configuredWorld = config.getString("arena.world", "world");
        for (String name : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(name);
            if (section == null) {
                continue;
            }
            // A missing or unrecognised mode falls back to SOLO instead of dropping the arena.
            ArenaMode mode = ArenaMode.from(section.getString("mode")).orElse(ArenaMode.SOLO);
            String worldName = section.getString("world", configuredWorld);
            // The stored world defaults to the configured one; an arena stored for any other world
            // is dropped.
            if (!worldName.equalsIgnoreCase(configuredWorld)) {
                plugin.getLogger().info("Removing arena " + name + ": configured world changed.");
                removedStale = true;
                continue;
            }
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                plugin.getLogger().info("Removing arena " + name + ": world is not loaded.");
                removedStale = true;
                continue;
            }
            // A missing or unparseable world-uid gives null, and then this check is skipped, so a
            // replaced world with the same name is caught only when a UID was stored.
            UUID storedUid = parseUuid(section.getString("world-uid", null));
            if (storedUid != null && !storedUid.equals(world.getUID())) {
                plugin.getLogger().info("Removing arena " + name + ": world UID changed.");
                removedStale = true;
                continue;
            }
            Location center = LocationCodec.read(section.getConfigurationSection("center"));
            Location lobby = LocationCodec.read(section.getConfigurationSection("lobby"));
            // Center and lobby are required; team spawns and chests may be empty lists.
            if (center == null || lobby == null) {
                plugin.getLogger().warning("Removing arena " + name + ": world or core locations are missing.");
                removedStale = true;
                continue;
            }
            List<Location> spawns = readLocations(section.getConfigurationSection("team-spawns"));
            List<Location> chests = readLocations(section.getConfigurationSection("loot-chests"));
            // Map size falls back to arena.map-size and then 800; the live world UID is stored, so
            // the next save records it even if it was absent.
            arenas.put(normalize(name), new Arena(name, mode, worldName, world.getUID(), center, lobby,
                    section.getInt("map-size", config.getInt("arena.map-size", 800)), spawns, chests));
        }
        // The file is rewritten only when something was dropped, which removes the stale entries
        // from disk.
        if (removedStale) {
            save();
        }
    }

    public void save() {
        // Clears and rebuilds the whole section, so deleted arenas disappear from the file.
        storage.set("arenas", null);
        ConfigurationSection root = storage.createSection("arenas");
        for (Arena arena : arenas.values()) {
            ConfigurationSection section = root.createSection(arena.name());
            section.set("mode", arena.mode().id());
            section.set("world", arena.worldName());
            if (arena.worldUid() != null) {
                section.set("world-uid", arena.worldUid().toString());
            }
            section.set("map-size", arena.mapSize());
            LocationCodec.write(section.createSection("center"), arena.center());
            LocationCodec.write(section.createSection("lobby"), arena.lobbySpawn());
            writeLocations(section.createSection("team-spawns"), arena.teamSpawns());
            writeLocations(section.createSection("loot-chests"), arena.lootChests());
        }
        try {
            storage.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to save arenas.yml: " + exception.getMessage());
        }
    }

    public Arena createArena(String name, ArenaMode mode) {
        return createArena(name, mode, null);
    }

    /**
     * Checks run in order (duplicate name, mode enabled, configured world loaded), each failing
     * with IllegalArgumentException. The player's origin is used as center only if it is in that
     * world and arena.create-at-player-location is true; otherwise the world spawn is used.
     */
    public Arena createArena(String name, ArenaMode mode, Location origin) {
        if (arenas.containsKey(normalize(name))) {
            throw new IllegalArgumentException("Arena already exists.");
        }
        if (!config.isModeEnabled(mode.id())) {
            throw new IllegalArgumentException("Mode is disabled in config.yml.");
        }
        World world = Bukkit.getWorld(config.getString("arena.world", "world"));
        if (world == null) {
            throw new IllegalArgumentException("Configured world is not loaded.");
        }
        int mapSize = config.getInt("arena.map-size", 800);
        Location center = origin != null && origin.getWorld() != null && origin.getWorld().equals(world)
                && config.getBoolean("arena.create-at-player-location", true)
                ? normalizeCenter(origin)
                : chooseCenter(world, mapSize);
        int maxTeams = config.getInt("arena.max-teams", 10);
        // WALL always gets two spawns; every other mode gets arena.max-teams (default 10).
        List<Location> spawns = generateTeamSpawns(center, mapSize, mode.defaultTeamCount(maxTeams));
        Location lobby = createLobby(center);
        List<Location> chests = generateLootPositions(center, mapSize);
        Arena arena = new Arena(name, mode, world.getName(), world.getUID(), center, lobby, mapSize, spawns, chests);
        arenas.put(normalize(name), arena);
        // The cube is built at the lobby before saving, and the lobby sits above the center's
        // surface.
        buildWaitingCube(arena);
        save();
        return arena;
    }

    /**
     * Returns false without touching blocks or the file when no arena matches the name
     * case-insensitively.
     */
    public boolean delete(String name) {
        Arena removed = arenas.remove(normalize(name));
        if (removed == null) {
            return false;
        }
        clearWaitingCube(removed);
        save();
        return true;
    }

    public Optional<Arena> get(String name) {
        return Optional.ofNullable(arenas.get(normalize(name)));
    }

    public Collection<Arena> arenas() {
        return arenas.values();
    }

    /**
     * Overwrites only the first n spawns, with n the mode's team count, so any extra stored spawns
     * stay. Loot positions are fully regenerated, but the lobby is not moved.
     */
    public void setCenter(Arena arena, Location location) {
        arena.center(location);
        List<Location> spawns = generateTeamSpawns(location, arena.mapSize(), arena.mode().defaultTeamCount(config.getInt("arena.max-teams", 10)));
        for (int i = 0; i < spawns.size(); i++) {
            arena.setTeamSpawn(i, spawns.get(i));
        }
        arena.setLootChests(generateLootPositions(location, arena.mapSize()));
        save();
    }

    public void setSpawn(Arena arena, int teamNumber, Location location) {
        // teamNumber is 1-based; 0 or negative values map to the first spawn.
        arena.setTeamSpawn(Math.max(0, teamNumber - 1), location);
        save();
    }

    /**
     * Size is at least 5 and height at least 4. With size 7 the radius is 3, giving a 7x7
     * footprint. baseY is one below the lobby, so layer 0 is the floor under the player's feet.
     * With height 5, layers 0 and 4 plus the four side walls are bedrock, and layers 1 to 3 are
     * air. Passing false to setType skips physics updates.
     */
    public void buildWaitingCube(Arena arena) {
        Location center = arena.lobbySpawn();
        World world = center.getWorld();
        if (world == null) {
            return;
        }
        int size = Math.max(5, config.getInt("arena.waiting-cube-size", 7));
        int height = Math.max(4, config.getInt("arena.waiting-cube-height", 5));
        int radius = size / 2;
        int baseY = center.getBlockY() - 1;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = 0; y < height; y++) {
                    boolean outer = x == -radius || x == radius || z == -radius || z == radius || y == 0 || y == height - 1;
                    world.getBlockAt(center.getBlockX() + x, baseY + y, center.getBlockZ() + z)
                            .setType(outer ? Material.BEDROCK : Material.AIR, false);
                }
            }
        }
    }

    /**
     * Recomputes the bounds from current config, so it covers the same box the build produced
     * under the same settings, and sets every block in it to air.
     */
    private void clearWaitingCube(Arena arena) {
        Location center = arena.lobbySpawn();
        World world = center.getWorld();
        if (world == null) {
            return;
        }
        int size = Math.max(5, config.getInt("arena.waiting-cube-size", 7));
        int height = Math.max(4, config.getInt("arena.waiting-cube-height", 5));
        int radius = size / 2;
        int baseY = center.getBlockY() - 1;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = 0; y < height; y++) {
                    world.getBlockAt(center.getBlockX() + x, baseY + y, center.getBlockZ() + z).setType(Material.AIR, false);
                }
            }
        }
    }

    private Location chooseCenter(World world, int mapSize) {
        Location spawn = world.getSpawnLocation();
        // Placed one block above the highest block at world spawn, with 0.5 offsets to stand in
        // the middle of the block.
        int y = safeHighestY(world, spawn.getBlockX(), spawn.getBlockZ(), spawn.getBlockY()) + 1;
        return new Location(world, spawn.getBlockX() + 0.5, y, spawn.getBlockZ() + 0.5);
    }

    private Location normalizeCenter(Location origin) {
        World world = origin.getWorld();
        int y = safeHighestY(world, origin.getBlockX(), origin.getBlockZ(), origin.getBlockY()) + 1;
        return new Location(world, origin.getBlockX() + 0.5, y, origin.getBlockZ() + 0.5);
    }

    private List<Location> generateTeamSpawns(Location center, int mapSize, int maxTeams) {
        List<Location> spawns = new ArrayList<>();
        World world = center.getWorld();
        if (world == null) {
            return spawns;
        }
        int safety = config.getInt("arena.spawn-safety-radius", 42);
        // Ring radius is half the map size minus the safety margin, but at least 24. Example: 800
        // and 42 give 358, and 10 teams are spaced 36 degrees apart.
        double radius = Math.max(24, mapSize / 2.0 - safety);
        for (int i = 0; i < maxTeams; i++) {
            double angle = (Math.PI * 2.0 * i) / maxTeams;
            int x = center.getBlockX() + (int) Math.round(Math.cos(angle) * radius);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(angle) * radius);
            int y = safeHighestY(world, x, z, center.getBlockY()) + 1;
            Location spawn = new Location(world, x + 0.5, y, z + 0.5);
            Vector direction = center.toVector().subtract(spawn.toVector());
            // Aims each spawn's facing at the center, using the vector from spawn to center.
            spawn.setDirection(direction);
            spawns.add(spawn);
        }
        return spawns;
    }

    private Location createLobby(Location center) {
        World world = center.getWorld();
        // Lobby is 14 blocks above the highest block at the center, or 20 above the center's Y
        // when there is no world.
        int y = world == null ? center.getBlockY() + 20 : world.getHighestBlockYAt(center.getBlockX(), center.getBlockZ()) + 14;
        return new Location(center.getWorld(), center.getBlockX() + 0.5, y, center.getBlockZ() + 0.5);
    }

    private List<Location> generateLootPositions(Location center, int mapSize) {
        List<Location> positions = new ArrayList<>();
        World world = center.getWorld();
        if (world == null) {
            return positions;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int min = config.getInt("loot.min-chests", 10);
        int max = config.getInt("loot.max-chests", 15);
        // Base count is mapSize/70 plus 0 to 2, capped at max and then raised to min, so min wins
        // if it exceeds max. Example: 800/70 = 11 gives 11 to 13, inside 10 to 15.
        int count = Math.max(min, Math.min(max, mapSize / 70 + random.nextInt(3)));
        // Only chunks already loaded are sampled, so picking chest spots does not load new
        // terrain.
        List<Chunk> loaded = loadedArenaChunks(world, center, mapSize);
        for (int i = 0; i < count; i++) {
            positions.add(randomLoadedUnderground(world, center, loaded, random));
        }
        return positions;
    }

    private int safeHighestY(World world, int x, int z, int fallbackY) {
        if (world == null) {
            return fallbackY;
        }
        // For an unloaded chunk, uses the larger of minHeight+64 and the fallback instead of
        // querying the column.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return Math.max(world.getMinHeight() + 64, fallbackY);
        }
        return world.getHighestBlockYAt(x, z);
    }

    /**
     * Keeps a chunk when its 16x16 block range (chunk coordinate shifted left by 4) overlaps the
     * square of side mapSize around the center.
     */
    private List<Chunk> loadedArenaChunks(World world, Location center, int mapSize) {
        List<Chunk> chunks = new ArrayList<>();
        int minX = center.getBlockX() - mapSize / 2;
        int maxX = center.getBlockX() + mapSize / 2;
        int minZ = center.getBlockZ() - mapSize / 2;
        int maxZ = center.getBlockZ() + mapSize / 2;
        for (Chunk chunk : world.getLoadedChunks()) {
            int chunkMinX = chunk.getX() << 4;
            int chunkMaxX = chunkMinX + 15;
            int chunkMinZ = chunk.getZ() << 4;
            int chunkMaxZ = chunkMinZ + 15;
            if (chunkMaxX >= minX && chunkMinX <= maxX && chunkMaxZ >= minZ && chunkMinZ <= maxZ) {
                chunks.add(chunk);
            }
        }
        return chunks;
    }

    private Location randomLoadedUnderground(World world, Location center, List<Chunk> loaded, ThreadLocalRandom random) {
        int x;
        int z;
        // With no loaded chunks, positions fall within 24 blocks of the center on each axis.
        if (loaded.isEmpty()) {
            x = center.getBlockX() + random.nextInt(-24, 25);
            z = center.getBlockZ() + random.nextInt(-24, 25);
        } else {
            Chunk chunk = loaded.get(random.nextInt(loaded.size()));
            x = (chunk.getX() << 4) + random.nextInt(16);
            z = (chunk.getZ() << 4) + random.nextInt(16);
        }
        int surface = safeHighestY(world, x, z, center.getBlockY());
        // Depth below the surface is 24 to 54 (upper bound exclusive), never lower than
        // minHeight+12.
        int y = Math.max(world.getMinHeight() + 12, surface - random.nextInt(24, 55));
        Location cave = findCaveSpot(world, x, y, z);
        // Without a cave spot, the raw computed point is returned as is.
        return cave == null ? new Location(world, x, y, z) : cave;
    }

    /**
     * Scans down at most 25 blocks, stopping above minHeight+4, and returns the first passable
     * block that stands on a solid one.
     */
    private Location findCaveSpot(World world, int startX, int startY, int startZ) {
        for (int dy = 0; dy < 25; dy++) {
            int y = startY - dy;
            if (y <= world.getMinHeight() + 4) {
                break;
            }
            Block block = world.getBlockAt(startX, y, startZ);
            Block below = world.getBlockAt(startX, y - 1, startZ);
            if (block.isPassable() && below.getType().isSolid()) {
                return new Location(world, startX, y, startZ);
            }
        }
        return null;
    }

    private List<Location> readLocations(ConfigurationSection section) {
        List<Location> locations = new ArrayList<>();
        if (section == null) {
            return locations;
        }
        // Entries the codec cannot read are skipped, so later entries shift to lower indexes; save
        // writes them back under keys "0", "1" and so on.
        for (String key : section.getKeys(false)) {
            Location location = LocationCodec.read(section.getConfigurationSection(key));
            if (location != null) {
                locations.add(location);
            }
        }
        return locations;
    }

    private void writeLocations(ConfigurationSection section, List<Location> locations) {
        for (int i = 0; i < locations.size(); i++) {
            LocationCodec.write(section.createSection(String.valueOf(i)), locations.get(i));
        }
    }

    private String normalize(String name) {
        // Locale.ROOT keeps case mapping the same on every server locale, for example with the
        // Turkish dotted and dotless i.
        return name.toLowerCase(Locale.ROOT);
    }

    private UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
