/*
 * Turns a shuffled subset of an arena's loot chest locations into small themed dungeon rooms,
 * spread over server ticks. placeDungeons picks up to the configured count of locations that lie
 * in loaded chunks and queues copies of them. A repeating task then polls that queue, at most
 * max-per-tick locations per run, and passes each one with a running index to placeOne. The index
 * picks one of five themes through index % 5, which keeps the floor, hazard block, decoration and
 * guard set in step, and its parity picks barrel or chest. placeOne builds in a fixed order: room
 * shell, decorations, treasure container at the centre, then guards.
 */
package com.eltavel.loot;

import com.eltavel.arena.Arena;
import com.eltavel.config.ConfigService;
import com.eltavel.util.ItemService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public final class DungeonService {
    private final JavaPlugin plugin;
    private final ConfigService config;
    private final ItemService items;

    public DungeonService(JavaPlugin plugin, ConfigService config, ItemService items) {
        this.plugin = plugin;
        this.config = config;
        this.items = items;
    }

    /**
     * Returns null when dungeons are disabled or no candidate lies in a loaded chunk. Example: 30
     * chest locations, count 10 and max-per-tick 2 take the first 10 loaded candidates of the
     * shuffled list and place them over 5 ticks.
     */
    public BukkitTask placeDungeons(Arena arena) {
        if (!config.getBoolean("dungeons.enabled", true)) return null;
        List<Location> candidates = new ArrayList<>(arena.lootChests());
        Collections.shuffle(candidates);
        // Clamped to the range 0 to candidates.size(), so a negative setting gives 0, an empty
        // queue and a null result.
        int count = Math.max(0, Math.min(config.getInt("dungeons.count", 10), candidates.size()));
        Queue<Location> queue = new ArrayDeque<>();
        for (Location candidate : candidates) {
            if (queue.size() >= count) break;
            World world = candidate.getWorld();
            // Shifting by 4 turns block coordinates into chunk coordinates, e.g. x = -17 gives
            // chunk -2. Unloaded candidates are skipped and not counted, so fewer than count may
            // be queued.
            if (world == null || !world.isChunkLoaded(candidate.getBlockX() >> 4, candidate.getBlockZ() >> 4)) continue;
            // The clone keeps queued positions independent of the arena's own Location objects.
            queue.add(candidate.clone());
        }
        if (queue.isEmpty()) return null;
        // Forced to at least 1 so each tick makes progress on the queue.
        int maxPerTick = Math.max(1, config.getInt("dungeons.max-per-tick", 1));
        return new BukkitRunnable() {
            // Starts at 0 and counts polled locations across all runs, so themes rotate over the
            // whole batch.
            int index;
            @Override public void run() {
                for (int placed = 0; !queue.isEmpty() && placed < maxPerTick; placed++) {
                    placeOne(queue.poll(), index++);
                }
                // Checked after the loop so the task stops on the same tick as the last placement.
                if (queue.isEmpty()) cancel();
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void placeOne(Location center, int index) {
        World world = center.getWorld();
        // Checked again because the chunk may unload between queuing and this tick; a skipped
        // location still uses up its index.
        if (world == null || !world.isChunkLoaded(center.getBlockX() >> 4, center.getBlockZ() >> 4)) return;

        // Example: index 7 gives 7 % 5 = 2, i.e. polished blackstone bricks, soul sand hazards,
        // stray and zombie guards and no extra decoration.
        Material floor = switch (index % 5) {
            case 0 -> Material.DEEPSLATE_TILES;
            case 1 -> Material.STONE_BRICKS;
            case 2 -> Material.POLISHED_BLACKSTONE_BRICKS;
            case 3 -> Material.COBBLED_DEEPSLATE;
            default -> Material.CHISELED_TUFF_BRICKS;
        };
        Material danger = switch (index % 5) {
            case 0 -> Material.MAGMA_BLOCK;
            case 1 -> Material.COBWEB;
            case 2 -> Material.SOUL_SAND;
            case 3 -> Material.RAIL;
            default -> Material.COPPER_GRATE;
        };
        // The floor sits one below the centre but at least 8 above the world minimum, so the
        // five-layer room stays inside the world; with minimum -64 and centre Y -60, baseY is -56
        // instead of -61.
        int baseY = Math.max(world.getMinHeight() + 8, center.getBlockY() - 1);
        clearRoom(world, center.getBlockX(), baseY, center.getBlockZ(), floor);
        decorate(world, center.getBlockX(), baseY, center.getBlockZ(), danger, index);
        fillTreasure(world.getBlockAt(center.getBlockX(), baseY + 1, center.getBlockZ()), index);
        spawnGuards(world, center.clone().add(0.5, 1.0, 0.5), index);
    }

    /**
     * Builds a 9x9x5 box: layer 0 is all floor, the x/z = ±4 walls and the y = 4 ceiling use the
     * floor material, and the inside becomes air. Passing false skips physics updates.
     */
    private void clearRoom(World world, int centerX, int baseY, int centerZ, Material floor) {
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                for (int y = 0; y <= 4; y++) {
                    Block block = world.getBlockAt(centerX + x, baseY + y, centerZ + z);
                    boolean wall = x == -4 || x == 4 || z == -4 || z == 4 || y == 4;
                    if (y == 0) block.setType(floor, false);
                    else block.setType(wall ? floor : Material.AIR, false);
                }
            }
        }
        world.getBlockAt(centerX, baseY + 4, centerZ).setType(Material.GLOWSTONE, false);
    }

    private void decorate(World world, int centerX, int baseY, int centerZ, Material danger, int index) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // nextInt(-3, 4) yields -3 to 3, so hazards stay inside the walls. Positions may repeat,
        // and one on the centre is later replaced by the container.
        for (int i = 0; i < 9; i++) {
            int x = centerX + random.nextInt(-3, 4);
            int z = centerZ + random.nextInt(-3, 4);
            world.getBlockAt(x, baseY + 1, z).setType(danger, false);
        }
        // Themes 2 and 4 get only the hazard blocks.
        if (index % 5 == 0) {
            // Places iron bars at x = -3, -1, 1, 3 along the z = -3 row.
            for (int x = -3; x <= 3; x += 2) world.getBlockAt(centerX + x, baseY + 1, centerZ - 3).setType(Material.IRON_BARS, false);
        } else if (index % 5 == 1) {
            world.getBlockAt(centerX - 3, baseY + 1, centerZ - 3).setType(Material.SPAWNER, false);
            world.getBlockAt(centerX + 3, baseY + 1, centerZ + 3).setType(Material.SPAWNER, false);
        } else if (index % 5 == 3) {
            for (int z = -3; z <= 3; z++) world.getBlockAt(centerX, baseY + 1, centerZ + z).setType(Material.RAIL, false);
        }
    }

    /**
     * An even index gives a barrel, an odd one a chest. Fixed stacks come first, then chance-based
     * extras; upper bounds are exclusive, so iron ranges from 8 to 21.
     */
    private void fillTreasure(Block block, int index) {
        block.setType(index % 2 == 0 ? Material.BARREL : Material.CHEST, false);
        // If the block state is not a container, the block is left empty.
        if (!(block.getState() instanceof Container container)) return;
        Inventory inventory = container.getInventory();
        inventory.clear();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        inventory.addItem(new ItemStack(Material.IRON_INGOT, random.nextInt(8, 22)));
        inventory.addItem(new ItemStack(Material.GOLD_INGOT, random.nextInt(3, 10)));
        inventory.addItem(new ItemStack(Material.COOKED_BEEF, random.nextInt(6, 16)));
        inventory.addItem(new ItemStack(Material.ARROW, random.nextInt(12, 32)));
        if (random.nextInt(100) < 45) inventory.addItem(new ItemStack(Material.DIAMOND, random.nextInt(1, 4)));
        if (random.nextInt(100) < 20) inventory.addItem(new ItemStack(Material.GOLDEN_APPLE));
        // The 12% roll happens whether or not revival is enabled; both must pass.
        if (random.nextInt(100) < 12 && config.getBoolean("revival.enabled", true)) inventory.addItem(items.revivalBeacon());
        if (random.nextInt(100) < 35) inventory.addItem(items.enlightenment());
    }

    /**
     * When baseY is the centre's Y minus one, this location is the middle of the block just above
     * the container.
     */
    private void spawnGuards(World world, Location location, int index) {
        EntityType[] guards = switch (index % 5) {
            case 0 -> new EntityType[]{EntityType.SKELETON, EntityType.SPIDER};
            case 1 -> new EntityType[]{EntityType.ZOMBIE, EntityType.ZOMBIE, EntityType.SKELETON};
            case 2 -> new EntityType[]{EntityType.STRAY, EntityType.ZOMBIE};
            case 3 -> new EntityType[]{EntityType.CAVE_SPIDER, EntityType.SKELETON};
            default -> new EntityType[]{EntityType.HUSK, EntityType.SKELETON};
        };
        // Duplicate entries, as in theme 1, spawn two mobs of the same type.
        for (EntityType guard : guards) world.spawnEntity(location, guard);
    }
}
