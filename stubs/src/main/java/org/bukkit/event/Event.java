// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.event;

/**
 * An event handed to listeners; any of them may be cancelled here.
 */
public abstract class Event {

    /**
     * Any event can be cancelled here; in Bukkit only those implementing Cancellable can.
     */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
