package com.symetix.plugins.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A YAML file in the plugin's data folder, optionally backed by the bundled file of the same name.
 */
public final class YamlFile {

    private final JavaPlugin plugin;
    private final String fileName;
    private final File file;
    private boolean withDefaults;
    /**
     * Starts as an empty configuration, so config() gives a usable object even before any load.
     */
    private YamlConfiguration config = new YamlConfiguration();

    public YamlFile(JavaPlugin plugin, String fileName) {
        this.plugin = plugin;
        this.fileName = fileName;
        this.file = new File(plugin.getDataFolder(), fileName);
    }

    /**
     * Copies the bundled file into the data folder when it is missing, loads it and keeps the
     * bundled values as its defaults.
     */
    public void loadWithDefaults() {
        // Set before loading, so reload() repeats this mode. Before any load it is false, and
        // reload() then loads without defaults.
        withDefaults = true;
        if (!file.exists()) {
            // The false argument never overwrites. It is reached only when the file is missing
            // anyway.
            plugin.saveResource(fileName, false);
        }
        config = YamlConfiguration.loadConfiguration(file);
        // getResource gives null when the jar bundles no such file. The config then has no
        // defaults. The stream is closed either way.
        try (InputStream input = plugin.getResource(fileName)) {
            if (input != null) {
                // Defaults only answer reads for keys the file lacks. With copyDefaults left off,
                // save() does not write them into the file.
                config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8)));
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not read bundled " + fileName + ": " + exception.getMessage());
        }
    }

    /**
     * Loads the file, or an empty configuration when it does not exist; nothing is written then.
     */
    public void loadEmptyIfMissing() {
        withDefaults = false;
        config = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
    }

    /**
     * Repeats whichever load ran last, so a file loaded without defaults never gets the bundled
     * file written for it.
     */
    public void reload() {
        if (withDefaults) {
            loadWithDefaults();
        } else {
            loadEmptyIfMissing();
        }
    }

    /**
     * Failures are logged rather than thrown, since callers such as onDisable catch nothing.
     */
    public void save() {
        try {
            config.save(file);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save " + fileName + ": " + exception.getMessage());
        }
    }

    public YamlConfiguration config() {
        return config;
    }
}
