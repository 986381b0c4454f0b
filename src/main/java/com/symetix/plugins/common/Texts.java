package com.symetix.plugins.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;

public final class Texts {

    private Texts() {
    }

    /**
     * Turns '&' colour codes into the server's colour codes.
     */
    public static String color(String text) {
        // ChatColor's translateAlternateColorCodes turns '&' into the section sign only when the
        // next character is a valid colour or format code, so a lone '&' stays as it is.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public static List<String> colorList(List<String> lines) {
        List<String> colored = new ArrayList<>();
        for (String line : lines) {
            colored.add(color(line));
        }
        return colored;
    }

    /**
     * Fills each {key} with its value; unknown placeholders are left as they are.
     */
    public static String placeholders(String text, Map<String, String> values) {
        String result = text;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // String.replace is literal, so keys need no regex escaping. A value that itself holds
            // a {key} is filled only by entries that come later in the map's order.
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    /**
     * A material's enum name as players read it: GOLDEN_APPLE becomes Golden Apple.
     */
    public static String plainItemName(String enumName) {
        List<String> words = new ArrayList<>();
        // Locale.ROOT keeps the lowercasing the same whatever the server locale is. Empty words
        // from doubled, leading or trailing underscores are skipped, so "__A" gives "A".
        for (String word : enumName.toLowerCase(Locale.ROOT).split("_")) {
            if (!word.isEmpty()) {
                words.add(Character.toUpperCase(word.charAt(0)) + word.substring(1));
            }
        }
        return String.join(" ", words);
    }
}
