// Stand-in for a Minecraft server (see README): loads the plug-in and runs it from console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The server's part and no more: a folder with a main world, the plug-in that plugin.yml names,
 * the tick loop and the console.
 */
public final class StandInServer {

    private static final String USAGE = "Console lines: join NAME [op] | quit NAME | NAME /itemrush ARGS | /itemrush ARGS"
            + " | give NAME MATERIAL [AMOUNT] | move NAME X Y Z | look NAME | stop";

    private final JavaPlugin plugin;

    private StandInServer(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Makes the main world, then loads and enables the plug-in named by plugin.yml on the classpath. */
    public static StandInServer start(File folder, PrintStream console) throws ReflectiveOperationException {
        Bukkit.reset(folder, console);
        Bukkit.createWorld(new WorldCreator("world"));
        ClassLoader loader = StandInServer.class.getClassLoader();
        InputStream description = loader.getResourceAsStream("plugin.yml");
        if (description == null) {
            throw new IllegalStateException("No plugin.yml on the classpath");
        }
        YamlConfiguration pluginYml = YamlConfiguration.loadConfiguration(new InputStreamReader(description, StandardCharsets.UTF_8));
        String name = pluginYml.getString("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName(pluginYml.getString("main"), true, loader).getDeclaredConstructor().newInstance();
        ConfigurationSection commands = pluginYml.getConfigurationSection("commands");
        plugin.init(name, new File(folder, "plugins/" + name), commands == null ? List.of() : commands.getKeys(false));
        Bukkit.getPluginManager().enablePlugin(plugin);
        return new StandInServer(plugin);
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            Bukkit.getScheduler().tick();
        }
    }

    /** Carries out one console line; false once the server has stopped. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].startsWith("/")) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line.trim().substring(1));
                return true;
            }
            switch (words[0]) {
                case "" -> {
                }
                case "stop" -> {
                    Bukkit.getPluginManager().disablePlugin(plugin);
                    return false;
                }
                case "join" -> {
                    World main = Bukkit.getWorlds().get(0);
                    // Joining fires no PlayerJoinEvent here, unlike a Bukkit server, so join
                    // handlers never run.
                    Bukkit.addPlayer(new Player(words[1], words.length > 2 && words[2].equals("op"), main.getSpawnLocation()));
                    Bukkit.print(words[1] + " joined the game");
                }
                case "quit" -> {
                    Player player = player(words[1]);
                    Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(player));
                    Bukkit.removePlayer(player);
                    Bukkit.print(player.getName() + " left the game");
                }
                case "give" -> give(player(words[1]), Material.valueOf(words[2].toUpperCase(Locale.ROOT)),
                        words.length > 3 ? Integer.parseInt(words[3]) : 1);
                case "move" -> {
                    Player player = player(words[1]);
                    Location to = new Location(player.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                    PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to);
                    Bukkit.getPluginManager().callEvent(event);
                    if (!event.isCancelled()) {
                        player.teleport(to);
                    }
                }
                case "look" -> look(player(words[1]));
                default -> {
                    if (words.length < 2 || !words[1].startsWith("/")) {
                        throw new IllegalArgumentException(USAGE);
                    }
                    Bukkit.dispatchCommand(player(words[0]), line.trim().substring(line.indexOf('/') + 1));
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
            Bukkit.print("Could not run '" + line.trim() + "': " + exception.getMessage());
        }
        return true;
    }

    /** The player picks the item up: the pickup event, then the item enters the inventory; what does not fit stays on the ground. */
    private static void give(Player player, Material material, int amount) {
        // Cancelling this event does not stop the pickup here, unlike a Bukkit server, where the
        // item then stays on the ground; the event also carries no item.
        Bukkit.getPluginManager().callEvent(new EntityPickupItemEvent(player));
        for (ItemStack rest : player.getInventory().addItem(new ItemStack(material, amount)).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        }
    }

    private static void look(Player player) {
        String bar = Bukkit.getBossBars().stream().filter(candidate -> candidate.getPlayers().contains(player))
                .map(BossBar::getTitle).findFirst().orElse("none");
        String items = Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull)
                .map(ItemStack::toString).collect(Collectors.joining(", "));
        Bukkit.print("[" + player.getName() + "] at " + player.getLocation() + ", " + player.getGameMode() + ", health " + player.getHealth());
        Bukkit.print("[" + player.getName() + "] inventory: " + (items.isEmpty() ? "empty" : items));
        Bukkit.print("[" + player.getName() + "] boss bar: " + bar);
    }

    private static Player player(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }

    /** Starts the server in the folder given, or in ./server, and runs it at 20 ticks a second until stop or the end of input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(new File(args.length > 0 ? args[0] : "server"), System.out);
        Bukkit.print(USAGE);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                Bukkit.print("Console input failed: " + exception.getMessage());
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (!server.run(line)) {
                    return;
                }
            }
            server.tick(1);
            nextTick += TimeUnit.MILLISECONDS.toNanos(50);
            TimeUnit.NANOSECONDS.sleep(Math.max(0L, nextTick - System.nanoTime()));
        }
    }
}
