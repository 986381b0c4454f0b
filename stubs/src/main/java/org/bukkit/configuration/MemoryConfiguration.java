// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.configuration;

/**
 * A root section that may fall back on a defaults section.
 */
public class MemoryConfiguration extends ConfigurationSection {

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }
}
