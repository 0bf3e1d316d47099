/*
 * Runs whole matches on arena a and checks their timeline. That covers the countdown with loot, a
 * dungeon and spawn kits, the peace phase, PvP with surface damage and a shrinking border, the
 * resource point at the center, and ghosts. It also covers a delayed team revive and the stats and
 * coins written when a match ends. config() starts from short shared timings and adds per-test
 * values chosen by test-method name. Waits use either ticks(n) or awaitTrue, which polls in real
 * time, and results are read back from chat, the world, arenas.yml and a fresh query of
 * eltavel.db.
 */
package com.eltavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

class MatchTest extends PluginTest {
    /**
     * The running test's method name, read by config() to pick its overrides.
     */
    private final String test;

    MatchTest(TestInfo info) {
        test = info.getTestMethod().orElseThrow().getName();
    }

    @Override
    Map<String, Object> config() {
        Map<String, Object> config = new HashMap<>(Map.of("arena.countdown", 1, "arena.map-size", 200,
                "arena.max-teams", 2, "phases.peace-time", 1, "surface-damage.enabled", false,
                "revival.dead-team-random-revive.chance-percent", 0, "dungeons.count", 1,
                "border.warning-before", 1000, "border.shrink-interval", 5));
        config.putAll(Map.of("resource-zone.active-from-phase", 0, "resource-zone.interval-seconds", 1,
                "resource-zone.gold-chance-percent", 100, "resource-zone.diamond-chance-percent", 0));
        // Cases match test-method names, so renaming one of those tests drops its overrides
        // without an error.
        switch (test) {
            case "fightingPhaseOpensPvpHurtsTheSurfaceAndShrinksTheBorder", "matchEndedBySurfaceDamageGivesNoResourcesAfterIt" ->
                    config.put("surface-damage.enabled", true);
            case "deadTeamWithPendingRandomReviveKeepsTheMatchOpenAndFightsOn" -> config.putAll(Map.of(
                    "revival.dead-team-random-revive.chance-percent", 100, "revival.dead-team-random-revive.delay-seconds", 2));
            // A third team lets the test see first, second and third place.
            case "placementsFollowReverseEliminationOrderWithCoins321" -> config.put("arena.max-teams", 3);
            default -> { }
        }
        return config;
    }

    @Test
    void countdownStartsTheMatchWithBorderLootDungeonSpawnsItemsAndTitles() {
        World world = server.getWorld("world");
        run("pb create duo a");
        Location spawn2 = spawn(1);
        int y2 = world.getHighestBlockYAt(spawn2.getBlockX(), spawn2.getBlockZ()) + 1;
        // The block above team 2's highest surface block is made desert, which picks the dry-biome
        // start items checked at the end.
        world.setBiome(spawn2.getBlockX(), y2, spawn2.getBlockZ(), Biome.DESERT);
        for (String name : List.of("A", "B", "C", "D")) {
            run("join " + name, "as " + name + " pb join a");
        }
        run("pb start a");
        // Waits at most 60 ticks for the log line that reports loot placement.
        for (int i = 0; i < 60 && server.log().stream().noneMatch(line -> line.contains("Placed")); i++) {
            ticks(1);
        }
        // Loot is checked before the dungeon task (next tick) may build over a position.
        List<Location> loot = locations("loot-chests");
        assertFalse(loot.isEmpty());
        for (Location position : loot) {
            Block block = position.getBlock();
            assertTrue(block.getType() == Material.CHEST || block.getType() == Material.BARREL, block.getType().name());
            assertTrue(Arrays.stream(((Container) block.getState()).getInventory().getContents()).anyMatch(Objects::nonNull));
        }
        ticks(3);
        List<Location> rooms = loot.stream()
                .filter(p -> world.getBlockAt(p.getBlockX(), p.getBlockY() + 3, p.getBlockZ()).getType() == Material.GLOWSTONE).toList();
        // dungeons.count 1 gives exactly one loot position with glowstone three blocks above, the
        // dungeon room, holding a barrel on deepslate tiles with at least 8 iron.
        assertEquals(1, rooms.size());
        Block treasure = rooms.getFirst().getBlock();
        assertEquals(Material.BARREL, treasure.getType());
        assertEquals(Material.DEEPSLATE_TILES, treasure.getRelative(0, -1, 0).getType());
        assertTrue(((Container) treasure.getState()).getInventory().containsAtLeast(new ItemStack(Material.IRON_INGOT), 8));
        assertTrue(world.getEntities().stream().anyMatch(e -> e.getType() == EntityType.SKELETON));
        assertTrue(world.getEntities().stream().anyMatch(e -> e.getType() == EntityType.SPIDER));

        assertEquals(200, world.getWorldBorder().getSize());
        // The border is centered on the arena center at 0.5.
        assertEquals(0.5, world.getWorldBorder().getCenter().getX());
        for (String name : List.of("A", "B", "C", "D")) {
            assertTrue(said(name).contains("Старт через 1 сек."), name);
            assertTrue(said(name).contains("[title] Игра началась! / Мирное время: добывайте ресурсы"), name);
            assertTrue(said(name).contains("[title] Мирное время / PvP пока отключено"), name);
            assertEquals(GameMode.SURVIVAL, player(name).getGameMode());
            assertFalse(player(name).isInvulnerable());
            assertTrue(has(name, "Компас зоны") && has(name, "Радар команды"), name);
        }
        // A and C are team 1, B and D team 2 (max-teams 2).
        assertAt("A", spawn(0));
        assertAt("C", spawn(0));
        assertAt("B", spawn2);
        // B stands on the first free block above the highest one at its spawn.
        assertEquals(y2, player("B").getLocation().getBlockY());
        // Team 1 gets two steaks and no logs.
        assertEquals(2, count("A", Material.COOKED_BEEF));
        assertEquals(0, count("A", Material.OAK_LOG));
        // Team 2 spawns in a desert: the dry-biome set instead of steaks.
        assertEquals(10, count("D", Material.COOKED_BEEF));
        assertEquals(5, count("D", Material.OAK_LOG));
        assertEquals(1, count("D", Material.OAK_SAPLING));
    }

    @Test
    void fightingPhaseOpensPvpHurtsTheSurfaceAndShrinksTheBorder() throws Exception {
        startDuo("a", "A", "B", "C");
        // B goes to height 50 at its own spawn, below the safe depth; C goes to x 130, past the
        // 200-block border whose edge is at 100.5.
        run("move B " + spawn(1).getX() + " 50 " + spawn(1).getZ(), "move C 130 50 0.5");
        awaitTrue(() -> said("A").contains("PvP включено!"), 5);
        long fightStart = System.currentTimeMillis();
        assertTrue(said("A").contains("Мирное время закончилось. Поверхность теперь опасна!"));
        run("hit A B 2");
        // Once PvP is on, a hit of 2 takes B from 20 to 18.
        assertEquals(18, player("B").getHealth());

        awaitTrue(() -> player("A").getHealth() < 20, 3);
        // The first surface damage takes A from 20 straight to 10.
        assertEquals(10, player("A").getHealth());
        assertTrue(said("A").contains("[actionbar] Поверхность опасна!"));
        assertTrue(said("A").contains("Зона сузится через 1000 сек."));
        // A goes below the safe depth at its spawn, where no more surface damage reaches it.
        run("move A " + spawn(0).getX() + " 50 " + spawn(0).getZ());
        assertTrue(said("C").contains("[actionbar] Вы вне зоны! Вернитесь внутрь."));
        assertFalse(said("A").contains("[actionbar] Вы вне зоны!"));

        awaitTrue(() -> said("A").contains("Зона сужается!"), 35);
        // shrink-interval 5 is raised to the 30 s minimum.
        assertTrue(System.currentTimeMillis() - fightStart >= 29_000);
        World world = server.getWorld("world");
        // The shrink halves the border from 200 to 100.
        assertEquals(100, world.getWorldBorder().getSize());
        Location center = world.getWorldBorder().getCenter();
        // The new center lies within 22 blocks of the old one on each axis.
        assertTrue(Math.abs(center.getX() - 0.5) <= 22 && Math.abs(center.getZ() - 0.5) <= 22);
        // The zone compass now points at the new center.
        assertEquals(center.getBlockX(), player("A").getCompassTarget().getBlockX());
        assertTrue(count("A", Material.FILLED_MAP) >= 1);
        // Below the safe depth nobody took surface damage during the wait.
        assertEquals(10, player("A").getHealth());
        assertEquals(18, player("B").getHealth());
    }

    @Test
    void holderOfTheArenaCenterGlowsAndGetsResources() throws Exception {
        startDuo("a", "A", "B");
        run("move A 0.5 65 0.5");
        // With an interval of 1 second and gold at 100 percent, the holder at the center gets iron
        // and gold within a few seconds and no diamonds, whose chance is 0.
        awaitTrue(() -> count("A", Material.IRON_INGOT) > 0, 6);
        assertTrue(player("A").hasPotionEffect(PotionEffectType.GLOWING));
        assertTrue(said("A").contains("[actionbar] Вы контролируете ресурсную точку"));
        assertTrue(count("A", Material.GOLD_INGOT) > 0);
        assertEquals(0, count("A", Material.DIAMOND));
        // B, away from the point, neither glows nor gets resources.
        assertFalse(player("B").hasPotionEffect(PotionEffectType.GLOWING));
        assertEquals(0, count("B", Material.IRON_INGOT));
    }

    @Test
    void matchEndedBySurfaceDamageGivesNoResourcesAfterIt() throws Exception {
        startDuo("a", "A", "B");
        // A holds the point below the safe depth while B is worn down on the surface.
        run("move A 0.5 58 0.5");
        awaitTrue(() -> said("A").contains("[title] Победа! / Победила Команда 1 - Красная"), 6);
        assertEquals(0, count("A", Material.IRON_INGOT), "restored to the empty inventory A joined with");
    }

    @Test
    void enemiesFightOnlyAfterPeaceAndLethalHitsMakeGhostsWithStats() throws Exception {
        startDuo("a", "A", "B", "C", "D");
        run("hit A B 5");
        // Before PvP opens, a hit does no damage.
        assertEquals(20, player("B").getHealth());
        awaitTrue(() -> said("A").contains("PvP включено!"), 5);
        run("hit A B 5");
        assertEquals(15, player("B").getHealth());
        run("hit A B 20");
        assertEquals(GameMode.SPECTATOR, player("B").getGameMode());
        // A lethal hit makes B a ghost at full health instead of dying.
        assertEquals(20, player("B").getHealth());
        assertTrue(has("B", "Навигация призрака"));
        assertTrue(said("C").contains("B выбыл. Живых осталось: 3"));
        // The kill and death are saved at once, while the match count stays 0 until the match
        // ends.
        assertEquals("1 0 0 0 0 0", stats("A"));
        assertEquals("0 1 0 0 0 0", stats("B"));
        // D keeps team 2 alive, so the match goes on.
        assertEquals(GameMode.SURVIVAL, player("D").getGameMode());
        assertEquals(200, server.getWorld("world").getWorldBorder().getSize());
    }

    @Test
    void lastTeamStandingWinsGetsRewardsAndEveryoneIsRestored() {
        run("pb create duo a", "join A", "give A dirt 3", "join B");
        match("A", "B");
        // 30 damage is lethal at 20 health, which leaves team 1 as the winner.
        run("damage B 30");
        for (String name : List.of("A", "B")) {
            assertTrue(said(name).contains("[title] Победа! / Победила Команда 1 - Красная"), name);
            assertTrue(said(name).contains("[sound] UI_TOAST_CHALLENGE_COMPLETE"), name);
            assertEquals(GameMode.SURVIVAL, player(name).getGameMode());
            assertEquals(server.getWorld("world").getSpawnLocation().getY(), player(name).getLocation().getY());
            assertEquals(name, player(name).getPlayerListName());
        }
        assertTrue(server.getWorld("world").getEntities().stream().anyMatch(e -> e.getType() == EntityType.FIREWORK_ROCKET));
        // The dirt A held before joining is back.
        assertEquals(3, count("A", Material.DIRT));
        assertFalse(has("A", "Компас зоны"));
        assertEquals(60_000_000, server.getWorld("world").getWorldBorder().getSize());
        // kills deaths wins matches streak coins
        assertEquals("0 0 1 1 1 3", stats("A"));
        // The winner gets 3 coins and the runner-up 2; both count one match, only the winner gets
        // a win and a streak, and B's death is counted too.
        assertEquals("0 1 0 1 0 2", stats("B"));

        match("A", "B");
        run("damage A 30");
        // In the rematch B wins: A's streak falls to 0 and its coins reach 3 + 2 = 5, while B
        // reaches 2 + 3 = 5 with a streak of 1.
        assertEquals("0 1 1 2 0 5", stats("A"));
        assertEquals("0 1 1 2 1 5", stats("B"));
    }

    @Test
    void canDamageRefusesTeammatesGhostsAndSpectators() throws Exception {
        startDuo("a", "A", "B", "C", "D");
        awaitTrue(() -> said("A").contains("PvP включено!"), 5);
        // C is A's teammate, so the hit is refused.
        run("hit A C 3");
        assertEquals(20, player("C").getHealth());
        run("damage D 30");
        assertEquals(GameMode.SPECTATOR, player("D").getGameMode());
        // D, now a ghost, cannot hurt anyone.
        run("hit D A 3");
        assertEquals(20, player("A").getHealth());
        run("join E");
        // E joins mid-match as a spectator and also cannot hurt players.
        assertTrue(said("E").contains("Вы наблюдаете за матчем."));
        run("hit E A 3");
        assertEquals(20, player("A").getHealth());
        run("hit A B 3");
        // Only the hit on an enemy counts: B loses 3.
        assertEquals(17, player("B").getHealth());
    }

    @Test
    void deadTeamWithPendingRandomReviveKeepsTheMatchOpenAndFightsOn() {
        startDuo("a", "A", "B");
        run("damage B 30");
        // At a 100 percent chance, the emptied team is granted a return.
        assertTrue(said("A").contains("Команда получила шанс на подземное возвращение!"));
        ticks(30);
        // The ticker's winner check ran but waits for the revive (due after 40 ticks).
        assertEquals(GameMode.SPECTATOR, player("B").getGameMode());
        assertTrue(has("A", "Компас зоны"));
        assertEquals(200, server.getWorld("world").getWorldBorder().getSize());
        ticks(15);
        assertTrue(said("A").contains("Команда вернулась под землей!"));
        assertEquals(GameMode.SURVIVAL, player("B").getGameMode());
        // B returns underground at y 37 with 16 torches and a stone pickaxe, and without the ghost
        // item.
        assertEquals(37, player("B").getLocation().getBlockY());
        assertEquals(16, count("B", Material.TORCH));
        assertEquals(1, count("B", Material.STONE_PICKAXE));
        assertFalse(has("B", "Навигация призрака"));
        run("damage B 5");
        assertEquals(15, player("B").getHealth(), "the returned player can be hurt again");
        assertEquals(200, server.getWorld("world").getWorldBorder().getSize());

        run("damage A 30");
        // A's death leaves team 2 as the winner: B keeps its earlier death and gets the win and 3
        // coins, while A gets 2.
        assertEquals("0 1 1 1 1 3", stats("B"));
        assertEquals("0 1 0 1 0 2", stats("A"));
        assertEquals(60_000_000, server.getWorld("world").getWorldBorder().getSize());
    }

    @Test
    void placementsFollowReverseEliminationOrderWithCoins321() {
        startDuo("a", "A", "B", "C");
        // B's team is out first, yet the border stays because two teams remain.
        run("damage B 30");
        assertEquals(200, server.getWorld("world").getWorldBorder().getSize());
        run("damage C 30");
        assertEquals("0 0 1 1 1 3", stats("A"));
        assertEquals("0 1 0 1 0 2", stats("C"));
        // Placement runs in reverse order of elimination: A first with 3 coins, C second with 2,
        // and B, out first, third with 1.
        assertEquals("0 1 0 1 0 1", stats("B"));
    }

    /** Joins the online players to arena a and runs the countdown into the peace phase. */
    private void match(String... names) {
        for (String name : names) {
            run("as " + name + " pb join a");
        }
        run("pb start a");
        ticks(45);
    }

    private void awaitTrue(BooleanSupplier done, double maxSeconds) throws InterruptedException {
        // Polls every 0.05 s of real time, up to maxSeconds * 20 checks, then asserts once more so
        // a timeout fails with its limit in the message.
        for (int i = 0; i < maxSeconds * 20 && !done.getAsBoolean(); i++) {
            seconds(0.05);
        }
        assertTrue(done.getAsBoolean(), "not within " + maxSeconds + " s");
    }

    private List<Location> locations(String key) {
        // Entries come in the file's key order, so spawn(0) is the first saved team spawn.
        var section = yaml("arenas.yml").getConfigurationSection("arenas.a." + key);
        return section.getKeys(false).stream().map(i -> new Location(server.getWorld("world"),
                section.getDouble(i + ".x", 0), section.getDouble(i + ".y", 0), section.getDouble(i + ".z", 0))).toList();
    }

    private Location spawn(int index) {
        return locations("team-spawns").get(index);
    }

    /**
     * Only x and z are compared, since y depends on the terrain height.
     */
    private void assertAt(String name, Location expected) {
        Location at = player(name).getLocation();
        assertEquals(expected.getX(), at.getX(), name);
        assertEquals(expected.getZ(), at.getZ(), name);
    }

    /**
     * Matches an item whose printed form contains the text, such as its display name.
     */
    private boolean has(String name, String itemName) {
        return Arrays.stream(player(name).getInventory().getContents())
                .anyMatch(item -> item != null && item.toString().contains(itemName));
    }

    /** kills, deaths, wins, matches, win streak and coins as the database holds them. */
    private String stats(String name) {
        // A separate connection reads whatever the plugin has written so far.
        try (var connection = DriverManager.getConnection("jdbc:sqlite:" + dataFile("eltavel.db"));
             var statement = connection.prepareStatement(
                     "SELECT kills, deaths, wins, matches, win_streak, coins FROM player_stats WHERE uuid = ?")) {
            statement.setString(1, player(name).getUniqueId().toString());
            try (ResultSet row = statement.executeQuery()) {
                // A missing row fails the test instead of giving zeros.
                assertTrue(row.next(), "no stats for " + name);
                return row.getInt(1) + " " + row.getInt(2) + " " + row.getInt(3) + " " + row.getInt(4) + " "
                        + row.getInt(5) + " " + row.getInt(6);
            }
        } catch (java.sql.SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
