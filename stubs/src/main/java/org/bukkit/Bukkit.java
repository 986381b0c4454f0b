// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server itself: its folder, console, players, worlds, boss bars, scheduler and plug-ins.
 */
public final class Bukkit {

    private static final Map<UUID, Player> players = new LinkedHashMap<>();
    private static final List<World> worlds = new ArrayList<>();
    private static final List<BossBar> bossBars = new ArrayList<>();
    private static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private static final Logger LOGGER = newLogger("");
    private static File serverFolder = new File("server");
    private static PrintStream console = System.out;
    private static BukkitScheduler scheduler = new BukkitScheduler();
    private static PluginManager pluginManager = new PluginManager();

    private Bukkit() {
    }

    /** Host side: a fresh, empty server in the given folder, printing to the given console. */
    public static void reset(File folder, PrintStream out) {
        serverFolder = folder;
        console = out;
        players.clear();
        worlds.clear();
        bossBars.clear();
        scheduler = new BukkitScheduler();
        pluginManager = new PluginManager();
    }

    /** Host side: prints a line on the console, colour codes stripped. */
    public static void print(String line) {
        console.println(ChatColor.stripColor(line));
    }

    /** Host side: a logger that prints on the console, each message after the given prefix. */
    public static Logger newLogger(String prefix) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Throwable thrown = record.getThrown();
                print("[" + record.getLevel() + "] " + prefix + record.getMessage() + (thrown == null ? "" : ": " + thrown));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    /** Host side: a player joins. */
    public static void addPlayer(Player player) {
        players.put(player.getUniqueId(), player);
    }

    /** Host side: a player is gone. */
    public static void removePlayer(Player player) {
        players.remove(player.getUniqueId());
    }

    public static Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public static Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public static Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    /** Loads the named world, making it with its folder under the server folder when it is new. */
    public static World createWorld(WorldCreator creator) {
        for (World world : worlds) {
            if (world.getName().equals(creator.name())) {
                return world;
            }
        }
        World world = new World(creator.name(), new File(serverFolder, creator.name()), creator.seed());
        worlds.add(world);
        return world;
    }

    /** A world with players in it stays loaded. */
    public static boolean unloadWorld(World world, boolean save) {
        // Bukkit itself also refuses to unload the main world. This stub unloads any world that is
        // empty.
        return world.getPlayers().isEmpty() && worlds.remove(world);
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title);
        bossBars.add(bar);
        return bar;
    }

    /** Host side: every boss bar made so far. */
    public static List<BossBar> getBossBars() {
        return List.copyOf(bossBars);
    }

    /** Every player and the console see a broadcast, which the console prints once. */
    public static int broadcastMessage(String message) {
        // Players receive nothing in this stub, unlike Bukkit, which sends the broadcast to them
        // too. Only the console prints it.
        print(message);
        return players.size();
    }

    public static CommandSender getConsoleSender() {
        return CONSOLE;
    }

    /** Runs a plug-in's command; a line that names no such command is logged and not run. */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null && plugin.isEnabled()) {
                return command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
            }
        }
        // Only plug-in commands run here. Bukkit would also run built-in commands such as say.
        LOGGER.info("Unknown command, not run: " + commandLine);
        return false;
    }
}
