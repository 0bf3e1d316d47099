/*
 * Plays whole matches on the test server with the voice chat plug-in loaded. The tests cover
 * ghosts, revival and the underground return, the match items, lobby protection, quitting and
 * rejoining, mob drops, portals, the sidebar and name tags, voice groups, and the locator-bar
 * rule. Each test sets the scene through run, lets time pass with ticks, can change one setting
 * partway through with setConfig, and then checks player state, world blocks and the server log.
 * The helpers slot, give and tagged find items in an inventory or insert plug-in items.
 */
package com.eltavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

class PlayTest extends PluginTest {
    @Override
    Map<String, Object> config() {
        // The base settings are copied into a HashMap so that single keys can be changed here.
        Map<String, Object> config = new HashMap<>(super.config());
        // Two teams, so the third and fourth players join the first two as allies.
        config.put("arena.max-teams", 2);
        config.put("surface-damage.enabled", false);
        config.put("revival.dead-team-random-revive.chance-percent", 0);
        config.put("match-options.locator-bar-enabled", true);
        return config;
    }

    /**
     * The voice chat plug-in jar is loaded so that the ghost voice group can be checked through
     * its log lines.
     */
    @Override
    List<File> otherPlugins() {
        return List.of(VOICECHAT_JAR);
    }

    @Test
    void ghostsAreHiddenSpectatorsThatTalkOnlyToGhostsAndCannotTouchTheWorld() {
        startDuo("a1", "Ann", "Bob", "Cat", "Dan");
        // Ann and Bob are on different teams, so both teams lose one player and each still has a
        // living member.
        run("damage Ann 100 custom", "damage Bob 100 custom");

        assertEquals(GameMode.SPECTATOR, player("Ann").getGameMode());
        assertFalse(player("Cat").canSee(player("Ann")), "the living ally does not see the ghost");
        assertFalse(player("Dan").canSee(player("Ann")), "the living enemy does not see the ghost");
        assertTrue(player("Ann").canSee(player("Cat")) && player("Ann").canSee(player("Bob")), "ghosts see everyone");

        run("use Ann 4");
        assertEquals("EltaVel Spectate", player("Ann").getOpenInventory().getTitle(), "ghost compass opens the spectator menu");

        // Bob is a ghost too, so he receives the message with the ghost prefix; Cat and Dan are
        // alive and do not.
        run("chat Ann boo");
        ticks(1);
        assertTrue(said("Bob").contains("[Призрак] Ann: boo"), said("Bob"));
        assertFalse(said("Cat").contains("boo") || said("Dan").contains("boo"), "the living do not hear ghosts");

        run("move Ann 120 60 120");
        // The block at y 60 is stone, as the later check shows, so a ghost cannot move into it.
        assertNotEquals(60, player("Ann").getLocation().getBlockY(), "no moving into stone");
        run("move Ann 120 80 120");
        assertEquals(80, player("Ann").getLocation().getBlockY(), "moving through air is allowed");

        World world = server.getWorld("world");
        // Each of these actions is attempted by the ghost and then checked for no effect: the
        // stone stays, no block is placed, the compass in slot 4 stays, and the food level stays
        // at 20.
        run("break Ann 120 60 120", "place Ann 121 80 120 stone", "drop Ann", "hunger Ann");
        assertEquals(Material.STONE, world.getBlockAt(120, 60, 120).getType());
        assertEquals(Material.AIR, world.getBlockAt(121, 80, 120).getType());
        assertNotNull(player("Ann").getInventory().getItem(4), "the ghost compass was not dropped");
        assertEquals(20, player("Ann").getFoodLevel());
    }

    @Test
    void revivalBeaconIsCraftedAndUsedUpOnlyWhenItRevivesAndTheFirstWipedTeamMayReturnUnderground() {
        startDuo("a1", "Ann", "Bob", "Cat", "Dan");
        // The recipe uses up all 4 diamonds, which the next check confirms.
        run("give Ann diamond 4", "give Ann obsidian 4", "craft Ann eltavel:revival_beacon");
        int beacon = slot("Ann", "Маяк Возрождения");
        assertTrue(beacon >= 0, "crafted");
        assertFalse(player("Ann").getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 1));

        run("use Ann " + beacon);
        // No ally has died yet, so the revive is refused and the beacon stays in its slot.
        assertEquals("[EltaVel] Нет погибших союзников для возрождения.", last("Ann"));
        assertNotNull(player("Ann").getInventory().getItem(beacon), "a refused revive keeps the beacon");

        run("damage Cat 100 custom", "use Ann " + beacon);
        assertEquals("[EltaVel] Вы возродили Cat.", last("Ann"));
        assertEquals(GameMode.SURVIVAL, player("Cat").getGameMode());
        assertTrue(player("Bob").canSee(player("Cat")));
        assertNull(player("Ann").getInventory().getItem(beacon), "the beacon is used up");

        // At 100 percent with a one-second delay, the wiped team's return is certain and happens
        // within the 20 ticks waited below.
        setConfig("revival.dead-team-random-revive.chance-percent", 100);
        setConfig("revival.dead-team-random-revive.delay-seconds", 1);
        // Bob and Dan make up team 2, so their deaths wipe that team.
        run("damage Bob 100 custom", "damage Dan 100 custom");
        assertTrue(said("Ann").contains("Команда получила шанс на подземное возвращение!"), said("Ann"));
        assertEquals(GameMode.SPECTATOR, player("Bob").getGameMode(), "the match waits for the return");
        ticks(20);
        assertEquals(GameMode.SURVIVAL, player("Bob").getGameMode());
        assertEquals(GameMode.SPECTATOR, player("Dan").getGameMode(), "only one player returns");
        // 28 below the arena centre (y 65).
        assertEquals(37, player("Bob").getLocation().getBlockY());
        // The returned player gets a stone pickaxe, and the ghost navigation item is gone.
        assertTrue(slot("Bob", "STONE_PICKAXE") >= 0 && slot("Bob", "Навигация призрака") < 0, inventory("Bob"));
        assertTrue(said("Ann").contains("Команда вернулась под землей!"));
    }

    @Test
    void matchItemsPointAtZoneNearestLivingAllyAndDetectEnemiesWithinTheRadius() {
        run("pb create trio a1");
        for (String name : List.of("Ann", "Bob", "Cat", "Dan", "Eve")) {
            run("join " + name, "as " + name + " pb join a1");
        }
        // With five players and two teams, team 1 gets Ann, Cat and Eve, and team 2 gets Bob and
        // Dan.
        run("pb start a1");
        ticks(45);
        // Ann, Cat and Eve are team 1; Bob and Dan team 2.
        run("move Ann 0 70 0", "move Eve 10 70 0", "move Cat 20 70 0", "move Bob 40 70 0", "move Dan 150 70 0");

        // Eve at x 10 is nearer to Ann than Cat at x 20, so the radar points at Eve.
        run("use Ann " + slot("Ann", "Радар команды"));
        assertEquals(10, player("Ann").getCompassTarget().getX());
        assertEquals("[actionbar] Ближайший союзник: Eve", last("Ann"));
        run("damage Eve 100 custom", "use Ann " + slot("Ann", "Радар команды"));
        assertEquals(20, player("Ann").getCompassTarget().getX(), "a dead ally is skipped");

        run("use Ann " + slot("Ann", "Компас зоны"));
        Location centre = server.getWorld("world").getWorldBorder().getCenter();
        assertEquals(centre.getX(), player("Ann").getCompassTarget().getX());
        assertEquals(centre.getZ(), player("Ann").getCompassTarget().getZ());

        // The enemy compass is handed over as a tagged item because the plug-in only gives it
        // after the third phase. Before that the compass is refused and keeps the target set by
        // the zone compass.
        run("use Ann " + give("Ann", tagged(Material.COMPASS, "enemy_compass", 1)));
        assertEquals("[actionbar] Компас противника выдаётся после 3-й фазы.", last("Ann"));
        assertEquals(centre.getX(), player("Ann").getCompassTarget().getX(), "the refused compass points nowhere new");

        int shard = give("Ann", tagged(Material.ECHO_SHARD, "enlightenment", 2));
        // Bob exactly at the radius (40) counts; one block further does not, and allies never do.
        run("use Ann " + shard);
        assertEquals("[EltaVel] Рядом враг!", last("Ann"));
        assertEquals(1, player("Ann").getInventory().getItem(shard).getAmount(), "used up");
        run("move Bob 41 70 0", "use Ann " + shard);
        assertEquals("[EltaVel] Врагов поблизости нет.", last("Ann"));
        // The second use finds no enemy, and the last shard is still used up.
        assertNull(player("Ann").getInventory().getItem(shard));
    }

    @Test
    void lobbyAndCountdownBlockBreakingPlacingDroppingHungerAndDamage() {
        run("pb create duo a1", "join Ann", "as Ann pb join a1", "join Bob", "as Bob pb join a1", "give Ann dirt");
        // Locking is checked twice: once while waiting in the lobby, and again after pb start
        // while the countdown runs.
        assertLocked();
        run("pb start a1");
        assertLocked();
        ticks(45);
        run("break Ann 120 60 120");
        assertEquals(Material.AIR, server.getWorld("world").getBlockAt(120, 60, 120).getType(), "a living player may dig once the match runs");
    }

    private void assertLocked() {
        World world = server.getWorld("world");
        // A block break and place, a drop, hunger, environmental damage and a hit from another
        // player are each attempted. The checks below show that none of them took effect.
        run("break Ann 120 60 120", "place Ann 120 80 120 stone", "drop Ann", "hunger Ann", "damage Ann 5", "hit Bob Ann 5");
        assertEquals(Material.STONE, world.getBlockAt(120, 60, 120).getType());
        assertEquals(Material.AIR, world.getBlockAt(120, 80, 120).getType());
        assertTrue(slot("Ann", "DIRT") >= 0, "not dropped");
        assertEquals(20, player("Ann").getFoodLevel());
        assertEquals(20, player("Ann").getHealth());
    }

    @Test
    void quittingAliveEliminatesAndReturningPlayersAndNewcomersWatch() {
        startDuo("a1", "Ann", "Bob", "Cat", "Dan");
        run("quit Cat");
        // Quitting a running match counts as elimination, so 4 living players become 3.
        assertTrue(said("Ann").contains("Cat выбыл. Живых осталось: 3"), said("Ann"));

        run("join Cat");
        assertEquals(GameMode.SPECTATOR, player("Cat").getGameMode());
        assertEquals("Вы стали призраком.", last("Cat"), "the returning ghost is set up again");
        assertFalse(player("Ann").canSee(player("Cat")));

        // Eve never took part in this match, so she joins as a spectator and is placed next to
        // Ann, the first living player, at x 10.
        run("move Ann 10 70 10", "join Eve");
        assertEquals(GameMode.SPECTATOR, player("Eve").getGameMode());
        assertEquals("[EltaVel] Вы наблюдаете за матчем.", last("Eve"));
        assertEquals(10, player("Eve").getLocation().getBlockX(), "the newcomer watches the first living player");

        run("quit Eve", "move Ann 30 70 30", "join Eve");
        assertEquals(30, player("Eve").getLocation().getBlockX(), "the returning spectator is put back by the first living player");
        assertEquals(GameMode.SPECTATOR, player("Eve").getGameMode());
    }

    @Test
    void mobsKilledByAPlayerInAGameDropOneToFourExtraBeef() {
        run("join Zed", "kill Zed zombie");
        // Zed is not in a game, so the zombie drops nothing extra.
        assertTrue(server.log().getLast().endsWith("drops []"), server.log().getLast());

        startDuo("a1", "Ann", "Bob");
        Set<Integer> amounts = new HashSet<>();
        // The regular expression captures N from the last log line, which must end with
        // "COOKED_BEEF xN".
        Pattern beef = Pattern.compile("drops \\[COOKED_BEEF x(\\d+)]$");
        for (int i = 0; i < 60; i++) {
            run("kill Ann zombie");
            Matcher matcher = beef.matcher(server.log().getLast());
            assertTrue(matcher.find(), server.log().getLast());
            amounts.add(Integer.parseInt(matcher.group(1)));
        }
        // 60 rolls miss one of four values with a chance below 1 in 10^6.
        assertEquals(Set.of(1, 2, 3, 4), amounts);
    }

    @Test
    void netherPortalsAreBlockedUnlessTheSettingIsOff() {
        // Nether portals are blocked with the default settings, so Zed stays in "world".
        run("join Zed", "portal Zed");
        assertEquals("Переход в ад отключён.", last("Zed"));
        assertEquals("world", player("Zed").getWorld().getName());

        setConfig("world.disable-nether-portals", false);
        run("portal Zed");
        assertEquals("world_nether", player("Zed").getWorld().getName());
    }

    @Test
    void sidebarShowsTheMatchAndNameTagsFollowTeamsUnlessDisabled() {
        startDuo("a1", "Ann", "Bob", "Cat");
        run("damage Cat 100 custom");
        // 40 ticks give the sidebar time to refresh after Cat's death.
        ticks(40);
        Scoreboard board = player("Ann").getScoreboard();
        List<String> lines = board.getObjective(DisplaySlot.SIDEBAR).lines().stream().map(PlayTest::plain).toList();
        for (String line : List.of("Арена: a1", "Режим: Duo", "Статус: Мирная фаза", "Игроки: 3", "Живые: 2", "T1 1/1", "T2 1/0")) {
            assertTrue(lines.contains(line), line + " in " + lines);
        }
        assertTrue(lines.stream().anyMatch(line -> line.matches("Таймер: \\d+с")), lines.toString());
        Team team = board.getTeam("pb_1");
        // Cat is dead but stays in team pb_1 next to Ann.
        assertEquals(Set.of("Ann", "Cat"), team.getEntries());
        assertEquals("[1] ", plain(team.getPrefix()));
        assertEquals("[2] Bob", plain(player("Bob").getPlayerListName()));

        setConfig("match-options.nametags-enabled", false);
        ticks(40);
        assertEquals("Bob", player("Bob").getPlayerListName());
        // With name tags off, the list name loses the "[2] " prefix and the pb_1 team is removed
        // from the board.
        assertNull(player("Ann").getScoreboard().getTeam("pb_1"));
    }

    @Test
    void ghostsShareTheArenaVoiceGroupLeaveItOnReviveAndItIsRemovedAtMatchEnd() {
        startDuo("a1", "Ann", "Bob", "Cat");
        run("damage Cat 100 custom");
        assertTrue(logged("[voicechat] INFO: Cat joined voice group \"EltaVel Ghosts - a1\""), "ghost isolated");

        // Cat is revived with the command instead of the menu, using the same 4 diamonds and 2
        // obsidian.
        run("give Ann diamond 4", "give Ann obsidian 2", "as Ann pb revive Cat");
        assertEquals(GameMode.SURVIVAL, player("Cat").getGameMode());
        assertTrue(logged("[voicechat] INFO: Cat left their voice group"), "revived player leaves the group");

        // Bob was team 2's only player, so his death ends the match. That removes the ghost group
        // and restores Bob to survival mode.
        run("damage Bob 100 custom");
        assertTrue(logged("[voicechat] INFO: Bob joined voice group \"EltaVel Ghosts - a1\""));
        assertTrue(logged("[voicechat] INFO: Voice group \"EltaVel Ghosts - a1\" removed"), "group removed when the match ends");
        assertEquals(GameMode.SURVIVAL, player("Bob").getGameMode(), "match over, players restored");
    }

    @Test
    void locatorBarRuleFollowsTheSettingOnEveryWorldAndAfterReload() {
        // The config sets the locator bar on, and every loaded world must carry that rule; after
        // setConfig turns it off, every world must change too.
        for (World world : server.getWorlds()) {
            assertEquals(true, world.getGameRuleValue(GameRule.LOCATOR_BAR), world.getName());
        }
        setConfig("match-options.locator-bar-enabled", false);
        for (World world : server.getWorlds()) {
            assertEquals(false, world.getGameRuleValue(GameRule.LOCATOR_BAR), world.getName());
        }
    }

    private boolean logged(String line) {
        // The line must match a whole log entry exactly; a part of an entry is not enough.
        return server.log().contains(line);
    }

    /** The first inventory slot whose item text contains the given text, or -1. */
    private int slot(String name, String text) {
        // The search uses the item's toString, so the text can be a material name such as "DIRT"
        // or text from the item's meta.
        ItemStack[] contents = player(name).getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null && contents[i].toString().contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private String inventory(String name) {
        // Used only as an assertion message, so that a failure shows the whole inventory.
        return Arrays.toString(player(name).getInventory().getContents());
    }

    /** Puts the item in the first free slot and returns the slot. */
    private int give(String name, ItemStack item) {
        // indexOf(null) picks the first empty storage slot.
        int free = Arrays.asList(player(name).getInventory().getStorageContents()).indexOf(null);
        player(name).getInventory().setItem(free, item);
        return free;
    }

    /** A plug-in item as the plug-in marks it; these ones only come from loot or the third shrink. */
    private ItemStack tagged(Material type, String itemType, int amount) {
        ItemStack item = new ItemStack(type, amount);
        ItemMeta meta = item.getItemMeta();
        // The plug-in recognises its items by the "item_type" string under its own namespaced key,
        // so setting that key is enough to make the item count as one of the plug-in's.
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "item_type"), PersistentDataType.STRING, itemType);
        item.setItemMeta(meta);
        return item;
    }

    private static String plain(String text) {
        // Removes § colour and format codes (0-9, a-f, k-o and r) so that sidebar and list text
        // can be compared as plain text.
        return text.replaceAll("§[0-9a-fk-or]", "");
    }
}
