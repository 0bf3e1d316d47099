/*
 * Tests the plug-in's chest menus: the kit shop, team selector, revive menu, ghost spectate menu
 * and admin settings. Each test drives the server with text commands through run, sometimes
 * advances time with ticks, and then reads back the open menu's title, item names and lore, the
 * player's chat and the YAML files written to disk. The helpers menu, name and lore turn the open
 * inventory into plain strings. coins reads the balance from the /pb coins reply, and adminSlot
 * pages the admin menu until it finds a setting. config replaces the plug-in settings for every
 * test in the class.
 */
package com.eltavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class MenuTest extends PluginTest {
    /**
     * The woodcutter prices 7, 11 and 13 drive the coin sums below: 20 − 7 = 13 after one
     * purchase, and 32 − 7 − 11 − 13 = 1 after three levels.
     */
    @Override
    Map<String, Object> config() {
        // Two teams, so the third player of a duo arena joins the first one.
        return Map.of("arena.countdown", 1, "arena.map-size", 200, "arena.max-teams", 2,
                "surface-damage.enabled", false, "revival.dead-team-random-revive.chance-percent", 0,
                "kits.woodcutter.prices", List.of(7, 11, 13));
    }

    @Test
    void kitShopBuysAndSelectsKitOnLeftClick() {
        run("join Ann", "pb coins give Ann 20", "as Ann pb kits");
        assertEquals("EltaVel Kits", menu("Ann").getTitle());
        assertEquals("Лесоруб", name("Ann", 10));
        assertTrue(lore("Ann", 10).contains("Цена: 7 Poop Coins"), lore("Ann", 10));
        // A left click on a kit that is not owned both buys level 1 and selects it, so the name
        // gains the check mark.
        run("click Ann 10");
        assertEquals("✓ Лесоруб", name("Ann", 10));
        assertTrue(lore("Ann", 10).contains("Текущий уровень: 1 | Выбран для следующей игры"), lore("Ann", 10));
        // 20 given minus the level-1 price of 7 leaves 13.
        assertEquals(13, coins("Ann"));
    }

    @Test
    void kitUpgradesCostConfiguredPricesUpToLevelThree() {
        run("join Ann", "as Ann pb kits", "click Ann 10");
        // With no coins the purchase is refused, and the message names the level-1 price, 7.
        assertTrue(said("Ann").contains("Недостаточно Poop Coins. Нужно: 7"), said("Ann"));
        run("as Ann pb kits");
        assertEquals("Лесоруб", name("Ann", 10), "not selected without the purchase");
        assertTrue(lore("Ann", 10).contains("Текущий уровень: 0"));

        // Right click buys level 1 without selecting; a left click then selects without paying.
        run("pb coins give Ann 32", "as Ann pb kits", "click Ann 10 right");
        // 32 − 7 = 25.
        assertEquals(25, coins("Ann"));
        assertEquals("Лесоруб", name("Ann", 10));
        run("click Ann 10");
        assertEquals("✓ Лесоруб", name("Ann", 10));
        // Selecting a kit that is already owned costs nothing, so the balance stays 25.
        assertEquals(25, coins("Ann"));
        run("as Ann pb kits", "click Ann 10 right");
        assertTrue(last("Ann").contains("Кит Лесоруб улучшен до уровня 2"), last("Ann"));
        // The level-2 price of 11 is taken: 25 − 11 = 14.
        assertEquals(14, coins("Ann"));
        run("as Ann pb kits", "click Ann 10 right");
        // The level-3 price of 13 is taken: 14 − 13 = 1.
        assertEquals(1, coins("Ann"));
        run("as Ann pb kits", "click Ann 10 right");
        // Only three prices are configured, so a fourth right click is refused and no coins are
        // taken.
        assertTrue(said("Ann").contains("Кит уже максимального уровня."));
        assertEquals(1, coins("Ann"));
        run("as Ann pb kits");
        assertTrue(lore("Ann", 10).contains("Текущий уровень: 3 | Выбран для следующей игры | Максимальный уровень"),
                lore("Ann", 10));

        // Food costs 5: the refused upgrade keeps level 0 and the 1 coin.
        run("click Ann 14 right");
        assertTrue(last("Ann").contains("Нужно: 5"), last("Ann"));
        run("as Ann pb kits");
        assertTrue(lore("Ann", 14).contains("Текущий уровень: 0"), lore("Ann", 14));
        assertEquals(1, coins("Ann"));
    }

    @Test
    void savedInventoryKitAndBoughtKitAreGivenAtMatchStart() {
        // Slot 47 of the settings menu saves the op's current inventory as a custom kit. With an
        // empty inventory nothing is written, so the file has no kits section.
        run("join Ann op", "as Ann pb settings", "click Ann 47");
        assertTrue(said("Ann").contains("Inventory is empty."));
        assertNull(yaml("custom-kits.yml").getConfigurationSection("kits"));

        run("give Ann bow", "give Ann golden_apple 3", "as Ann pb settings", "click Ann 47");
        assertTrue(said("Ann").contains("Custom kit saved: Custom Kit 1"), said("Ann"));
        // The bow and the three golden apples are two stacks, so the saved list has two entries.
        assertEquals(2, yaml("custom-kits.yml").getList("kits.kit1.items", List.of()).size());

        // The kit must come back from the file, not from memory.
        run("pb reload", "as Ann pb kits");
        // Custom kits are listed from slot 28 of the kit menu.
        assertEquals("Custom Kit 1", name("Ann", 28));
        assertTrue(lore("Ann", 28).contains("Items: 2"), lore("Ann", 28));
        run("click Ann 28");
        assertEquals("✓ Custom Kit 1", name("Ann", 28));

        // 18 coins pay exactly for level 1 (7) with the left click and level 2 (11) with the right
        // click.
        run("join Bob", "pb coins give Bob 18", "as Bob pb kits", "click Bob 10", "click Bob 10 right");
        startDuo("a1", "Ann", "Bob");
        assertEquals(1, count("Ann", Material.BOW));
        assertEquals(3, count("Ann", Material.GOLDEN_APPLE));
        // Ann selected the custom kit instead of the woodcutter, so she gets no stone axe.
        assertEquals(0, count("Ann", Material.STONE_AXE));
        assertEquals(1, count("Bob", Material.STONE_AXE), "woodcutter level 2");
        assertEquals(0, count("Bob", Material.BOW));
    }

    @Test
    void teamSelectorItemMovesPlayerAndShowsMembers() {
        run("pb create duo a1", "join Ann", "as Ann pb join a1", "join Bob", "as Bob pb join a1");
        // In the lobby, hotbar slot 3 holds the team selector item.
        run("use Ann 3");
        assertEquals("EltaVel Teams", menu("Ann").getTitle());
        // The first player to join is put in team 1 and the second in team 2. The lore helper
        // joins the lines with " | ", which gives the "Игроки: n/2 | - name" form.
        assertTrue(name("Ann", 0).startsWith("✓ Команда 1"), name("Ann", 0));
        assertTrue(lore("Ann", 1).contains("Игроки: 1/2 | - Bob"), lore("Ann", 1));
        run("click Ann 1");
        assertTrue(name("Ann", 1).startsWith("✓ Команда 2"), name("Ann", 1));
        assertTrue(lore("Ann", 1).contains("Игроки: 2/2 | - Bob | - Ann"), lore("Ann", 1));
        // After the move, team 1 is empty.
        assertTrue(lore("Ann", 0).contains("Игроки: 0/2 | Пусто"), lore("Ann", 0));
    }

    @Test
    void teamSelectorRefusesFullTeamAndChangesAfterCountdown() {
        run("pb create duo a1");
        for (String name : List.of("Ann", "Bob", "Cid")) {
            run("join " + name, "as " + name + " pb join a1");
        }
        run("as Bob pb team");
        assertTrue(lore("Bob", 0).contains("- Ann | - Cid | Команда заполнена."), lore("Bob", 0));
        run("click Bob 0");
        assertTrue(last("Bob").contains("Эта команда уже заполнена."), last("Bob"));
        run("as Bob pb team");
        assertTrue(name("Bob", 1).startsWith("✓ Команда 2"), name("Bob", 1));

        // During the countdown a change is still allowed.
        run("pb start a1", "as Ann pb team", "click Ann 1");
        assertTrue(last("Ann").contains("Вы перешли в"), last("Ann"));
        // 45 ticks let the one-second countdown end, so the match is running when Ann tries to
        // switch again.
        ticks(45);
        run("as Ann pb team", "click Ann 0");
        assertTrue(last("Ann").contains("Команду можно выбрать только в лобби."), last("Ann"));
        run("as Ann pb team");
        assertTrue(name("Ann", 1).startsWith("✓ Команда 2"), name("Ann", 1));
    }

    @Test
    void reviveMenuRevivesDeadAllyForResources() {
        // Ann and Cid are allies. Cid leaving a running match makes him a dead ally who can be
        // revived.
        startDuo("a1", "Ann", "Bob", "Cid");
        // Slot 3 holds the revive-menu compass, after the steaks, zone compass and team radar.
        run("as Cid pb leave", "give Ann diamond 5", "give Ann obsidian 3", "use Ann 3");
        assertEquals("EltaVel Revive", menu("Ann").getTitle());
        assertEquals("Cid", name("Ann", 0));
        // The revive costs 4 diamonds and 2 obsidian, so 5 − 4 and 3 − 2 leave one of each. The 5
        // damage takes the restored 20 health down to 15.
        run("click Ann 0", "damage Cid 5");
        assertEquals(GameMode.SURVIVAL, player("Cid").getGameMode());
        assertEquals(15, player("Cid").getHealth(), "the revived player can be hurt again");
        // The ghost navigation item is taken away on revival.
        assertFalse(Arrays.toString(player("Cid").getInventory().getContents()).contains("Навигация призрака"));
        assertNull(menu("Ann"));
        assertEquals(1, count("Ann", Material.DIAMOND));
        assertEquals(1, count("Ann", Material.OBSIDIAN));
    }

    @Test
    void reviveTakesResourcesOnlyWhenItSucceedsAndGivesTheKit() {
        run("pb create duo a1");
        for (String name : List.of("Ann", "Bob", "Cid")) {
            run("join " + name, "as " + name + " pb join a1");
        }
        // Cid buys and selects the food kit (price 5) with a left click before the match, so the
        // revive can check that the kit is given.
        run("pb coins give Cid 5", "as Cid pb kits", "click Cid 14", "pb start a1");
        ticks(45);
        // Enough diamonds but one obsidian short: the diamonds stay too.
        run("as Cid pb leave", "give Ann diamond 4", "give Ann obsidian 1", "as Ann pb revive", "click Ann 0");
        // Only the resource check runs, so neither the 4 diamonds nor the 1 obsidian is taken.
        assertTrue(last("Ann").contains("Нужно 4 алмаза и 2 обсидиана."), last("Ann"));
        assertEquals(GameMode.SPECTATOR, player("Cid").getGameMode());
        assertEquals(4, count("Ann", Material.DIAMOND));
        assertEquals(1, count("Ann", Material.OBSIDIAN));

        // A ghost with the resources cannot revive himself while his ally lives.
        run("give Cid diamond 4", "give Cid obsidian 2", "as Cid pb revive Cid");
        assertEquals(GameMode.SPECTATOR, player("Cid").getGameMode());

        // Enough resources, but Bob is no dead ally: nothing is taken.
        run("give Ann obsidian 1", "as Ann pb revive Bob");
        assertTrue(last("Ann").contains("Нет погибших союзников"), last("Ann"));
        assertEquals(4, count("Ann", Material.DIAMOND));
        // Ann now holds the full 4 diamonds and 2 obsidian, which shows the refusal was caused by
        // the target and not by missing resources.
        assertEquals(2, count("Ann", Material.OBSIDIAN));

        run("as Ann pb revive", "click Ann 0");
        assertEquals(GameMode.SURVIVAL, player("Cid").getGameMode());
        assertEquals(0, count("Ann", Material.DIAMOND));
        assertEquals(0, count("Ann", Material.OBSIDIAN));
        // The food kit at level 1 gives 8 cooked beef to the revived player.
        assertEquals(8, count("Cid", Material.COOKED_BEEF), "food kit level 1 given on revive");
    }

    @Test
    void ghostCompassMenuTeleportsGhostToLivingTeammate() {
        startDuo("a1", "Ann", "Bob", "Cid");
        // Slot 4 of the ghost's inventory holds the spectate compass.
        run("move Ann 30 90 30", "as Cid pb leave", "use Cid 4");
        assertEquals("EltaVel Spectate", menu("Cid").getTitle());
        // While Ann lives, only teammates may be watched: Bob is not listed.
        assertEquals("Ann", name("Cid", 0));
        assertNull(menu("Cid").getItem(1));
        run("click Cid 0");
        // A squared distance of 0, within 1e-9, means the ghost was teleported to Ann's exact
        // location.
        assertEquals(0, player("Ann").getLocation().distanceSquared(player("Cid").getLocation()), 1e-9);
        assertNull(menu("Cid"));
    }

    @Test
    void adminMenuClickTogglesBooleanOnDisk() {
        run("join Bob", "as Bob pb settings");
        // Without op rights the settings menu does not open.
        assertTrue(last("Bob").contains("Нет прав."));
        run("join Ann op");
        int slot = adminSlot("Ann", "combat.enabled");
        assertEquals("EltaVel Admin", menu("Ann").getTitle());
        assertTrue(lore("Ann", slot).startsWith("Значение: true"));
        run("click Ann " + slot);
        assertTrue(lore("Ann", slot).startsWith("Значение: false"), lore("Ann", slot));
        assertEquals(false, yaml("config.yml").get("combat.enabled"));
    }

    @Test
    void adminNumberClicksKeepTypesAndEditsSurviveReload() {
        run("join Ann op");
        int teams = adminSlot("Ann", "arena.max-teams");
        // The value goes from 2 (set in config) to 3 after two left clicks and one right click,
        // and it is still stored as an Integer.
        run("click Ann " + teams, "click Ann " + teams, "click Ann " + teams + " right");
        assertTrue(lore("Ann", teams).startsWith("Значение: 3 |"), lore("Ann", teams));
        assertEquals(Integer.valueOf(3), yaml("config.yml").get("arena.max-teams"));
        int step = adminSlot("Ann", "border.shrink-step");
        run("click Ann " + step + " right");
        // The shrink step is written back as a Double, not an Integer.
        assertEquals(Double.valueOf(99.0), yaml("config.yml").get("border.shrink-step"));

        run("pb reload", "pb settings");
        // After a reload the console view of the settings still shows 3, so the edit reached the
        // file.
        assertEquals("Max teams: 3", consoleLine("Max teams"));

        // "Save and reload" rereads config.yml from disk and keeps the earlier edits.
        YamlConfiguration file = yaml("config.yml");
        file.set("arena.max-teams", 6);
        save(file, dataFile("config.yml"));
        run("as Ann pb settings", "click Ann 49");
        assertTrue(last("Ann").contains("Конфиг сохранён и перезагружен."), last("Ann"));
        run("pb settings");
        assertEquals("Max teams: 6", consoleLine("Max teams"));
        step = adminSlot("Ann", "border.shrink-step");
        assertTrue(lore("Ann", step).startsWith("Значение: 99.0"), lore("Ann", step));
    }

    @Test
    void adminStringAndNumberListAreTypedInChat() {
        run("join Ann op", "join Bob");
        int slot = adminSlot("Ann", "messages.left");
        // Clicking a text setting closes the menu and asks for the value in chat instead.
        run("click Ann " + slot);
        assertNull(menu("Ann"));
        assertTrue(last("Ann").contains("Введите новое значение для messages.left в чат."), last("Ann"));
        // The edit and the reopening each wait for a tick on the main thread.
        run("chat Ann Пока, арена!");
        ticks(2);
        assertTrue(said("Ann").contains("Настройка messages.left обновлена."), said("Ann"));
        assertFalse(said("Bob").contains("Пока"), "the typed value is no chat line");
        assertEquals("EltaVel Admin", menu("Ann").getTitle());
        run("pb create duo a1", "as Bob pb join a1", "as Bob pb leave");
        assertTrue(last("Bob").contains("Пока, арена!"), last("Bob"));

        slot = adminSlot("Ann", "kits.woodcutter.prices");
        // The list is typed with uneven spaces around the commas and is still stored as the
        // integers 3, 4 and 5.
        run("click Ann " + slot, "chat Ann 3, 4 ,5");
        ticks(1);
        assertEquals(List.of(3, 4, 5), yaml("config.yml").getList("kits.woodcutter.prices", List.of()));
        run("as Bob pb kits");
        // The new first price, 3, replaces the level-1 price of 7 in the shop.
        assertTrue(lore("Bob", 10).contains("Цена: 3 Poop Coins"), lore("Bob", 10));
    }

    /** Opens the admin menu and pages forward to the setting; returns its slot. */
    private int adminSlot(String who, String path) {
        // Each admin page uses slots 0 to 44 for settings, and the item's display name is the
        // config path. Slot 53 turns to the next page, and the search gives up after 10 pages.
        run("as " + who + " pb settings");
        for (int page = 0; page < 10; page++) {
            for (int slot = 0; slot < 45; slot++) {
                if (menu(who).getItem(slot) != null && name(who, slot).equals(path)) {
                    return slot;
                }
            }
            run("click " + who + " 53");
        }
        throw new AssertionError(path + " not in the admin menu");
    }

    private Inventory menu(String who) {
        // Returns null when the player has no menu open, which is what the assertNull checks rely
        // on.
        return player(who).getOpenInventory();
    }

    private String name(String who, int slot) {
        // The slot must hold an item, because the item meta is read without a null check.
        return Player.plain(menu(who).getItem(slot).getItemMeta().displayName());
    }

    private String lore(String who, int slot) {
        // Lore lines are joined with " | " so that a whole tooltip can be checked with a single
        // contains.
        return menu(who).getItem(slot).getItemMeta().lore().stream().map(Player::plain).collect(Collectors.joining(" | "));
    }

    /** The balance as /pb coins shows it to the player. */
    private int coins(String who) {
        run("as " + who + " pb coins");
        // Every non-digit character is stripped from the reply, so the reply must contain no other
        // digits.
        return Integer.parseInt(last(who).replaceAll("\\D+", ""));
    }

    private String consoleLine(String start) {
        // Reversing the received lines makes this return the newest line with that start, or "" if
        // there is none.
        return server.getConsoleSender().received().reversed().stream().filter(line -> line.startsWith(start))
                .findFirst().orElse("");
    }
}
