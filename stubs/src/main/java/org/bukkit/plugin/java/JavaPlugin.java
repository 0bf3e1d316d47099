// Stand-in for the Paper API's JavaPlugin: the base class the host creates from plugin.yml's main.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private Map<String, Object> description;
    private File source;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the host right after it creates the main class. */
    public final void init(Server server, Map<String, Object> description, File source) {
        this.server = server;
        this.description = description;
        this.source = source;
        this.dataFolder = new File(server.pluginsFolder(), getName());
        this.logger = new Logger(getName(), null) {
        };
        logger.setUseParentHandlers(false);
        logger.addHandler(server.logHandler());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final String getName() {
        return String.valueOf(description.get("name"));
    }

    public final Map<String, Object> getDescription() {
        return description;
    }

    public final Server getServer() {
        return server;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The declared command, or null when plugin.yml does not declare it. */
    public PluginCommand getCommand(String name) {
        // Looks up only the bare lowercase name, while Paper then also tries the name prefixed
        // with the plug-in name and a colon.
        PluginCommand command = server.getPluginCommand(name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** A file packed in the plug-in's own jar (or classes folder), or null. */
    public InputStream getResource(String name) {
        try {
            if (source.isDirectory()) {
                File file = new File(source, name);
                return file.isFile() ? Files.newInputStream(file.toPath()) : null;
            }
            try (JarFile jar = new JarFile(source)) {
                var entry = jar.getJarEntry(name);
                return entry == null ? null : new ByteArrayInputStream(jar.getInputStream(entry).readAllBytes());
            }
        } catch (IOException exception) {
            // Read errors are thrown here, while Paper's getResource returns null on an
            // IOException.
            throw new UncheckedIOException(exception);
        }
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("config.yml is not packed in " + source);
            }
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException exception) {
            logger.severe("Could not save config.yml: " + exception.getMessage());
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Sets no defaults, while Paper's reloadConfig also attaches the packed config.yml as
        // defaults, so missing keys fall back to it.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException exception) {
            logger.severe("Could not save config.yml: " + exception.getMessage());
        }
    }
}
