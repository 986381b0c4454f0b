// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_PLAYER_LEVELUP,
    UI_TOAST_CHALLENGE_COMPLETE
}
