/*
 * Drives /pb and its subcommands through command strings such as join, as, move, give and tab. The
 * tests check replies, arenas.yml, blocks built in the world, game modes, inventories and the
 * SQLite file. The helpers read console output, saved arena sections and blocks beside an arena
 * lobby. The sql helper writes rows straight into eltavel.db, so stats and top can be checked
 * against known numbers.
 */
package com.eltavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CommandTest extends PluginTest {
    /**
     * These overrides hold for every test here: a one-second countdown, a 200-block map that sets
     * the spawn radius checked below, no surface damage and no random revive, so nothing but the
     * commands changes a player's state.
     */
    @Override
    Map<String, Object> config() {
        // Two teams: a solo arena is full with two players, a third duo player joins team 1.
        return Map.of("arena.countdown", 1, "arena.map-size", 200, "arena.max-teams", 2,
                "surface-damage.enabled", false, "revival.dead-team-random-revive.chance-percent", 0);
    }

    private List<String> console() {
        return server.getConsoleSender().received();
    }

    /**
     * Null when the saved file holds no section for the arena, which the delete and reload checks
     * rely on.
     */
    private ConfigurationSection arena(String name) {
        return yaml("arenas.yml").getConfigurationSection("arenas." + name);
    }

    private Set<String> arenaNames() {
        return yaml("arenas.yml").getConfigurationSection("arenas").getKeys(false);
    }

    /**
     * Looks at the block dx blocks along x and dy blocks above the lobby, with the lobby x floored
     * to a block; dy -1 is the floor under the lobby and dx 3 is three blocks over, where the
     * create test expects the bedrock wall.
     */
    private Material lobbyBlock(ConfigurationSection arena, int dx, int dy) {
        return server.getWorld("world").getBlockAt((int) Math.floor(arena.getDouble("lobby.x", 0)) + dx,
                arena.getInt("lobby.y", 0) + dy, (int) Math.floor(arena.getDouble("lobby.z", 0))).getType();
    }

    /**
     * Completions come back as one logged line, such as completions: [a1, b1], so the last log
     * line is the answer.
     */
    private String tab(String line) {
        run("tab " + line);
        return server.log().getLast();
    }

    /**
     * containsAtLeast sums stacks similar to a plain stack of the type, so renamed or enchanted
     * items of that type do not count.
     */
    private boolean has(String name, Material type, int amount) {
        return player(name).getInventory().containsAtLeast(new ItemStack(type), amount);
    }

    /**
     * A separate connection to the plugin's database file; with autocommit on, the rows it writes
     * are visible to the plugin's own later queries.
     */
    private void sql(String statement) throws Exception {
        try (var connection = DriverManager.getConnection("jdbc:sqlite:" + dataFile("eltavel.db"))) {
            connection.createStatement().executeUpdate(statement);
        }
    }

    @Test
    void helpIsShownForNoWordHelpAndUnknownWord() {
        // A bare pb, pb help and an unknown word each print the whole help, so its header appears
        // three times and the last copy ends with the stats line.
        run("pb", "pb help", "pb frobnicate");
        assertEquals(3, console().stream().filter("EltaVel commands"::equals).count());
        assertEquals("/pb stats - статистика", lastConsole());
    }

    @Test
    void createBuildsCubeSpawnsOnCircleUndergroundLootAndSaves() {
        run("pb create duo a1");
        assertEquals("[EltaVel] Арена a1 создана.", lastConsole());
        ConfigurationSection a1 = arena("a1");
        assertEquals("duo", a1.getString("mode"));
        // The lobby sits in a bedrock cube: the block below the lobby and the one three blocks
        // away are bedrock, and the lobby block itself is air.
        assertEquals(Material.BEDROCK, lobbyBlock(a1, 0, -1));
        assertEquals(Material.BEDROCK, lobbyBlock(a1, 3, 0));
        assertEquals(Material.AIR, lobbyBlock(a1, 0, 0));
        assertEquals(2, a1.getConfigurationSection("team-spawns").getKeys(false).size());
        for (String i : a1.getConfigurationSection("team-spawns").getKeys(false)) {
            // Radius max(24, 200/2 - 42) = 58 around the center.
            double dx = a1.getDouble("team-spawns." + i + ".x", 0) - a1.getDouble("center.x", 0);
            double dz = a1.getDouble("team-spawns." + i + ".z", 0) - a1.getDouble("center.z", 0);
            assertEquals(58, Math.hypot(dx, dz), 1.0);
        }
        Set<String> loot = a1.getConfigurationSection("loot-chests").getKeys(false);
        assertTrue(loot.size() >= 10, loot.toString());
        for (String i : loot) {
            assertTrue(a1.getDouble("loot-chests." + i + ".y", 99) < 60, "underground");
        }
    }

    @Test
    void deleteClearsCubeAndSavesAndReportsUnknownArena() {
        run("pb create solo a1");
        // Read before the delete, because the lobby coordinates are still needed after the entry
        // has left the file.
        ConfigurationSection a1 = arena("a1");
        run("pb delete a1");
        assertEquals("[EltaVel] Арена a1 удалена.", lastConsole());
        assertEquals(Material.AIR, lobbyBlock(a1, 0, -1));
        assertNull(arena("a1"));
        run("pb delete a1");
        assertEquals("[EltaVel] Арена не найдена.", lastConsole());
    }

    @Test
    void setspawnStoresThePlayersPositionForTheTeam() {
        // The op player moves to 20, 70, -15 first, and the spawn is taken from wherever they
        // stand.
        run("join Ann op", "pb create solo a1", "move Ann 20 70 -15", "as Ann pb setspawn a1 2");
        assertEquals("Спавн команды 2 установлен для a1.", last("Ann"));
        // Team numbers are typed from 1 but stored from 0, so team 2 lands under team-spawns.1; x
        // and z are stored exactly as the player stood, with no half-block shift.
        assertEquals(20.0, arena("a1").getDouble("team-spawns.1.x", 0));
        assertEquals(-15.0, arena("a1").getDouble("team-spawns.1.z", 0));
    }

    @Test
    void setcenterMovesCenterAndRegeneratesSpawnsAndLoot() {
        run("join Ann op", "as Ann pb create solo a1", "move Ann 40 70 40", "as Ann pb setcenter");
        assertEquals("Центр арены обновлён: a1", last("Ann"));
        ConfigurationSection a1 = arena("a1");
        assertEquals(40.0, a1.getDouble("center.x", 0), "the player's own position");
        // Spawns are rebuilt around the new center: team 0 sits 58 blocks out on x from 40, at the
        // block middle 98.5, and keeps the center's z, at the block middle 40.5.
        assertEquals(98.5, a1.getDouble("team-spawns.0.x", 0));
        assertEquals(40.5, a1.getDouble("team-spawns.0.z", 0));
        assertEquals(0.5, a1.getDouble("lobby.x", 0), "the lobby stays");
        for (String i : a1.getConfigurationSection("loot-chests").getKeys(false)) {
            // Every loot chest stays within 116 blocks of the new center on x, twice the 58-block
            // radius.
            assertTrue(Math.abs(a1.getDouble("loot-chests." + i + ".x", 0) - 40) <= 116);
        }
    }

    @Test
    void startCountsDownIntoTheMatch() {
        run("pb create duo a1", "join Ann", "join Bob", "as Ann pb join a1", "as Bob pb join a1", "pb start a1");
        assertEquals("Запуск арены a1.", lastConsole());
        // The one-second countdown needs 20 ticks; 45 gives it room to finish and start the match.
        ticks(45);
        assertTrue(said("Ann").contains("Старт через 1 сек."));
        assertTrue(said("Bob").contains("[title] Игра началась!"));
        assertEquals(GameMode.SURVIVAL, player("Ann").getGameMode());
        assertEquals(200.0, server.getWorld("world").getWorldBorder().getSize());
        run("pb start nope");
        assertEquals("[EltaVel] Арена не найдена.", lastConsole());
    }

    @Test
    void stopRestoresPlayersAndResetsBorder() {
        startDuo("a1", "Ann", "Bob");
        run("pb stop a1");
        assertEquals("Матч остановлен.", lastConsole());
        Location at = player("Ann").getLocation();
        // Stopping restores each player's saved state, which puts Ann back at 0.5, 65, 0.5.
        assertEquals(List.of(0.5, 65.0, 0.5), List.of(at.getX(), at.getY(), at.getZ()));
        // 60,000,000 is the world border's default size, so the match border has been removed.
        assertEquals(60_000_000, server.getWorld("world").getWorldBorder().getSize());
        run("pb stop a1");
        assertEquals("Активный матч не найден.", lastConsole());
    }

    @Test
    void joinPutsPlayerInLeastFilledTeamInLobbyAndRefusesFullArena() {
        run("pb create duo a1", "join Ann", "give Ann dirt 3", "join Bob", "as Ann pb join a1", "as Bob pb join a1");
        assertEquals("[EltaVel] Вы вошли на арену a1.", last("Ann"));
        assertEquals(GameMode.ADVENTURE, player("Ann").getGameMode());
        assertEquals(arena("a1").getInt("lobby.y", 0), player("Ann").getLocation().getY());
        // Joining saves the player's state and puts lobby items in place of the old inventory,
        // wool in slot 3 and a chest in slot 5, so the dirt is gone until leaving.
        assertEquals(Material.WHITE_WOOL, player("Ann").getInventory().getItem(3).getType());
        assertEquals(Material.CHEST, player("Ann").getInventory().getItem(5).getType());
        assertFalse(has("Ann", Material.DIRT, 1));
        // Each joiner goes to the team with the fewest players, so Ann gets team 1 and Bob team 2.
        assertTrue(said("Ann").contains("Вы в Команда 1"));
        assertTrue(said("Bob").contains("Вы в Команда 2"));
        // A solo arena with max-teams 2 holds two players; Eve, the third, is refused and keeps
        // survival mode.
        run("pb create solo s1", "join Cat", "join Dan", "join Eve", "as Cat pb join s1", "as Dan pb join s1", "as Eve pb join s1");
        assertTrue(said("Eve").contains("Арена заполнена."));
        assertEquals("Не удалось войти на арену.", last("Eve"));
        assertEquals(GameMode.SURVIVAL, player("Eve").getGameMode());
    }

    @Test
    void leaveRestoresInLobbyAndMakesAGhostInRunningMatch() {
        run("pb create duo a1", "join Ann", "give Ann dirt 3", "as Ann pb join a1", "as Ann pb leave");
        assertEquals("[EltaVel] Вы покинули арену.", last("Ann"));
        // Leaving from the lobby restores the saved inventory, game mode and position.
        assertTrue(has("Ann", Material.DIRT, 3));
        assertEquals(GameMode.SURVIVAL, player("Ann").getGameMode());
        assertEquals(65.0, player("Ann").getLocation().getY());
        // With three players the match goes on after one leaves, so leaving turns Ann into a
        // spectating ghost instead of restoring her.
        startDuo("a2", "Ann", "Bob", "Cat");
        run("as Ann pb leave");
        assertTrue(said("Ann").contains("Вы выбыли и стали призраком."));
        assertEquals(GameMode.SPECTATOR, player("Ann").getGameMode());
    }

    @Test
    void lastPlayerLeavingDuringCountdownStopsThatGameSoTheNextJoinIsFresh() {
        // Fay is the only player when the countdown starts, and she leaves during it; Gil then
        // joins s1 and must find a new lobby, not the countdown Fay left.
        run("pb create solo s1", "join Fay", "join Gil", "give Gil obsidian 2", "as Fay pb join s1", "pb start s1",
                "as Fay pb leave", "as Gil pb join s1");
        ticks(60);
        run("as Gil pb leave");
        assertEquals(GameMode.SURVIVAL, player("Gil").getGameMode());
        assertTrue(has("Gil", Material.OBSIDIAN, 2));
        // No loot placement line in the log shows the stopped countdown never reached match start.
        assertTrue(server.log().stream().noneMatch(line -> line.contains("Placed")), "no loot for the stopped game");
    }

    @Test
    void reloadRereadsConfigAndArenasAndReappliesRecipeAndGameRule() {
        run("pb create solo a1");
        YamlConfiguration arenas = yaml("arenas.yml");
        // The arena is removed from the file only and the recipe from the server only, so the
        // reload has to reread the file and register the recipe again.
        arenas.set("arenas.a1", null);
        save(arenas, dataFile("arenas.yml"));
        NamespacedKey recipe = new NamespacedKey(plugin, "revival_beacon");
        server.removeRecipe(recipe);
        // Setting the config value is followed by the reload reply checked on the next line.
        setConfig("match-options.locator-bar-enabled", true);
        assertEquals("EltaVel перезагружен.", lastConsole());
        assertEquals(true, server.getWorld("world").getGameRuleValue(GameRule.LOCATOR_BAR));
        assertNotNull(server.getRecipe(recipe));
        run("pb delete a1");
        assertEquals("[EltaVel] Арена не найдена.", lastConsole());
    }

    @Test
    void spectateGivesGhostTheMenuAndPutsAdminAtFirstLivingPlayer() {
        run("join Op op", "join Dan");
        startDuo("a1", "Ann", "Bob", "Cat");
        // Ann leaves the running match to become a ghost before she spectates; Dan has no op and
        // is refused.
        run("as Ann pb leave", "as Ann pb spectate", "as Op pb spectate a1", "as Dan pb spectate a1");
        assertEquals("EltaVel Spectate", player("Ann").getOpenInventory().getTitle());
        assertEquals(GameMode.SPECTATOR, player("Op").getGameMode());
        // Team 1's first living member is Cat, Ann being a ghost.
        assertEquals(0.0, player("Op").getLocation().distanceSquared(player("Cat").getLocation()));
        assertEquals("Нет прав.", last("Dan"));
    }

    @Test
    void settingsOpensAdminMenuForPlayerAndSummaryForConsole() {
        run("join Op op", "join Ann", "as Op pb settings", "as Ann pb settings");
        assertEquals("EltaVel Admin", player("Op").getOpenInventory().getTitle());
        assertEquals("Нет прав.", last("Ann"));
        run("pb create solo a1", "as Ann pb join a1", "pb settings");
        String text = String.join("\n", console());
        // The console gets a text summary in place of the GUI: modes, max teams and arena names,
        // then each arena's state and each team's living and ghost counts.
        assertTrue(text.contains("Modes: solo=true, duo=true, trio=true, wall=true\nMax teams: 2\nArenas: a1\na1 Лобби"), text);
        // Ann waits in the a1 lobby, so the red team shows one living player and no ghosts.
        assertTrue(lastConsole().endsWith("Красная живые=1 призраки=0"), lastConsole());
    }

    @Test
    void coinsShowsBalanceAndAdminGivesAndTakes() {
        run("join Ann", "as Ann pb coins");
        assertEquals("[EltaVel] Ваш баланс: 0 Poop Coins", last("Ann"));
        run("pb coins give Ann 7", "pb coins take Ann 2", "as Ann pb coins");
        // take reports the change as a negative amount; 7 - 2 leaves 5.
        assertEquals("Баланс Ann изменён на -2.", lastConsole());
        assertEquals("[EltaVel] Ваш баланс: 5 Poop Coins", last("Ann"));
    }

    @Test
    void coinsRefusesNonAdminsBadUsageAndConsoleBalance() {
        run("join Ann", "as Ann pb coins give Ann 5");
        assertEquals("Нет прав.", last("Ann"));
        // An unknown action gives the general usage, a missing amount gives the take usage, and a
        // word where a number belongs names the bad argument.
        run("as Ann pb coins steal");
        assertEquals("Использование: /pb coins [give|take] <игрок> <amount>", last("Ann"));
        run("pb coins take Ann");
        assertEquals("Использование: /pb coins take <игрок> <amount>", lastConsole());
        run("pb coins give Ann lots");
        assertEquals("Некорректное число: amount", lastConsole());
        run("pb coins");
        assertEquals("Эта команда доступна только игроку.", lastConsole());
        run("as Ann pb coins");
        assertEquals("[EltaVel] Ваш баланс: 0 Poop Coins", last("Ann"));
    }

    @Test
    void statsShowsOwnOrNamedPlayersRecord() throws Exception {
        run("join Ann", "pb coins give Ann 4");
        // The UPDATE matches on name, so it relies on the row the earlier commands wrote for Ann;
        // coins stay at the 4 given.
        sql("UPDATE player_stats SET kills=3, deaths=2, wins=1, matches=5, win_streak=1 WHERE name='Ann'");
        run("as Ann pb stats");
        List<String> got = player("Ann").received();
        assertEquals(List.of("Статистика Ann", "Kills: 3 Deaths: 2 Wins: 1 Matches: 5", "Win streak: 1 Coins: 4"),
                got.subList(got.size() - 3, got.size()));
        run("pb stats Ann");
        assertEquals("Win streak: 1 Coins: 4", lastConsole());
    }

    @Test
    void topListsTenBestByWinsThenKills() throws Exception {
        for (int i = 0; i <= 10; i++) {
            // Rows P0 to P10 get wins i / 2 and kills i, so pairs share wins: P9 and P8 both have
            // 4 and are ordered by kills, 9 then 8.
            sql("INSERT INTO player_stats(uuid, name, wins, kills) VALUES('" + UUID.randomUUID() + "', 'P" + i + "', " + i / 2 + ", " + i + ")");
        }
        run("pb top");
        // The header and ten entries are the last 11 console lines; P0, with no wins and no kills,
        // is the eleventh best and is left out.
        List<String> lines = console().subList(console().size() - 11, console().size());
        assertEquals("Топ EltaVel", lines.get(0));
        assertEquals("1. P10 Wins: 5 Kills: 10", lines.get(1));
        assertEquals("2. P9 Wins: 4 Kills: 9", lines.get(2));
        assertEquals("10. P1 Wins: 0 Kills: 1", lines.get(10));
    }

    @Test
    void kitsOpensShopUnlessLobbySelectionIsOff() {
        run("join Ann", "as Ann pb kits");
        assertEquals("EltaVel Kits", player("Ann").getOpenInventory().getTitle());
        player("Ann").closeInventory();
        setConfig("kits.allow-lobby-selection", false);
        run("as Ann pb kits");
        assertEquals("Выбор китов в лобби отключён админом.", last("Ann"));
        assertNull(player("Ann").getOpenInventory());
    }

    @Test
    void teamOpensSelectorOnlyInAnArena() {
        run("pb create duo a1", "join Ann", "join Bob", "as Ann pb join a1", "as Ann pb team", "as Bob pb team");
        assertEquals("EltaVel Teams", player("Ann").getOpenInventory().getTitle());
        assertEquals("Вы не на арене.", last("Bob"));
    }

    @Test
    void reviveOpensMenuAndRevivesNamedAllyForDiamondsAndObsidian() {
        startDuo("a1", "Ann", "Bob", "Cat");
        // Cat leaving makes a ghost on Ann's team, the ally revived below.
        run("as Cat pb leave", "as Ann pb revive");
        assertEquals("EltaVel Revive", player("Ann").getOpenInventory().getTitle());
        run("as Ann pb revive Zed");
        assertEquals("Игрок не найден.", last("Ann"));
        run("give Ann diamond 5", "as Ann pb revive Cat");
        // Five diamonds without obsidian fall short of the price of 4 diamonds and 2 obsidian.
        assertEquals("Нужно 4 алмаза и 2 обсидиана.", last("Ann"));
        assertTrue(has("Ann", Material.DIAMOND, 5), "a refused revive costs nothing");
        run("give Ann obsidian 2", "as Ann pb revive Cat");
        assertEquals("[EltaVel] Вы возродили Cat.", last("Ann"));
        assertEquals(GameMode.SURVIVAL, player("Cat").getGameMode());
        // A paid revive takes exactly 4 diamonds and both obsidian, leaving one diamond.
        assertTrue(has("Ann", Material.DIAMOND, 1) && !has("Ann", Material.DIAMOND, 2));
        assertFalse(has("Ann", Material.OBSIDIAN, 1));
    }

    @Test
    void tabCompletesSubcommandsModesArenasActionsAndPlayers() {
        run("pb create duo a1", "pb create solo b1", "join Ann");
        assertEquals("completions: [create, delete, setspawn, setcenter, start, stop, join, leave, reload, spectate, "
                + "settings, coins, stats, top, kits, team, revive]", tab("console pb "));
        // The prefix matches regardless of case, so S gives every subcommand that starts with s.
        assertEquals("completions: [setspawn, setcenter, start, stop, spectate, settings, stats]", tab("console pb S"));
        assertEquals("completions: [trio]", tab("console pb create t"));
        assertEquals("completions: [a1, b1]", tab("console pb join "));
        assertEquals("completions: [take]", tab("console pb coins t"));
        assertEquals("completions: [Ann]", tab("console pb coins give a"));
        assertEquals("completions: [Ann]", tab("Ann pb revive "));
        assertEquals("completions: []", tab("console pb setspawn "));
    }

    @Test
    void createParsesModeWordOnlyBeforeANameAndRefusesBadRequests() {
        // A mode word counts as the mode only when a name follows it, so pb create duo makes an
        // arena named duo in solo mode; the words of a name are joined with underscores and
        // lowercased.
        run("pb create duo", "pb create duo big hall", "pb create my arena");
        assertEquals("solo", arena("duo").getString("mode"));
        assertEquals("duo", arena("big_hall").getString("mode"));
        assertEquals("solo", arena("my_arena").getString("mode"));
        run("pb create trio BIG_HALL");
        // BIG_HALL lowercases to big_hall, which already exists.
        assertEquals("Arena already exists.", lastConsole());
        run("pb create");
        assertEquals("Использование: /pb create [solo|duo|trio|wall] <название>", lastConsole());
        run("join Bob", "as Bob pb create solo x");
        assertEquals("Нет прав.", last("Bob"));
        setConfig("modes.wall.enabled", false);
        run("pb create wall w");
        assertEquals("Mode is disabled in config.yml.", lastConsole());
        // None of the refused requests saved an arena.
        assertEquals(Set.of("duo", "big_hall", "my_arena"), arenaNames());
        setConfig("arena.world", "nowhere");
        run("pb create solo z");
        assertEquals("Configured world is not loaded.", lastConsole());
    }

    @Test
    void setspawnUsesRememberedArenaAndRefusesBadNumbers() {
        // The console's arena comes first in the list but is nobody's selection.
        run("pb create solo a1", "join Ann op", "as Ann pb create solo a2", "move Ann 5 70 7", "as Ann pb setspawn 2");
        assertEquals("Спавн команды 2 установлен для a2.", last("Ann"));
        assertEquals(5.0, arena("a2").getDouble("team-spawns.1.x", 0));
        // a1 keeps its generated team 2 spawn, 0.5 - 58 = -57.5 on x, so the setspawn went to
        // Ann's own arena a2.
        assertEquals(-57.5, arena("a1").getDouble("team-spawns.1.x", 0));
        // two is not a number, and neither is x when an arena name comes first.
        run("as Ann pb setspawn two");
        assertEquals("Некорректное число: номер команды", last("Ann"));
        run("as Ann pb setspawn a1 x");
        assertEquals("Некорректное число: номер команды", last("Ann"));
        run("as Ann pb setspawn zz 1");
        assertEquals("Арена не найдена.", last("Ann"));
        run("pb setspawn 1");
        assertEquals("Эта команда доступна только игроку.", lastConsole());
    }

    @Test
    void loadDropsStaleArenaEntriesAndRewritesFile() {
        run("pb create solo good");
        YamlConfiguration file = yaml("arenas.yml");
        for (String copy : List.of("other_world", "other_uid", "no_center")) {
            // getKeys(true) also yields the parent sections, which are skipped so only leaf values
            // are copied into each new entry.
            for (String key : file.getConfigurationSection("arenas.good").getKeys(true)) {
                Object value = file.get("arenas.good." + key);
                if (!(value instanceof ConfigurationSection)) file.set("arenas." + copy + "." + key, value);
            }
        }
        // Each copy is broken in one way: another world name, a random world uid, or no center.
        file.set("arenas.other_world.world", "world_nether");
        file.set("arenas.other_uid.world-uid", UUID.randomUUID().toString());
        file.set("arenas.no_center.center", null);
        // A good entry without a world uid is kept and gets the live one.
        file.set("arenas.good.world-uid", null);
        save(file, dataFile("arenas.yml"));
        run("pb reload");
        assertEquals(Set.of("good"), arenaNames());
        assertEquals(server.getWorld("world").getUID().toString(), arena("good").getString("world-uid"));
        String log = String.join("\n", server.log());
        assertTrue(log.contains("Removing arena other_world: configured world changed."), log);
        assertTrue(log.contains("Removing arena other_uid: world UID changed."));
        assertTrue(log.contains("Removing arena no_center: world or core locations are missing."));
        // Tab completion lists only the arena that survived.
        assertEquals("completions: [good]", tab("console pb join "));
    }
}
