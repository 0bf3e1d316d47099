/*
 * Starts and stops the plugin on a Bukkit server. onEnable builds every service in dependency
 * order, then wires them into the GUIs, the /pb command executor and one event listener. If the
 * SQLite database cannot be opened, it disables the plugin and returns early, leaving every later
 * field null. reloadPlugin re-reads the config, custom kits and arenas without rebuilding any
 * service, and the command and admin GUI receive it as a callback. Two optional steps, the revival
 * recipe and the locator bar gamerule, only log a warning when they fail.
 */
package com.eltavel;

import com.eltavel.arena.ArenaManager;
import com.eltavel.command.EltaVelCommand;
import com.eltavel.config.ConfigService;
import com.eltavel.data.Database;
import com.eltavel.data.StatsService;
import com.eltavel.game.GameManager;
import com.eltavel.gui.AdminGui;
import com.eltavel.gui.KitShopGui;
import com.eltavel.gui.ReviveGui;
import com.eltavel.gui.SpectatorGui;
import com.eltavel.gui.TeamSelectorGui;
import com.eltavel.kit.CustomKitService;
import com.eltavel.kit.KitService;
import com.eltavel.listener.BattleListener;
import com.eltavel.loot.DungeonService;
import com.eltavel.loot.LootChestService;
import com.eltavel.scoreboard.BattleSidebar;
import com.eltavel.util.ItemService;
import com.eltavel.voice.VoiceBridge;

import java.sql.SQLException;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class EltaVelPlugin extends JavaPlugin {
    private ConfigService configService;
    private Database database;
    private StatsService statsService;
    private ItemService itemService;
    private CustomKitService customKitService;
    private KitService kitService;
    private ArenaManager arenaManager;
    private LootChestService lootChestService;
    private DungeonService dungeonService;
    private GameManager gameManager;
    private KitShopGui kitShopGui;
    private SpectatorGui spectatorGui;
    private TeamSelectorGui teamSelectorGui;
    private ReviveGui reviveGui;
    private AdminGui adminGui;
    private BattleSidebar sidebar;
    private VoiceBridge voiceBridge;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml to the data folder when it is absent, so ConfigService has
        // a file to read.
        saveDefaultConfig();
        configService = new ConfigService(this);
        database = new Database(this);
        try {
            database.open();
        } catch (SQLException exception) {
            // The early return below stops construction of every other service, which is why
            // onDisable null-checks each field before using it.
            getLogger().severe("Failed to open SQLite database: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        statsService = new StatsService(this, database);
        itemService = new ItemService(this, configService);
        customKitService = new CustomKitService(this);
        customKitService.load();
        kitService = new KitService(configService, statsService, customKitService);
        arenaManager = new ArenaManager(this, configService);
        arenaManager.load();
        lootChestService = new LootChestService(this, configService, itemService);
        dungeonService = new DungeonService(this, configService, itemService);
        voiceBridge = VoiceBridge.load(this);
        voiceBridge.registerIfPresent();
        // A second registration attempt 40 ticks later (two seconds at the normal 20 ticks per
        // second) runs only if the first call did not leave the bridge active.
        getServer().getScheduler().runTaskLater(this, () -> {
            if (!voiceBridge.active()) {
                voiceBridge.registerIfPresent();
            }
        }, 40L);
        // Constructed only after all the services it is given, since each is passed as an
        // already-built instance.
        gameManager = new GameManager(this, configService, arenaManager, statsService, kitService, itemService,
                lootChestService, dungeonService, voiceBridge);

        kitShopGui = new KitShopGui(kitService);
        spectatorGui = new SpectatorGui(gameManager);
        teamSelectorGui = new TeamSelectorGui(gameManager);
        reviveGui = new ReviveGui(gameManager);
        adminGui = new AdminGui(this, configService, customKitService, this::reloadPlugin);
        sidebar = new BattleSidebar(this, configService, gameManager);

        // An IllegalStateException from here is not caught, so a plugin.yml without /pb makes
        // enabling fail at this point.
        registerCommand();
        getServer().getPluginManager().registerEvents(new BattleListener(this, configService, gameManager, itemService,
                kitShopGui, spectatorGui, teamSelectorGui, reviveGui, adminGui), this);
        runOptionalStartup("register revival recipe", itemService::registerRecipes);
        runOptionalStartup("apply locator bar gamerule", this::applyLocatorBarRule);
        sidebar.start();
        getLogger().info("EltaVel enabled.");
    }

    @Override
    public void onDisable() {
        // Stops the sidebar before the game shutdown and closes the database last, after arenas
        // are written back to arenas.yml.
        if (sidebar != null) {
            sidebar.stop();
        }
        if (gameManager != null) {
            gameManager.shutdown();
        }
        if (arenaManager != null) {
            arenaManager.save();
        }
        if (database != null) {
            database.close();
        }
    }

    /**
     * Reuses the existing service instances; arenas.yml is read again, and that replaces the
     * in-memory arena set.
     */
    public void reloadPlugin() {
        configService.reload();
        customKitService.load();
        arenaManager.load();
        runOptionalStartup("register revival recipe", itemService::registerRecipes);
        runOptionalStartup("apply locator bar gamerule", this::applyLocatorBarRule);
    }

    /**
     * One executor object serves as both command handler and tab completer for /pb.
     */
    private void registerCommand() {
        PluginCommand command = getCommand("pb");
        if (command == null) {
            throw new IllegalStateException("Command /pb is missing from plugin.yml");
        }
        EltaVelCommand executor = new EltaVelCommand(configService, arenaManager, gameManager, statsService, kitShopGui,
                spectatorGui, teamSelectorGui, reviveGui, adminGui, this::reloadPlugin);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    /**
     * Catches LinkageError as well as RuntimeException, so a server API that lacks a called method
     * (for example a NoSuchMethodError) is logged as skipped instead of aborting enable or reload.
     */
    private void runOptionalStartup(String taskName, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException | LinkageError exception) {
            getLogger().warning("Skipped " + taskName + ": " + exception.getMessage());
        }
    }

    private void applyLocatorBarRule() {
        // Returns null when the running server has no rule by this name; nothing is then changed.
        GameRule<?> rule = GameRule.getByName("locatorBar");
        if (rule == null) {
            return;
        }
        // Defaults to false, and the same value is applied to every world loaded at this moment.
        boolean enabled = configService.getBoolean("match-options.locator-bar-enabled", false);
        for (World world : getServer().getWorlds()) {
            setBooleanGameRule(world, rule, enabled);
        }
    }

    /**
     * Uses the raw GameRule type so a plain boolean can be passed for a rule typed as GameRule<?>;
     * any RuntimeException from the call reaches runOptionalStartup.
     */
    @SuppressWarnings("unchecked")
    private void setBooleanGameRule(World world, GameRule rule, boolean value) {
        world.setGameRule(rule, value);
    }
}
