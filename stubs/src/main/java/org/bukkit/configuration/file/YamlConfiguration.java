// Stand-in for the Paper API's YamlConfiguration: sections and item stacks read and written through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class YamlConfiguration extends FileConfiguration {
    /** Marks a saved map that stands for an item stack. */
    private static final String ITEM_MARK = "==";

    /** An empty configuration when the file is missing or unreadable. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        if (!file.isFile()) {
            return configuration;
        }
        try {
            Object root = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            // A root that is not a map is skipped silently here, where Bukkit rejects it as an
            // invalid configuration and logs the error.
            if (root instanceof Map<?, ?> map) {
                fill(configuration, map);
            }
        } catch (IOException | RuntimeException exception) {
            Bukkit.getServer().print("Cannot load " + file + ": " + exception.getMessage());
        }
        return configuration;
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested && !nested.containsKey(ITEM_MARK)) {
                fill(section.createSection(String.valueOf(key)), nested);
            } else {
                section.set(String.valueOf(key), fromYaml(value));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Object fromYaml(Object value) {
        // Any map holding the mark becomes an ItemStack, whatever type it names, where Bukkit
        // deserializes into the class registered for that name.
        if (value instanceof Map<?, ?> map && map.containsKey(ITEM_MARK)) {
            return ItemStack.deserialize((Map<String, Object>) map);
        }
        return value instanceof List<?> list ? list.stream().map(YamlConfiguration::fromYaml).toList() : value;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            section.getKeys(false).forEach(key -> map.put(key, toYaml(section.get(key))));
            return map;
        }
        if (value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(ITEM_MARK, "ItemStack");
            map.putAll(item.serialize());
            return map;
        }
        return value instanceof List<?> list ? list.stream().map(YamlConfiguration::toYaml).toList() : value;
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(toYaml(this));
    }

    @Override
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
