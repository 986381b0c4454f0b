// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The enabled plug-ins and their event handlers; an event reaches the handlers that take exactly
 * its class.
 */
public final class PluginManager {

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();

    public List<JavaPlugin> getPlugins() {
        return List.copyOf(plugins);
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (!plugins.contains(plugin)) {
            plugins.add(plugin);
        }
        plugin.setEnabled(true);
    }

    /** A disabled plug-in hears no more events and its tasks are cancelled. */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    /** Takes every @EventHandler method of the listener, private ones too. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Own class only; Bukkit also takes inherited public handlers.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new RegisteredHandler(listener, method, plugin));
            }
        }
    }

    /** A handler that throws is logged and the others still run. */
    public void callEvent(Event event) {
        // Handlers run in registration order, even for cancelled events; Bukkit sorts them by
        // priority.
        for (RegisteredHandler handler : List.copyOf(handlers)) {
            if (handler.method().getParameterTypes()[0] != event.getClass()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to a listener", exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    private record RegisteredHandler(Listener listener, Method method, JavaPlugin plugin) {
    }
}
