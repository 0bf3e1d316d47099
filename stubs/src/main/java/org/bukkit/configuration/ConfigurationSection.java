// Stand-in for the Paper API's ConfigurationSection: nested values reached by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection child) {
                child.getKeys(true).forEach(nested -> keys.add(key + "." + nested));
            }
        });
        return keys;
    }

    public Object get(String path) {
        // No default values are consulted, so a missing path gives null, where Bukkit falls back
        // to the root's defaults.
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child ? child.get(path.substring(dot + 1)) : null;
    }

    /** Setting null removes the value; missing sections on the way are created. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection child = values.get(head) instanceof ConfigurationSection section ? section : null;
            if (child == null) {
                if (value == null) {
                    return;
                }
                child = new ConfigurationSection();
                values.put(head, child);
            }
            child.set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        // A section at the path gives the default here, where Bukkit's MemorySection returns the
        // section's toString().
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    /** Numbers and numeric strings of the list; anything else is left out. */
    public List<Integer> getIntegerList(String path) {
        List<Integer> numbers = new ArrayList<>();
        for (Object value : getList(path, List.of())) {
            if (value instanceof Number number) {
                numbers.add(number.intValue());
            } else {
                try {
                    numbers.add(Integer.parseInt(String.valueOf(value).trim()));
                } catch (NumberFormatException ignored) {
                    // Not a number: skipped.
                }
            }
        }
        return numbers;
    }
}
