package com.eltavel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server in a temporary folder and loads EltaVel from target/classes through
 * its plugin.yml, as the host loads the jar. Lines go through the same verbs as the start script.
 */
abstract class PluginTest {
    static final File VOICECHAT_JAR = new File("stubs/target/paper-standin-1.0.0-voicechat.jar");

    @TempDir
    Path root;
    StandInServer host;
    Server server;
    EltaVelPlugin plugin;

    /** Config values written over the shipped config.yml before the plug-in enables. */
    Map<String, Object> config() {
        return Map.of("arena.countdown", 1, "arena.map-size", 200);
    }

    /** Plug-in jars loaded beside EltaVel. */
    List<File> otherPlugins() {
        return List.of();
    }

    @BeforeEach
    void startServer() throws Exception {
        host = new StandInServer(root.toFile(), false);
        server = host.server();
        YamlConfiguration shipped = YamlConfiguration.loadConfiguration(new File("target/classes/config.yml"));
        config().forEach(shipped::set);
        shipped.save(dataFile("config.yml"));
        for (File jar : otherPlugins()) {
            server.getPluginManager().loadPlugin(jar);
        }
        plugin = (EltaVelPlugin) server.getPluginManager().loadPlugin(new File("target/classes"));
        server.getPluginManager().enablePlugins();
    }

    @AfterEach
    void stopServer() {
        server.getPluginManager().disablePlugins();
    }

    File dataFile(String name) {
        return new File(root.toFile(), "plugins/EltaVel/" + name);
    }

    YamlConfiguration yaml(String name) {
        return YamlConfiguration.loadConfiguration(dataFile(name));
    }

    void run(String... lines) {
        for (String line : lines) {
            host.run(line);
        }
    }

    Player player(String name) {
        return server.getPlayerExact(name);
    }

    /** The last line the player received. */
    String last(String name) {
        List<String> received = player(name).received();
        return received.isEmpty() ? "" : received.getLast();
    }

    String lastConsole() {
        List<String> received = server.getConsoleSender().received();
        return received.isEmpty() ? "" : received.getLast();
    }

    /** Everything the player received, one line each. */
    String said(String name) {
        return String.join("\n", player(name).received());
    }

    /** Steps the scheduler by hand, as fast as it can. */
    void ticks(int ticks) {
        server.tick(ticks);
    }

    /** Lets real seconds pass, ticking 20 times a second: the match's phases follow the wall clock. */
    void seconds(double seconds) throws InterruptedException {
        for (long i = 0; i < Math.round(seconds * 20); i++) {
            server.tick();
            Thread.sleep(50);
        }
    }

    /**
     * Creates a duo arena, joins the named players (the first two go to teams 1 and 2, later ones
     * fill the least-filled team) and runs the countdown into the peace phase.
     */
    void startDuo(String arena, String... players) {
        run("pb create duo " + arena);
        for (String name : players) {
            run("join " + name, "as " + name + " pb join " + arena);
        }
        run("pb start " + arena);
        ticks(45);
    }

    /** An admin edits config.yml and runs /pb reload. */
    void setConfig(String path, Object value) {
        YamlConfiguration configuration = yaml("config.yml");
        configuration.set(path, value);
        save(configuration, dataFile("config.yml"));
        run("pb reload");
    }

    /** How many items of the type the player carries. */
    int count(String name, Material type) {
        return Arrays.stream(player(name).getInventory().getContents())
                .filter(item -> item != null && item.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    static void save(YamlConfiguration configuration, File file) {
        try {
            configuration.save(file);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
