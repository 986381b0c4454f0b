// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values by dotted path, where each dot steps into a nested section. A path missing here is looked
 * up in the defaults, unless the caller gives its own default.
 */
public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    protected ConfigurationSection defaults;

    public Object get(String path) {
        Object value = get(path, null);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public Object get(String path, Object fallback) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.getOrDefault(path, fallback);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.get(path.substring(dot + 1), fallback)
                : fallback;
    }

    /** A value is stored as given, a map too; null removes it. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            if (!(values.get(head) instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                values.put(head, new ConfigurationSection());
            }
            ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    /** Each map, the given one and those inside it, becomes a section. */
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = new ConfigurationSection();
        section.setAll(map);
        set(path, section);
        return section;
    }

    /** Loader side: sets each entry, with the maps inside made into sections. */
    protected void setAll(Map<?, ?> map) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) {
                createSection(String.valueOf(key), nested);
            } else {
                set(String.valueOf(key), value);
            }
        });
    }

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

    /** The values as plain maps and lists, the way YAML writes them. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection child ? child.toMap() : value));
        return map;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String fallback) {
        Object value = get(path, fallback);
        return value == null ? null : value.toString();
    }

    public int getInt(String path, int fallback) {
        return get(path, fallback) instanceof Number number ? number.intValue() : fallback;
    }

    public long getLong(String path, long fallback) {
        return get(path, fallback) instanceof Number number ? number.longValue() : fallback;
    }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path, fallback) instanceof Boolean value ? value : fallback;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) {
            for (Object value : raw) {
                // Character values are skipped here, unlike Bukkit, which turns them into strings
                // along with numbers and booleans.
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    list.add(value.toString());
                }
            }
        }
        return list;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) {
            for (Object value : raw) {
                if (value instanceof Map<?, ?> map) {
                    list.add(map);
                }
            }
        }
        return list;
    }
}
