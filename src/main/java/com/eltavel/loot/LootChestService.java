/*
 * Refills each loot chest location of an arena with a barrel or chest holding nine randomly sized
 * item stacks. placeChests walks the locations and placeContainer picks the block type by the
 * configured barrel chance. It then empties the block above, clears the inventory and drops each
 * stack from randomLoot into a random slot.
 */
package com.eltavel.loot;

import com.eltavel.arena.Arena;
import com.eltavel.config.ConfigService;
import com.eltavel.util.ItemService;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class LootChestService {
    private final JavaPlugin plugin;
    private final ConfigService config;
    private final ItemService items;

    public LootChestService(JavaPlugin plugin, ConfigService config, ItemService items) {
        this.plugin = plugin;
        this.config = config;
        this.items = items;
    }

    public void placeChests(Arena arena) {
        if (!config.getBoolean("loot.enabled", true)) return;
        for (Location location : arena.lootChests()) {
            placeContainer(location);
        }
        // The logged count is the full list size, including locations skipped because their world
        // is null.
        plugin.getLogger().info("Placed " + arena.lootChests().size() + " loot chests for arena " + arena.name() + ".");
    }

    private void placeContainer(Location location) {
        if (location.getWorld() == null) return;
        Block block = location.getBlock();
        // Clamped to 0–100, so 0 never gives a barrel and 100 always does.
        int barrelChance = Math.max(0, Math.min(100, config.getInt("loot.barrel-chance", 35)));
        block.setType(ThreadLocalRandom.current().nextInt(100) < barrelChance ? Material.BARREL : Material.CHEST, false);
        block.getRelative(0, 1, 0).setType(Material.AIR, false);
        if (!(block.getState() instanceof Container container)) return;
        Inventory inventory = container.getInventory();
        inventory.clear();
        for (ItemStack item : randomLoot()) {
            // Slots are drawn independently; an item drawn into an occupied slot replaces the
            // earlier one.
            int slot = ThreadLocalRandom.current().nextInt(inventory.getSize());
            inventory.setItem(slot, item);
        }
    }

    /**
     * Always returns nine stacks in a fixed order. The bow has a 50% chance of Power I; the
     * pickaxe is iron 30% of the time and has a 25% chance of Efficiency I. The last entry is
     * enlightenment 22% of the time, otherwise 4 to 9 lapis.
     */
    private List<ItemStack> randomLoot() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        ItemStack bow = new ItemStack(Material.BOW);
        if (random.nextBoolean()) bow.addUnsafeEnchantment(Enchantment.POWER, 1);
        ItemStack pickaxe = new ItemStack(random.nextInt(100) < 30 ? Material.IRON_PICKAXE : Material.STONE_PICKAXE);
        if (random.nextInt(100) < 25) pickaxe.addUnsafeEnchantment(Enchantment.EFFICIENCY, 1);
        ItemStack rare = random.nextInt(100) < 22 ? items.enlightenment() : new ItemStack(Material.LAPIS_LAZULI, random.nextInt(4, 10));
        return List.of(
                new ItemStack(Material.IRON_INGOT, random.nextInt(4, 13)),
                new ItemStack(Material.GOLD_INGOT, random.nextInt(2, 8)),
                new ItemStack(Material.DIAMOND, random.nextInt(1, 4)),
                new ItemStack(Material.COOKED_BEEF, random.nextInt(4, 12)),
                new ItemStack(Material.APPLE, random.nextInt(2, 8)),
                new ItemStack(Material.ARROW, random.nextInt(8, 24)),
                bow,
                pickaxe,
                rare
        );
    }
}
