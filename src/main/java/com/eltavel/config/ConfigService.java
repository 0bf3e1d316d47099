package com.eltavel.config;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Every read goes through plugin.getConfig() again, because reloadConfig replaces the
 * FileConfiguration and a cached one would keep serving the old values.
 */
public final class ConfigService {
    private final JavaPlugin plugin;

    public ConfigService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public FileConfiguration raw() {
        return plugin.getConfig();
    }

    public String getString(String path, String def) {
        return raw().getString(path, def);
    }

    public int getInt(String path, int def) {
        return raw().getInt(path, def);
    }

    public boolean getBoolean(String path, boolean def) {
        return raw().getBoolean(path, def);
    }

    public double getDouble(String path, double def) {
        return raw().getDouble(path, def);
    }

    /**
     * A mode without a switch in config.yml counts as enabled.
     */
    public boolean isModeEnabled(String modeId) {
        return getBoolean("modes." + modeId + ".enabled", true);
    }

    /**
     * A missing message gives its key, so the gap is visible in game instead of an empty line.
     */
    public String message(String key) {
        return getString("messages." + key, key);
    }

    public Component component(String text) {
        return LegacyComponentSerializer.legacySection().deserialize(text);
    }

    public Component prefixed(String key, Map<String, String> placeholders) {
        String text = getString("messages.prefix", "") + message(key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return component(text);
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(prefixed(key, placeholders));
    }

    /**
     * Saved at once, so an edit from the admin GUI survives the reload that rereads config.yml.
     */
    public void set(String path, Object value) {
        raw().set(path, value);
        plugin.saveConfig();
    }

    public void reload() {
        plugin.reloadConfig();
    }
}
