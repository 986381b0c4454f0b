// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
