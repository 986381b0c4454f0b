// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit;

/** A key may only hold lowercase letters, digits, periods, underscores, hyphens and slashes. */
public record NamespacedKey(String namespace, String key) {

    public NamespacedKey {
        // Namespace goes unchecked here, unlike Bukkit.
        if (!key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }
}
