// Stand-in for the Paper server: worlds, online players, plug-ins, scheduler, commands and the tick.
package org.bukkit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Server {
    private final File pluginsFolder;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, Player> known = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<NamespacedKey, ShapedRecipe> recipes = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            print("[" + record.getLoggerName() + "] " + record.getLevel() + ": " + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private long currentTick;

    public Server(File root) {
        this.pluginsFolder = new File(root, "plugins");
        Bukkit.setServer(this);
        // Only these two worlds exist, while Paper also creates an end world by default.
        createWorld("world", World.Environment.NORMAL);
        createWorld("world_nether", World.Environment.NETHER);
    }

    private void createWorld(String name, World.Environment environment) {
        World world = new World(name, environment);
        // As on a real server, the chunks around spawn are loaded from the start.
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                world.getChunkAt(x, z).load(true);
            }
        }
        worlds.put(name, world);
    }

    public void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    /** Every line printed on the console so far. */
    public List<String> log() {
        return Collections.unmodifiableList(log);
    }

    public Handler logHandler() {
        return logHandler;
    }

    public File pluginsFolder() {
        return pluginsFolder;
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /**
     * Time moves only when a test calls tick, one scheduler step per call, whereas a running Paper
     * server ticks by itself twenty times a second.
     */
    public void tick() {
        currentTick++;
        scheduler.runDue(currentTick);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    /**
     * This returns a snapshot, so later joins and quits don't show in it, whereas Paper hands out
     * a live unmodifiable view.
     */
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    public Player getPlayerExact(String name) {
        return online.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Offline-mode ids: the same name always gives the same UUID. The name is null for a player
     * this server has never seen.
     */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        UUID uuid = offlineUuid(name);
        if (known.containsKey(uuid)) {
            return known.get(uuid);
        }
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return uuid;
            }

            @Override
            public String getName() {
                return null;
            }
        };
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public MapView createMap(World world) {
        return new MapView(world);
    }

    public boolean addRecipe(ShapedRecipe recipe) {
        return recipes.putIfAbsent(recipe.getKey(), recipe) == null;
    }

    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    public ShapedRecipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a typed command line, without the slash, as the sender. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        // Only registered plug-in commands are found here, so built-in server commands such as
        // help get the unknown-command reply.
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(net.kyori.adventure.text.Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Tab completion of a partly typed line; a trailing space asks for the next word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.stripLeading().split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null || parts.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /**
     * A player logs in, the first time at the world spawn, later with the state they left with, as
     * a server keeps player data; the join event runs as on a real server.
     */
    public Player join(String name, boolean op) {
        UUID uuid = offlineUuid(name);
        Player player = known.computeIfAbsent(uuid, id -> new Player(this, id, name, worlds.get("world").getSpawnLocation()));
        player.setOp(op);
        online.put(uuid, player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        online.remove(player.getUniqueId());
        print(player.getName() + " left the game");
    }
}
