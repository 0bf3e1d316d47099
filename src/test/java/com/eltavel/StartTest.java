/*
 * Checks what EltaVel's start-up and shutdown leave behind on a fresh server folder. One test
 * reads back the config, SQLite tables, recipe, game rule and log, disables the plug-in with a
 * player in an arena, then restarts on the same folder to find the saved arena. The other puts a
 * folder where the database file goes and expects enabling to fail.
 */
package com.eltavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.ResultSet;

import org.bukkit.GameRule;
import org.bukkit.NamespacedKey;
import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {
    @Test
    void enableSetsUpEverythingAndDisableSavesAndRestores() throws Exception {
        assertTrue(plugin.isEnabled());
        assertTrue(dataFile("config.yml").isFile());
        // The "%" pattern lists every table, and the names go into one space-separated string so
        // that both checks and the failure message see all of them.
        try (var connection = DriverManager.getConnection("jdbc:sqlite:" + dataFile("eltavel.db"));
             ResultSet tables = connection.getMetaData().getTables(null, null, "%", null)) {
            StringBuilder names = new StringBuilder();
            while (tables.next()) {
                names.append(tables.getString("TABLE_NAME")).append(' ');
            }
            assertTrue(names.toString().contains("player_stats") && names.toString().contains("kit_levels"), names.toString());
        }
        assertNotNull(server.getRecipe(new NamespacedKey(plugin, "revival_beacon")));
        assertEquals(false, server.getWorld("world").getGameRuleValue(GameRule.LOCATOR_BAR));
        // No voice chat jar is loaded here, because otherPlugins is empty by default.
        assertTrue(server.log().stream().anyMatch(line -> line.contains("Simple Voice Chat not installed")));

        run("pb create solo a1", "join Ann", "as Ann pb join a1");
        ticks(40);
        assertNotNull(player("Ann").getScoreboard().getObjective(org.bukkit.scoreboard.DisplaySlot.SIDEBAR), "sidebar running");

        server.getPluginManager().disablePlugins();
        assertEquals(org.bukkit.GameMode.SURVIVAL, player("Ann").getGameMode());
        assertTrue(yaml("arenas.yml").getConfigurationSection("arenas").getKeys(false).contains("a1"));
        assertFalse(plugin.isEnabled());

        // A restart on the same folder finds the arena again.
        startServer();
        run("pb settings");
        // contains on the received list needs a whole line equal to "Arenas: a1", not just a line
        // that includes it.
        assertTrue(server.getConsoleSender().received().contains("Arenas: a1"));
    }

    @Test
    void databaseThatCannotOpenDisablesThePlugin() throws Exception {
        server.getPluginManager().disablePlugins();
        // A folder where the database file should be cannot be opened as SQLite.
        dataFile("eltavel.db").delete();
        // If delete had failed, the leftover file would make mkdirs return false, and this check
        // would fail before the real one runs.
        assertTrue(dataFile("eltavel.db").mkdirs());
        server.getPluginManager().enablePlugin(plugin);
        assertFalse(plugin.isEnabled());
        assertTrue(server.log().stream().anyMatch(line -> line.contains("Failed to open SQLite database")));
    }
}
