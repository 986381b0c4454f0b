/*
 * Runs a "find the item" race. Players queue through a timed request, or an admin force-starts
 * with everyone online. A fresh normal world is created, each participant's state is saved, and
 * each is placed near a safe centre and frozen through a countdown. They then race to be first to
 * hold a material drawn from one difficulty's list in items.yml. The win is stored in data.yml,
 * and after an end freeze everyone is restored and the world is unloaded and deleted. The phase
 * field and the stored task handles are the shared state that every event handler and scheduled
 * task checks before acting.
 */
package com.symetix.plugins.itemrush;

import com.symetix.plugins.common.Materials;
import com.symetix.plugins.common.Texts;
import com.symetix.plugins.common.YamlFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;

public final class ItemRushPlugin extends JavaPlugin implements Listener, TabExecutor {

    /**
     * Single source of randomness for world names and seeds, difficulty and target picks, spawn
     * points and facing.
     */
    private final Random random = new Random();
    /**
     * Queue for an open request, kept in join order; it is only meaningful while requestTask is
     * non-null.
     */
    private final Set<UUID> pendingPlayers = new LinkedHashSet<>();
    /**
     * Players in the current round, in the order they were added; it also decides who wins when
     * several hold the target in the same scan.
     */
    private final Set<UUID> participants = new LinkedHashSet<>();
    /**
     * Names of worlds created while the plugin has been running; deleteWorldFolder refuses any
     * folder whose name is not in here.
     */
    private final Set<String> createdWorldNames = new HashSet<>();
    /**
     * Saved pre-round state per player. An entry is removed when that player is restored, so a
     * remaining entry means the player still needs restoring.
     */
    private final Map<UUID, PlayerSnapshot> snapshots = new HashMap<>();
    /**
     * Each participant's own start point, reused as their respawn location for the rest of the
     * round.
     */
    private final Map<UUID, Location> roundSpawns = new HashMap<>();

    private YamlFile itemsFile;
    private YamlFile dataFile;

    /**
     * Each handle is null when its task is not scheduled. A non-null requestTask is also what
     * marks a request as open.
     */
    private BukkitTask requestTask;
    private BukkitTask preStartTask;
    private BukkitTask timerTask;
    private BukkitTask scanTask;
    private BukkitTask finishTask;
    private BossBar bossBar;

    /**
     * Moves IDLE, STARTING, RUNNING, ENDING, then back to IDLE. Handlers and timers test it before
     * doing anything.
     */
    private RoundPhase phase = RoundPhase.IDLE;
    private World activeWorld;
    private File activeWorldFolder;
    private RushDifficulty activeDifficulty;
    private Material targetMaterial;
    /**
     * Set only when the race begins; elapsedSeconds measures from here.
     */
    private long matchStartedAtMillis;
    private int requestSecondsLeft;
    private int preStartSecondsLeft;
    /**
     * A null value means the difficulty is drawn at start from the difficulties that have targets.
     */
    private RushDifficulty pendingDifficulty;

    @Override
    public void onEnable() {
        // The item files must be loaded before migrateItemPool merges into them and before the
        // summary parses them.
        saveDefaultConfig();
        itemsFile = new YamlFile(this, "items.yml");
        dataFile = new YamlFile(this, "data.yml");
        itemsFile.loadWithDefaults();
        dataFile.loadEmptyIfMissing();
        migrateItemPool();
        logItemPoolSummary();
        // getCommand returns null when the command is not declared for the plugin, so this fails
        // fast instead of leaving the command without an executor.
        Objects.requireNonNull(getCommand("itemrush")).setExecutor(this);
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        // The request is dropped without an announcement. Any round still in progress is then torn
        // down at once, which restores players and unloads the world.
        cancelRequest(false);
        cancelTask(preStartTask);
        cancelTask(timerTask);
        cancelTask(scanTask);
        preStartTask = null;
        timerTask = null;
        scanTask = null;
        if (phase != RoundPhase.IDLE) {
            finishRoundNow();
        }
        dataFile.save();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments shows the status. status, request, join, leave and leaderboard are open to
        // everyone, while every later branch, including the usage text for unknown words, needs
        // the admin permission.
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            sendStatus(sender);
            return true;
        }
        if (args[0].equalsIgnoreCase("request")) {
            // A missing difficulty stays null, meaning random. A difficulty that is given but not
            // recognised stops the command instead of falling back to random.
            RushDifficulty difficulty = args.length >= 2 ? RushDifficulty.from(args[1]) : null;
            if (args.length >= 2 && difficulty == null) {
                sender.sendMessage(Texts.color("&cUnknown difficulty. Use easy, medium, hard, or extreme."));
                return true;
            }
            requestRound(sender, difficulty);
            return true;
        }
        if (args[0].equalsIgnoreCase("join")) {
            joinRequest(sender);
            return true;
        }
        if (args[0].equalsIgnoreCase("leave")) {
            leaveRequest(sender);
            return true;
        }
        if (args[0].equalsIgnoreCase("leaderboard")) {
            RushDifficulty difficulty = args.length >= 2 ? RushDifficulty.from(args[1]) : null;
            if (args.length >= 2 && difficulty == null) {
                sender.sendMessage(Texts.color("&cUnknown difficulty. Use easy, medium, hard, or extreme."));
                return true;
            }
            for (String line : leaderboardLines(difficulty)) {
                sender.sendMessage(line);
            }
            return true;
        }
        if (!sender.hasPermission("parrot.itemrush.admin")) {
            sender.sendMessage(Texts.color("&cYou do not have permission."));
            return true;
        }
        if (args[0].equalsIgnoreCase("forcestart")) {
            RushDifficulty difficulty = args.length >= 2 ? RushDifficulty.from(args[1]) : null;
            if (args.length >= 2 && difficulty == null) {
                sender.sendMessage(Texts.color("&cUnknown difficulty. Use easy, medium, hard, or extreme."));
                return true;
            }
            forceStart(sender, difficulty);
            return true;
        }
        if (args[0].equalsIgnoreCase("stop")) {
            // A running round takes precedence over an open request. A stop while the round is
            // already ending is ignored inside endRound but still answers "stopped".
            if (phase != RoundPhase.IDLE) {
                endRound(null, EndReason.ADMIN_STOP);
                sender.sendMessage(Texts.color("&aItem Rush round stopped."));
            } else if (requestTask != null) {
                cancelRequest(true);
                sender.sendMessage(Texts.color("&aItem Rush request cancelled."));
            } else {
                sender.sendMessage(Texts.color("&7No Item Rush round or request is active."));
            }
            return true;
        }
        if (args[0].equalsIgnoreCase("reload")) {
            // This reloads the files only. migrateItemPool is not run again, and a round already
            // in progress keeps the target it drew.
            reloadConfig();
            itemsFile.reload();
            dataFile.reload();
            logItemPoolSummary();
            sender.sendMessage(Texts.color("&aItem Rush reloaded."));
            return true;
        }
        sender.sendMessage(Texts.color("&eUsage: /itemrush [status|request|join|leave|leaderboard|forcestart|stop|reload]"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // The admin words are added only for senders with the permission. Everything else is
            // filtered by what has been typed so far.
            List<String> options = new ArrayList<>(List.of("status", "request", "join", "leave", "leaderboard"));
            if (sender.hasPermission("parrot.itemrush.admin")) {
                options.addAll(List.of("forcestart", "stop", "reload"));
            }
            return filterPrefix(options, args[0]);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("request")
                || args[0].equalsIgnoreCase("leaderboard")
                || args[0].equalsIgnoreCase("forcestart"))) {
            return filterPrefix(List.of("easy", "medium", "hard", "extreme"), args[1]);
        }
        return List.of();
    }

    /**
     * Opens a request that the caller joins at once. Only an explicitly chosen difficulty is
     * checked for targets here; a random one is checked when the round starts.
     */
    private void requestRound(CommandSender sender, RushDifficulty difficulty) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Texts.color("&cOnly players can request Item Rush."));
            return;
        }
        if (phase != RoundPhase.IDLE) {
            player.sendMessage(Texts.color("&cAn Item Rush round is already active."));
            return;
        }
        if (requestTask != null) {
            player.sendMessage(Texts.color("&cAn Item Rush request is already pending. Use &e/itemrush join&c."));
            return;
        }
        if (difficulty != null && loadTargets(difficulty).isEmpty()) {
            player.sendMessage(Texts.color("&cThe " + difficulty.displayName + " target pool has no valid items. Ask an admin to check items.yml."));
            return;
        }

        pendingPlayers.clear();
        pendingPlayers.add(player.getUniqueId());
        pendingDifficulty = difficulty;
        // Values below 5 are raised to 5, so even a misconfigured window gives a few seconds to
        // join.
        requestSecondsLeft = Math.max(5, getConfig().getInt("request-seconds", 30));

        String difficultyText = difficulty == null ? "Random difficulty" : difficulty.displayName + " difficulty";
        broadcast("&8[&6Item Rush&8] &e" + player.getName() + " &7requested a &f" + difficultyText + " &7round!");
        broadcast("&a/itemrush join &7to enter &8- &e" + requestSecondsLeft + " seconds remaining");
        // A 20-tick delay and period makes tickRequest run once per second, with the first run one
        // second after the request opens.
        requestTask = Bukkit.getScheduler().runTaskTimer(this, this::tickRequest, 20L, 20L);
    }

    private void joinRequest(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Texts.color("&cOnly players can join Item Rush requests."));
            return;
        }
        if (requestTask == null) {
            player.sendMessage(Texts.color("&7No Item Rush request is active."));
            return;
        }
        // Set.add returns false for a duplicate, so a second join only gets a private note.
        if (pendingPlayers.add(player.getUniqueId())) {
            broadcast("&a" + player.getName() + " joined Item Rush. &7(" + pendingPlayers.size() + " queued)");
        } else {
            player.sendMessage(Texts.color("&7You are already queued for Item Rush."));
        }
    }

    private void leaveRequest(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Texts.color("&cOnly players can leave Item Rush requests."));
            return;
        }
        if (requestTask == null) {
            player.sendMessage(Texts.color("&7No Item Rush request is active."));
            return;
        }
        if (pendingPlayers.remove(player.getUniqueId())) {
            broadcast("&7" + player.getName() + " left the Item Rush request. &7(" + pendingPlayers.size() + " queued)");
            // An empty queue closes the request at once instead of letting it run out.
            if (pendingPlayers.isEmpty()) {
                cancelRequest(true);
            }
        } else {
            player.sendMessage(Texts.color("&7You are not queued for Item Rush."));
        }
    }

    /**
     * Counts the request down each second. With the default 30 the first tick leaves 29, reminders
     * go out at 20, at 10 and at 5 down to 1, and on reaching 0 the request closes.
     */
    private void tickRequest() {
        requestSecondsLeft--;
        if (requestSecondsLeft == 20 || requestSecondsLeft == 10 || (requestSecondsLeft <= 5 && requestSecondsLeft > 0)) {
            broadcast("&8[&6Item Rush&8] &7Request closes in &e" + requestSecondsLeft + "s&7. Use &a/itemrush join&7.");
        }
        if (requestSecondsLeft > 0) {
            return;
        }

        // The online players and the difficulty are read before cancelRequest, because that call
        // clears both.
        Set<Player> players = onlinePendingPlayers();
        RushDifficulty requestedDifficulty = pendingDifficulty;
        cancelRequest(false);

        // The minimum is at least 1 and is 2 by default. A request that closes with too few online
        // players announces that it expired and does nothing more.
        int minimumPlayers = Math.max(1, getConfig().getInt("minimum-players", 2));
        if (players.size() < minimumPlayers) {
            broadcast("&8[&6Item Rush&8] &7Request expired. At least &f" + minimumPlayers + " &7players are needed.");
            return;
        }

        startRound(players, requestedDifficulty, false, null);
    }

    /**
     * Skips the request window and the minimum-player check and takes every online player. Any
     * open request is dropped silently first.
     */
    private void forceStart(CommandSender sender, RushDifficulty difficulty) {
        if (phase != RoundPhase.IDLE) {
            sender.sendMessage(Texts.color("&cAn Item Rush round is already active."));
            return;
        }
        Set<Player> players = new LinkedHashSet<>(Bukkit.getOnlinePlayers());
        if (players.isEmpty()) {
            sender.sendMessage(Texts.color("&cNo online players are available for Item Rush."));
            return;
        }
        cancelRequest(false);
        startRound(players, difficulty, true, sender);
    }

    /**
     * Builds and launches a round. Every failure before the world exists returns with the phase
     * still IDLE. A failed world creation clears the target and difficulty already set, and a null
     * sender sends the failure to everyone.
     */
    private void startRound(Collection<Player> players, RushDifficulty requestedDifficulty, boolean forced, CommandSender sender) {
        RushDifficulty difficulty = requestedDifficulty == null ? randomDifficultyWithTargets() : requestedDifficulty;
        if (difficulty == null) {
            sendFailure(sender, "&cNo valid Item Rush target items are configured.");
            getLogger().severe("No valid target items are configured in items.yml.");
            return;
        }
        List<Material> targets = loadTargets(difficulty);
        if (targets.isEmpty()) {
            sendFailure(sender, "&cNo valid target items are configured for " + difficulty.displayName + ".");
            return;
        }
        // Players who logged off during the request window are dropped here.
        List<Player> onlinePlayers = players.stream().filter(OfflinePlayer::isOnline).toList();
        if (onlinePlayers.isEmpty()) {
            sendFailure(sender, "&cNo online players are available for Item Rush.");
            return;
        }

        activeDifficulty = difficulty;
        // Each distinct valid material in the pool is equally likely.
        targetMaterial = targets.get(random.nextInt(targets.size()));
        activeWorld = createRushWorld();
        if (activeWorld == null) {
            resetRoundFields();
            sendFailure(sender, "&cCould not create an Item Rush world. Check server logs.");
            return;
        }

        activeWorldFolder = activeWorld.getWorldFolder();
        // The world spawn is moved to the chosen centre, and the border and spawn points are laid
        // out around it.
        Location center = findSafeSpawnCenter(activeWorld);
        activeWorld.setSpawnLocation(center.getBlockX(), center.getBlockY(), center.getBlockZ());
        configureWorld(activeWorld, center);

        // The phase becomes STARTING before anyone is teleported, so the freeze handlers already
        // apply while players are being moved in.
        phase = RoundPhase.STARTING;
        participants.clear();
        snapshots.clear();
        roundSpawns.clear();
        for (Player player : onlinePlayers) {
            participants.add(player.getUniqueId());
            // The snapshot is captured before prepareForRound teleports and clears the player;
            // reversing the order would save the wiped state.
            snapshots.put(player.getUniqueId(), PlayerSnapshot.capture(player));
        }

        // bossTitle reads activeDifficulty and targetMaterial, so both must be set by this point.
        bossBar = Bukkit.createBossBar(bossTitle(0), activeDifficulty.barColor, BarStyle.SOLID);
        bossBar.setProgress(1.0D);

        // Returns exactly one location per player, so the index i below always has a matching
        // spawn.
        List<Location> spawnLocations = spawnLocations(activeWorld, center, onlinePlayers.size());
        for (int i = 0; i < onlinePlayers.size(); i++) {
            Player player = onlinePlayers.get(i);
            Location spawn = spawnLocations.get(i);
            roundSpawns.put(player.getUniqueId(), spawn.clone());
            prepareForRound(player, spawn);
            bossBar.addPlayer(player);
            player.sendTitle(
                    Texts.color("&6Item Rush"),
                    Texts.color("&eFind: &f" + itemName(targetMaterial)),
                    10,
                    60,
                    10
            );
        }

        // Values below 1 are raised to 1, so the countdown always shows at least one number.
        int freezeSeconds = Math.max(1, getConfig().getInt("pre-start-freeze-seconds", 6));
        broadcast("&8[&6Item Rush&8] &e" + activeDifficulty.displayName + " &7round selected &8- &f" + itemName(targetMaterial));
        if (forced) {
            debug("Round was force-started by " + (sender == null ? "an unknown sender" : sender.getName()) + ".");
        }
        startPreRoundCountdown(freezeSeconds);
        debug("Created Item Rush world " + activeWorld.getName() + " with target " + targetMaterial.name() + ".");
    }

    /**
     * Shows a countdown title every second and starts the race on the run after 1. With 6 seconds,
     * the runs at 0 to 5 seconds show 6 down to 1, and the run at 6 seconds calls beginRace.
     */
    private void startPreRoundCountdown(int seconds) {
        preStartSecondsLeft = seconds;
        preStartTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            // If the round was stopped or torn down during the countdown, the task cancels itself
            // instead of starting a race.
            if (phase != RoundPhase.STARTING) {
                cancelTask(preStartTask);
                preStartTask = null;
                return;
            }
            if (preStartSecondsLeft <= 0) {
                cancelTask(preStartTask);
                preStartTask = null;
                beginRace();
                return;
            }
            for (UUID uuid : participants) {
                Player player = Bukkit.getPlayer(uuid);
                if (player == null) {
                    continue;
                }
                player.sendTitle(
                        Texts.color("&e" + preStartSecondsLeft),
                        Texts.color("&7Target: &f" + itemName(targetMaterial)),
                        0,
                        25,
                        0
                );
                if (preStartSecondsLeft <= 3) {
                    // The pitch rises on the last three counts: 1.0 at 3, 1.15 at 2 and 1.3 at 1.
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.8F, 1.0F + ((3 - preStartSecondsLeft) * 0.15F));
                }
            }
            preStartSecondsLeft--;
        }, 0L, 20L);
    }

    /**
     * Returns a new overworld with a random seed, or null if creation fails. The name is the
     * cleaned prefix, the current millis and a number below 100000, such as prefix, millis, "_",
     * 4821.
     */
    private World createRushWorld() {
        String prefix = configuredWorldPrefix();
        String worldName = prefix + System.currentTimeMillis() + "_" + Math.abs(random.nextInt(100000));
        long seed = random.nextLong();
        try {
            WorldCreator creator = new WorldCreator(worldName);
            creator.environment(World.Environment.NORMAL);
            creator.type(WorldType.NORMAL);
            creator.generateStructures(true);
            creator.seed(seed);
            World world = Bukkit.createWorld(creator);
            if (world != null) {
                // Recording the name here is what later allows deleteWorldFolder to remove this
                // world's folder.
                createdWorldNames.add(world.getName());
                world.setPVP(true);
                world.setDifficulty(Difficulty.NORMAL);
            }
            return world;
        } catch (RuntimeException exception) {
            getLogger().severe("Could not create Item Rush world: " + exception.getMessage());
            return null;
        }
    }

    private void configureWorld(World world, Location center) {
        // The border size is a full width, so the default radius 1500 gives a 3000-block square
        // centred on the spawn. Zero turns the border off, and negative values are treated as
        // zero.
        int borderRadius = Math.max(0, getConfig().getInt("world-border-radius", 1500));
        if (borderRadius > 0) {
            world.getWorldBorder().setCenter(center.getX(), center.getZ());
            world.getWorldBorder().setSize(borderRadius * 2.0D);
        }
        applyStartTime(world);
    }

    /**
     * Unfreezes the round and starts the stopwatch and the winner scan.
     */
    private void beginRace() {
        if (phase != RoundPhase.STARTING) {
            return;
        }
        phase = RoundPhase.RUNNING;
        matchStartedAtMillis = System.currentTimeMillis();
        if (activeWorld != null) {
            // The clock and rules are applied again because time moved on while everyone was
            // frozen during the countdown.
            applyStartTime(activeWorld);
        }
        broadcast("&8[&6Item Rush&8] &aGO! &7First to obtain &f" + itemName(targetMaterial) + " &7wins.");
        for (UUID uuid : participants) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.sendTitle(Texts.color("&aGo!"), Texts.color("&fGet " + itemName(targetMaterial)), 5, 35, 10);
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.9F, 1.15F);
            }
        }
        timerTask = Bukkit.getScheduler().runTaskTimer(this, this::tickTimer, 0L, 20L);
        // The scan never runs more often than every 5 ticks, and by default it runs once a second.
        // It backs up the event-driven checks.
        long scanInterval = Math.max(5L, getConfig().getLong("scan-interval-ticks", 20L));
        scanTask = Bukkit.getScheduler().runTaskTimer(this, this::scanForWinner, scanInterval, scanInterval);
    }

    /**
     * The bar works as a stopwatch, so its progress stays full and only the title changes.
     */
    private void tickTimer() {
        if (phase != RoundPhase.RUNNING) {
            return;
        }
        int elapsed = elapsedSeconds();
        if (bossBar != null) {
            bossBar.setTitle(bossTitle(elapsed));
            bossBar.setProgress(1.0D);
        }
        // Zero turns the limit off. By default a round with no winner ends after 3600 seconds.
        int safetyTimeout = Math.max(0, getConfig().getInt("safety-timeout-seconds", 3600));
        if (safetyTimeout > 0 && elapsed >= safetyTimeout) {
            endRound(null, EndReason.TIMEOUT);
        }
    }

    private void scanForWinner() {
        if (phase != RoundPhase.RUNNING) {
            return;
        }
        // The scan walks a copy of the set and stops at the first player found holding the target.
        for (UUID uuid : List.copyOf(participants)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && hasTarget(player)) {
                endRound(player, EndReason.WIN);
                return;
            }
        }
    }

    private void endRound(Player winner, EndReason reason) {
        // A second end call, such as a pickup check and a scan firing in the same tick or an admin
        // stop during the end freeze, is ignored, so the round ends and is torn down once.
        if (phase == RoundPhase.IDLE || phase == RoundPhase.ENDING) {
            return;
        }

        // Read before the phase changes, because elapsedSeconds returns 0 for any phase other than
        // RUNNING.
        int finalElapsedSeconds = elapsedSeconds();
        phase = RoundPhase.ENDING;
        cancelTask(preStartTask);
        cancelTask(timerTask);
        cancelTask(scanTask);
        preStartTask = null;
        timerTask = null;
        scanTask = null;

        // Only a real win with a named player is counted in data.yml.
        if (winner != null && reason == EndReason.WIN) {
            recordWin(winner);
            broadcast("&8[&6Item Rush&8] &a" + winner.getName() + " &7won in &e" + formatSeconds(finalElapsedSeconds) + " &7with &f" + itemName(targetMaterial) + "&7!");
        } else if (reason == EndReason.TIMEOUT) {
            broadcast("&7Item Rush ended because the safety time limit was reached. Nobody found &f" + itemName(targetMaterial) + "&7.");
        } else if (reason == EndReason.ADMIN_STOP) {
            broadcast("&cItem Rush was stopped by an admin.");
        }

        if (bossBar != null) {
            bossBar.setProgress(1.0D);
            if (winner != null) {
                bossBar.setTitle(Texts.color("&6Winner: &a" + winner.getName() + " &7- &f" + itemName(targetMaterial)));
            } else {
                bossBar.setTitle(Texts.color("&7Item Rush ending..."));
            }
        }

        for (UUID uuid : participants) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) {
                continue;
            }
            if (winner != null) {
                player.sendTitle(
                        Texts.color("&6" + winner.getName() + " won!"),
                        Texts.color("&f" + itemName(targetMaterial)),
                        10,
                        70,
                        10
                );
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8F, 1.0F);
            } else {
                player.sendTitle(Texts.color("&7Item Rush ended"), Texts.color("&fReturning to the main world"), 10, 60, 10);
            }
        }

        int endFreezeSeconds = Math.max(0, getConfig().getInt("end-freeze-seconds", 6));
        // Players stay frozen for the end delay before teardown. A value of 0 is raised to
        // nothing, so teardown then runs on the next tick.
        finishTask = Bukkit.getScheduler().runTaskLater(this, this::finishRoundNow, endFreezeSeconds * 20L);
    }

    /**
     * Ends a round at once: it stops every round task and removes the bar, restores whoever still
     * has a snapshot, moves everyone else out, then unloads the world and deletes its folder. It
     * runs after the end delay, when the last participant quits, and on disable.
     */
    private void finishRoundNow() {
        // A teardown that ran early, when the last participant quit, cancels the delayed one so it
        // cannot reach a round started after it.
        cancelTask(finishTask);
        finishTask = null;
        cancelTask(preStartTask);
        cancelTask(timerTask);
        cancelTask(scanTask);
        preStartTask = null;
        timerTask = null;
        scanTask = null;

        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
        }

        // The loop walks a copy of the keys because restoreParticipant removes entries from
        // snapshots. Players who are offline are skipped here.
        for (UUID uuid : List.copyOf(snapshots.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                restoreParticipant(player);
            }
        }
        teleportStragglersOut();

        World world = activeWorld;
        File worldFolder = activeWorldFolder;
        String worldName = world == null ? null : world.getName();
        if (world != null) {
            // The world is unloaded without saving, since its folder is about to be deleted.
            if (!Bukkit.unloadWorld(world, false)) {
                // Someone the teleport could not move, such as a player on the respawn screen,
                // keeps the world loaded, so its folder is kept rather than deleted under it.
                getLogger().warning("Could not unload Item Rush world " + worldName + "; its folder is kept.");
                worldFolder = null;
            }
        }
        // Fields are reset before the delete, which can retry over later ticks, so no later code
        // sees the old world as active.
        resetRoundFields();
        if (worldFolder != null && worldName != null) {
            // The retry count defaults to 8, and negative values are treated as 0.
            deleteWorldFolder(worldFolder, worldName, Math.max(0, getConfig().getInt("cleanup-retries", 8)));
        }
    }

    /**
     * Clears the player from all round records first, so they stop counting as a participant even
     * when no snapshot exists, and only then writes the saved state back.
     */
    private void restoreParticipant(Player player) {
        PlayerSnapshot snapshot = snapshots.remove(player.getUniqueId());
        participants.remove(player.getUniqueId());
        roundSpawns.remove(player.getUniqueId());
        if (bossBar != null) {
            bossBar.removePlayer(player);
        }
        if (snapshot == null) {
            return;
        }
        snapshot.restore(player);
    }

    /**
     * Everyone still standing in the round world is moved out: participants with a snapshot are
     * restored, and anyone else is sent to another world's spawn. If no other world exists, they
     * stay put.
     */
    private void teleportStragglersOut() {
        if (activeWorld == null) {
            return;
        }
        Location fallback = fallbackSpawn();
        for (Player player : List.copyOf(activeWorld.getPlayers())) {
            if (snapshots.containsKey(player.getUniqueId())) {
                restoreParticipant(player);
                continue;
            }
            if (fallback != null) {
                player.teleport(fallback);
            }
        }
    }

    /**
     * Stores data under players.<uuid>: the latest name, total-wins and a per-difficulty count
     * such as hard-wins. It reads activeDifficulty, so it must run before the round fields are
     * reset, and it saves at once.
     */
    private void recordWin(Player player) {
        String base = "players." + player.getUniqueId();
        dataFile.config().set(base + ".name", player.getName());
        dataFile.config().set(base + ".total-wins", dataFile.config().getInt(base + ".total-wins", 0) + 1);
        String difficultyPath = base + "." + activeDifficulty.key + "-wins";
        dataFile.config().set(difficultyPath, dataFile.config().getInt(difficultyPath, 0) + 1);
        dataFile.save();
    }

    /**
     * A null difficulty ranks by total-wins. Entries with zero wins are left out, and the highest
     * 10 are shown. For example A=3, B=5 and C=3 are listed as B, A, C, because equal counts sort
     * by name.
     */
    private List<String> leaderboardLines(RushDifficulty difficulty) {
        ConfigurationSection players = dataFile.config().getConfigurationSection("players");
        if (players == null) {
            return List.of(Texts.color("&7No Item Rush wins yet."));
        }
        String scorePath = difficulty == null ? "total-wins" : difficulty.key + "-wins";

        List<ScoreLine> scores = new ArrayList<>();
        for (String uuid : players.getKeys(false)) {
            int wins = players.getInt(uuid + "." + scorePath, 0);
            if (wins <= 0) {
                continue;
            }
            // The stored name is shown, or the UUID key when no name was saved.
            scores.add(new ScoreLine(players.getString(uuid + ".name", uuid), wins));
        }
        if (scores.isEmpty()) {
            return List.of(Texts.color("&7No Item Rush wins yet."));
        }
        scores.sort(Comparator.comparingInt(ScoreLine::wins).reversed().thenComparing(ScoreLine::name));

        List<String> lines = new ArrayList<>();
        lines.add(Texts.color("&6Item Rush Leaderboard" + (difficulty == null ? "" : " &7(" + difficulty.displayName + ")")));
        int rank = 1;
        for (ScoreLine score : scores.stream().limit(10).toList()) {
            lines.add(Texts.color("&e" + rank + ". &f" + score.name + " &7- &6" + score.wins));
            rank++;
        }
        return lines;
    }

    /**
     * A round's details take precedence over the request summary.
     */
    private void sendStatus(CommandSender sender) {
        if (phase != RoundPhase.IDLE) {
            sender.sendMessage(Texts.color("&6Item Rush: &e" + phase.displayName));
            sender.sendMessage(Texts.color("&7Target: &f" + itemName(targetMaterial) + " &8| &7Difficulty: &f" + activeDifficulty.displayName));
            sender.sendMessage(Texts.color("&7Participants: &f" + participants.size() + " &8| &7Elapsed: &f"
                    + formatSeconds(Math.max(0, elapsedSeconds()))));
            return;
        }
        if (requestTask != null) {
            String difficulty = pendingDifficulty == null ? "Random" : pendingDifficulty.displayName;
            sender.sendMessage(Texts.color("&6Item Rush request: &f" + difficulty + " &8| &e" + pendingPlayers.size() + " queued &8| &7" + requestSecondsLeft + "s left"));
            return;
        }
        sender.sendMessage(Texts.color("&7No Item Rush round or request is active."));
    }

    /**
     * Keeps queue order and leaves out anyone no longer online.
     */
    private Set<Player> onlinePendingPlayers() {
        Set<Player> players = new LinkedHashSet<>();
        for (UUID uuid : pendingPlayers) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Picks a weighted random difficulty among those with at least one valid target, or returns
     * null when none has any. Weights come from difficulty-weights.<key>, fall back to each
     * difficulty's default, and treat negative values as 0.
     */
    private RushDifficulty randomDifficultyWithTargets() {
        List<RushDifficulty> available = new ArrayList<>();
        for (RushDifficulty difficulty : RushDifficulty.values()) {
            if (!loadTargets(difficulty).isEmpty()) {
                available.add(difficulty);
            }
        }
        if (available.isEmpty()) {
            return null;
        }

        // With all four available and the default weights, the total is 40+35+20+5 = 100.
        long totalWeight = 0;
        for (RushDifficulty difficulty : available) {
            totalWeight += Math.max(0, getConfig().getInt("difficulty-weights." + difficulty.key, difficulty.defaultWeight));
        }
        // When every weight is zero, each available difficulty is equally likely.
        if (totalWeight <= 0L) {
            return available.get(random.nextInt(available.size()));
        }

        // A roll of 80 goes 80-40=40, then 40-35=5, then 5-20=-15, which is below zero, so HARD is
        // chosen. Rolls 0–39 give EASY and 95–99 give EXTREME.
        long roll = random.nextLong(totalWeight);
        for (RushDifficulty difficulty : available) {
            roll -= Math.max(0, getConfig().getInt("difficulty-weights." + difficulty.key, difficulty.defaultWeight));
            if (roll < 0L) {
                return difficulty;
            }
        }
        // This is only reached if the subtraction never drops below zero. The fallback keeps the
        // method from returning null once available is non-empty.
        return available.get(available.size() - 1);
    }

    /**
     * Re-reads items.yml on every call, so a bad entry is warned about each time any caller looks
     * up targets. Duplicate materials are removed while the first-seen order is kept.
     */
    private List<Material> loadTargets(RushDifficulty difficulty) {
        Set<Material> targets = new LinkedHashSet<>();
        List<String> configured = itemsFile.config().getStringList(difficulty.key);
        for (String raw : configured) {
            Material material = parseTargetMaterial(raw, difficulty.key);
            if (material != null) {
                targets.add(material);
            }
        }
        return new ArrayList<>(targets);
    }

    private void migrateItemPool() {
        // Entries from the bundled items.yml are merged into the installed
        // pool once per pool version; custom entries are kept.
        int bundledVersion = 2;
        // The version is read from config.yml on disk. A missing value counts as 0, so an older
        // install merges once.
        File configFile = new File(getDataFolder(), "config.yml");
        int installedVersion = YamlConfiguration.loadConfiguration(configFile).getInt("item-pool-version", 0);
        if (installedVersion >= bundledVersion) {
            return;
        }
        try (InputStream input = getResource("items.yml")) {
            if (input == null) {
                getLogger().severe("Bundled items.yml is missing; cannot update the target pool.");
                return;
            }
            YamlConfiguration bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8));
            int additions = 0;
            for (RushDifficulty difficulty : RushDifficulty.values()) {
                // Installed entries come first and bundled ones are appended. Exact duplicates
                // collapse, but strings that differ only in case stay separate.
                LinkedHashSet<String> merged = new LinkedHashSet<>(itemsFile.config().getStringList(difficulty.key));
                int before = merged.size();
                merged.addAll(bundled.getStringList(difficulty.key));
                // EGG is dropped from the easy pool.
                if (difficulty == RushDifficulty.EASY) {
                    merged.removeIf(value -> value.equalsIgnoreCase("EGG"));
                }
                // The count is the growth of each list, net of any removed EGG entries.
                additions += merged.size() - before;
                itemsFile.config().set(difficulty.key, new ArrayList<>(merged));
            }
            itemsFile.save();
            // Writing the version means later starts skip this merge, unless the bundled version
            // number is raised.
            getConfig().set("item-pool-version", bundledVersion);
            saveConfig();
            getLogger().info("Updated the Item Rush target pool to version " + bundledVersion + " ("
                    + additions + " additions, custom entries preserved).");
        } catch (IOException exception) {
            getLogger().severe("Could not update items.yml: " + exception.getMessage());
        }
    }

    /**
     * Parses every pool to report counts, and logs the individual counts only when debug is on. A
     * total of zero is logged as severe because no round could start.
     */
    private void logItemPoolSummary() {
        int total = 0;
        for (RushDifficulty difficulty : RushDifficulty.values()) {
            int count = loadTargets(difficulty).size();
            total += count;
            debug("Loaded " + count + " " + difficulty.key + " targets.");
        }
        if (total == 0) {
            getLogger().severe("No valid Item Rush targets loaded. Rounds cannot start until items.yml is fixed.");
        } else {
            getLogger().info("Loaded " + total + " Item Rush targets across " + RushDifficulty.values().length + " difficulties.");
        }
    }

    private Material parseTargetMaterial(String raw, String configPath) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Input is lowercased and spaces become underscores, so "Diamond Sword" is looked up as
        // diamond_sword.
        Material material = Materials.lookup(Registry.MATERIAL, raw.toLowerCase(Locale.ROOT).replace(' ', '_'));
        if (material == null) {
            getLogger().warning("Config warning at 'items.yml." + configPath + "': unknown material '" + raw + "'.");
            return null;
        }
        // Materials that exist only as placed blocks are rejected, since a player could never hold
        // them.
        if (!material.isItem()) {
            getLogger().warning("Config warning at 'items.yml." + configPath + "': material '" + raw + "' is not obtainable as an item.");
            return null;
        }
        return material;
    }

    /**
     * Tries the origin first, then up to 180 random points between 8 and 255 blocks from it. If
     * none passes, it falls back to the block above the highest block at the world spawn, which is
     * not checked.
     */
    private Location findSafeSpawnCenter(World world) {
        Location origin = safeSurfaceLocation(world, 0, 0);
        if (origin != null) {
            return origin;
        }
        for (int attempt = 0; attempt < 180; attempt++) {
            int radius = 8 + random.nextInt(248);
            double angle = random.nextDouble() * Math.PI * 2.0D;
            int x = (int) Math.round(Math.cos(angle) * radius);
            int z = (int) Math.round(Math.sin(angle) * radius);
            Location candidate = safeSurfaceLocation(world, x, z);
            if (candidate != null) {
                return candidate;
            }
        }
        Location spawn = world.getSpawnLocation();
        int y = world.getHighestBlockYAt(spawn.getBlockX(), spawn.getBlockZ()) + 1;
        return new Location(world, spawn.getBlockX() + 0.5D, y, spawn.getBlockZ() + 0.5D);
    }

    /**
     * Gives each player a start point within spawn-radius (at least 1, default 50) of the centre,
     * with up to 80 tries each, falling back to the centre itself. Points are not kept apart, so
     * two players can share one. Each gets a random facing.
     */
    private List<Location> spawnLocations(World world, Location center, int count) {
        List<Location> locations = new ArrayList<>();
        int radius = Math.max(1, getConfig().getInt("spawn-radius", 50));
        for (int i = 0; i < count; i++) {
            Location chosen = null;
            for (int attempt = 0; attempt < 80; attempt++) {
                double angle = random.nextDouble() * Math.PI * 2.0D;
                // The distance runs from 0 to the radius inclusive, so a point may land on the
                // centre column.
                int distance = random.nextInt(radius + 1);
                int x = center.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
                int z = center.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
                chosen = safeSurfaceLocation(world, x, z);
                if (chosen != null) {
                    break;
                }
            }
            if (chosen == null) {
                chosen = center.clone();
            }
            chosen.setYaw((float) (random.nextDouble() * 360.0D));
            locations.add(chosen);
        }
        return locations;
    }

    /**
     * Treats the block above the highest block as the feet. It needs open, dry feet and head
     * blocks on solid, non-liquid, non-waterlogged ground. For example, a highest block at 64
     * checks ground 64, feet 65 and head 66, and returns the centre of that block column.
     */
    private Location safeSurfaceLocation(World world, int x, int z) {
        int y = world.getHighestBlockYAt(x, z) + 1;
        // This rejects columns that reach the height limit or are empty down to the bottom, where
        // there would be no room to stand.
        if (y <= world.getMinHeight() || y >= world.getMaxHeight() - 1) {
            return null;
        }
        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);
        Block ground = world.getBlockAt(x, y - 1, z);
        if (!feet.isPassable() || !head.isPassable() || feet.isLiquid() || head.isLiquid() || ground.isLiquid() || !ground.getType().isSolid()) {
            return null;
        }
        if (ground.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged()) {
            return null;
        }
        return new Location(world, x + 0.5D, y, z + 0.5D);
    }

    /**
     * Sets the clock and enforces the listed survival rules on every call. floorMod keeps any
     * configured time within 0–23999, so -1000 becomes 23000.
     */
    private void applyStartTime(World world) {
        long startTime = Math.floorMod(getConfig().getLong("start-time", 1000L), 24000L);
        world.setFullTime(startTime);
        world.setTime(startTime);
        applyWorldRule(world, "doDaylightCycle", true);
        applyWorldRule(world, "doMobSpawning", true);
        applyWorldRule(world, "doMobLoot", true);
        applyWorldRule(world, "doEntityDrops", true);
        applyWorldRule(world, "doTileDrops", true);
        applyWorldRule(world, "mobGriefing", true);
        applyWorldRule(world, "randomTickSpeed", 3);
        // Weather is cleared and kept clear for 12000 ticks when the option is on, which it is by
        // default.
        if (getConfig().getBoolean("clear-weather-on-start", true)) {
            world.setStorm(false);
            world.setThundering(false);
            world.setWeatherDuration(0);
            world.setThunderDuration(0);
            world.setClearWeatherDuration(12000);
        }
        debug("Applied Item Rush start time " + startTime + " to " + world.getName() + ".");
    }

    private void applyWorldRule(World world, String name, Object value) {
        if (!trySetGameRule(world, name, value)) {
            getLogger().warning("Could not enforce game rule '" + name + "' in " + world.getName() + ". Server defaults will be used.");
        }
    }

    /**
     * Tries the string-based setter first, then the GameRule-based one, both through reflection,
     * so whichever one the server provides is used. A result that is not a Boolean counts as
     * success.
     */
    private boolean trySetGameRule(World world, String name, Object value) {
        try {
            Method method = world.getClass().getMethod("setGameRuleValue", String.class, String.class);
            Object result = method.invoke(world, name, value.toString());
            return !(result instanceof Boolean success) || success;
        } catch (ReflectiveOperationException | SecurityException ignored) {
            // Fall back to the GameRule-based setter.
        }
        try {
            Class<?> gameRuleClass = Class.forName("org.bukkit.GameRule");
            Method getByName = gameRuleClass.getMethod("getByName", String.class);
            Object rule = getByName.invoke(null, name);
            // A rule name the server does not know returns false, and applyWorldRule logs it.
            if (rule == null) {
                return false;
            }
            Method method = world.getClass().getMethod("setGameRule", gameRuleClass, Object.class);
            Object result = method.invoke(world, rule, value);
            return !(result instanceof Boolean success) || success;
        } catch (ReflectiveOperationException | SecurityException exception) {
            debug("Could not set game rule " + name + " on " + world.getName() + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * Resets the player to a plain survival start: teleported, no flight, no fire, full hunger, no
     * experience, no effects and an empty inventory, armour and off hand. Health ends at the
     * player's current maximum.
     */
    private void prepareForRound(Player player, Location spawn) {
        player.closeInventory();
        player.teleport(spawn);
        player.setGameMode(GameMode.SURVIVAL);
        player.setFlying(false);
        player.setAllowFlight(false);
        player.setFallDistance(0.0F);
        player.setFireTicks(0);
        player.setFoodLevel(20);
        player.setSaturation(5.0F);
        player.setExhaustion(0.0F);
        player.setLevel(0);
        player.setExp(0.0F);
        player.setTotalExperience(0);
        clearPotionEffects(player);
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);
        player.getInventory().setItemInOffHand(null);
        double maxHealth = maxHealth(player);
        player.setHealth(Math.min(maxHealth, Math.max(1.0D, maxHealth)));
    }

    private void clearPotionEffects(Player player) {
        for (PotionEffect effect : List.copyOf(player.getActivePotionEffects())) {
            player.removePotionEffect(effect.getType());
        }
    }

    /**
     * Looks through every slot that getContents returns. An item held on the cursor is not seen
     * until it is put down.
     */
    private boolean hasTarget(Player player) {
        if (targetMaterial == null) {
            return false;
        }
        PlayerInventory inventory = player.getInventory();
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() == targetMaterial && item.getAmount() > 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isRoundParticipant(Player player) {
        return player != null && participants.contains(player.getUniqueId());
    }

    /**
     * During both the countdown and the end delay, participants cannot move, interact, build, drop
     * items or take damage.
     */
    private boolean isFrozenPhase() {
        return phase == RoundPhase.STARTING || phase == RoundPhase.ENDING;
    }

    /**
     * Whole seconds since GO, rounded down, so 61999 ms gives 61. It is 0 outside RUNNING.
     */
    private int elapsedSeconds() {
        if (phase != RoundPhase.RUNNING) {
            return 0;
        }
        return (int) Math.floor(Math.max(0L, System.currentTimeMillis() - matchStartedAtMillis) / 1000.0D);
    }

    private String bossTitle(int elapsedSeconds) {
        return Texts.color("&6Item Rush &8| &e" + activeDifficulty.displayName + " &8| &f" + itemName(targetMaterial)
                + " &8| &7Stopwatch: &a" + formatSeconds(elapsedSeconds));
    }

    private String itemName(Material material) {
        if (material == null) {
            return "Unknown Item";
        }
        return Texts.plainItemName(material.name());
    }

    /**
     * Minutes are not capped, so 125 gives 2:05 and 3725 gives 62:05. Negative input shows 0:00.
     */
    private String formatSeconds(int seconds) {
        int safeSeconds = Math.max(0, seconds);
        return String.format(Locale.ROOT, "%d:%02d", safeSeconds / 60, safeSeconds % 60);
    }

    /**
     * A missing or blank prefix falls back to itemrush_. Any character other than a letter, digit,
     * underscore or hyphen becomes an underscore.
     */
    private String configuredWorldPrefix() {
        String prefix = getConfig().getString("world-prefix", "itemrush_");
        if (prefix == null || prefix.isBlank()) {
            return "itemrush_";
        }
        return prefix.replaceAll("[^A-Za-z0-9_\\-]", "_");
    }

    /**
     * Returns the spawn of the first loaded world that is not the round world. The last line is
     * only reached when every loaded world is the round world, or when none is loaded.
     */
    private Location fallbackSpawn() {
        for (World world : Bukkit.getWorlds()) {
            if (activeWorld == null || !world.getName().equals(activeWorld.getName())) {
                return world.getSpawnLocation();
            }
        }
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0).getSpawnLocation();
    }

    /**
     * Deletes only a folder whose world was created while the plugin has been running and whose
     * name still starts with the current prefix. Changing world-prefix and reloading makes it
     * refuse. A failed delete is retried after cleanup-retry-delay-ticks, at least 1 tick and 40
     * by default, until no retries are left or the plugin is disabled.
     */
    private void deleteWorldFolder(File folder, String worldName, int retriesLeft) {
        if (!createdWorldNames.contains(worldName) || !worldName.startsWith(configuredWorldPrefix())) {
            getLogger().warning("Refusing to delete world folder not created by this Item Rush session: " + worldName);
            return;
        }
        try {
            deleteRecursively(folder.toPath());
            debug("Deleted Item Rush world folder: " + folder.getAbsolutePath());
        } catch (IOException exception) {
            if (retriesLeft <= 0 || !isEnabled()) {
                getLogger().severe("Could not delete Item Rush world folder '" + folder.getAbsolutePath() + "': " + exception.getMessage());
                return;
            }
            long delay = Math.max(1L, getConfig().getLong("cleanup-retry-delay-ticks", 40L));
            Bukkit.getScheduler().runTaskLater(this, () -> deleteWorldFolder(folder, worldName, retriesLeft - 1), delay);
        }
    }

    /**
     * Deletes the files first and then each directory once its contents are gone. A missing root
     * counts as already deleted, and an error listing a directory is rethrown so deleteWorldFolder
     * can retry.
     */
    private void deleteRecursively(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (exc != null) {
                    throw exc;
                }
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Resets only the round data. Tasks and the boss bar are handled by the callers.
     */
    private void resetRoundFields() {
        phase = RoundPhase.IDLE;
        participants.clear();
        snapshots.clear();
        roundSpawns.clear();
        activeWorld = null;
        activeWorldFolder = null;
        activeDifficulty = null;
        targetMaterial = null;
        matchStartedAtMillis = 0L;
        preStartSecondsLeft = 0;
    }

    /**
     * The queue and countdown are cleared even when no request task exists. announce only controls
     * the broadcast.
     */
    private void cancelRequest(boolean announce) {
        if (requestTask != null) {
            requestTask.cancel();
            requestTask = null;
            if (announce) {
                broadcast("&7Item Rush request cancelled.");
            }
        }
        pendingPlayers.clear();
        requestSecondsLeft = 0;
        pendingDifficulty = null;
    }

    private void cancelTask(BukkitTask task) {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Rounds started from a request have no sender, so their failures go to everyone.
     */
    private void sendFailure(CommandSender sender, String message) {
        if (sender != null) {
            sender.sendMessage(Texts.color(message));
        } else {
            broadcast("&8[&6Item Rush&8] " + message);
        }
    }

    private void broadcast(String message) {
        Bukkit.broadcastMessage(Texts.color(message));
    }

    private void debug(String message) {
        if (getConfig().getBoolean("debug", false)) {
            getLogger().info("[debug] " + message);
        }
    }

    /**
     * Only the typed prefix is lowercased, so the candidate words must already be lowercase to
     * match.
     */
    private List<String> filterPrefix(List<String> values, String prefix) {
        String lowered = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.startsWith(lowered)).toList();
    }

    @EventHandler
    private void onPlayerMove(PlayerMoveEvent event) {
        if (!isFrozenPhase() || !isRoundParticipant(event.getPlayer())) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }
        // Only changes of position are cancelled, so frozen players can still look around.
        if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        if (isFrozenPhase() && isRoundParticipant(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    private void onBlockBreak(BlockBreakEvent event) {
        if (isFrozenPhase() && isRoundParticipant(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    private void onBlockPlace(BlockPlaceEvent event) {
        if (isFrozenPhase() && isRoundParticipant(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    private void onDrop(PlayerDropItemEvent event) {
        if (isFrozenPhase() && isRoundParticipant(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    private void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && isFrozenPhase() && isRoundParticipant(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    private void onPickup(EntityPickupItemEvent event) {
        // Pickups by anyone outside the round are ignored. Inside the round, a pickup is checked
        // in any phase, and checkWinner filters by phase.
        if (!(event.getEntity() instanceof Player player) || !isRoundParticipant(player)) {
            return;
        }
        // The check runs on the next tick, after this event has finished, so it inspects the
        // inventory with the change applied. The click, drag and craft handlers below do the same.
        Bukkit.getScheduler().runTask(this, () -> checkWinner(player));
    }

    @EventHandler
    private void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !isRoundParticipant(player)) {
            return;
        }
        Bukkit.getScheduler().runTask(this, () -> checkWinner(player));
    }

    @EventHandler
    private void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !isRoundParticipant(player)) {
            return;
        }
        Bukkit.getScheduler().runTask(this, () -> checkWinner(player));
    }

    @EventHandler
    private void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !isRoundParticipant(player)) {
            return;
        }
        Bukkit.getScheduler().runTask(this, () -> checkWinner(player));
    }

    /**
     * The phase and membership are checked again because the round may have ended or the player
     * may have left during the tick of delay.
     */
    private void checkWinner(Player player) {
        if (phase == RoundPhase.RUNNING && isRoundParticipant(player) && hasTarget(player)) {
            endRound(player, EndReason.WIN);
        }
    }

    @EventHandler
    private void onRespawn(PlayerRespawnEvent event) {
        // Participants respawn at their own start point in the round world for as long as the
        // round exists, including during the end delay.
        if (phase == RoundPhase.IDLE || !isRoundParticipant(event.getPlayer())) {
            return;
        }
        Location respawn = roundSpawns.get(event.getPlayer().getUniqueId());
        if (respawn != null) {
            event.setRespawnLocation(respawn);
        }
    }

    @EventHandler
    private void onPortal(PlayerPortalEvent event) {
        Player player = event.getPlayer();
        if (phase == RoundPhase.IDLE || !isRoundParticipant(player)) {
            return;
        }
        // Every portal trip by a participant is blocked in any phase other than IDLE, which keeps
        // them inside the round world.
        event.setCancelled(true);
        player.sendMessage(Texts.color("&8[&6Item Rush&8] &cPortals are disabled during the race."));
    }

    @EventHandler
    private void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Leaving the server also leaves a pending request, and the last queued player leaving
        // closes it.
        pendingPlayers.remove(player.getUniqueId());
        if (requestTask != null && pendingPlayers.isEmpty()) {
            cancelRequest(true);
        }
        if (!isRoundParticipant(player)) {
            return;
        }
        // A participant who quits is restored right away, which teleports them out and gives back
        // their saved state before they go offline.
        restoreParticipant(player);
        // With nobody left, teardown runs now instead of waiting for a winner, timeout or end
        // delay.
        if (participants.isEmpty() && phase != RoundPhase.IDLE) {
            finishRoundNow();
        }
    }

    /**
     * Falls back to the default 20 when the player has no max-health attribute.
     */
    private static double maxHealth(Player player) {
        if (player.getAttribute(Attribute.MAX_HEALTH) == null) {
            return 20.0D;
        }
        return player.getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    private enum RoundPhase {
        IDLE("Idle"),
        STARTING("Starting"),
        RUNNING("Running"),
        ENDING("Ending");

        private final String displayName;

        RoundPhase(String displayName) {
            this.displayName = displayName;
        }
    }

    private enum EndReason {
        WIN,
        TIMEOUT,
        ADMIN_STOP
    }

    /**
     * The key names the list in items.yml, the weight entry under difficulty-weights and the win
     * counter suffix in data.yml, such as easy-wins.
     */
    private enum RushDifficulty {
        EASY("easy", "Easy", BarColor.GREEN, 40),
        MEDIUM("medium", "Medium", BarColor.YELLOW, 35),
        HARD("hard", "Hard", BarColor.RED, 20),
        EXTREME("extreme", "Extreme", BarColor.PURPLE, 5);

        private final String key;
        private final String displayName;
        private final BarColor barColor;
        private final int defaultWeight;

        RushDifficulty(String key, String displayName, BarColor barColor, int defaultWeight) {
            this.key = key;
            this.displayName = displayName;
            this.barColor = barColor;
            this.defaultWeight = defaultWeight;
        }

        /**
         * Accepts either the key or the constant name in any case, so "Hard" and "HARD" both
         * match. Anything else, including null, gives null.
         */
        private static RushDifficulty from(String value) {
            if (value == null) {
                return null;
            }
            for (RushDifficulty difficulty : values()) {
                if (difficulty.key.equalsIgnoreCase(value) || difficulty.name().equalsIgnoreCase(value)) {
                    return difficulty;
                }
            }
            return null;
        }
    }

    /**
     * One leaderboard row: a display name and that player's win count for the chosen score.
     */
    private record ScoreLine(String name, int wins) {
    }

    /**
     * Everything the round overwrites for a player, captured before the round and written back
     * when they leave it. Item stacks are cloned and the effect list is copied, so later changes
     * to the live inventory do not alter the saved state.
     */
    private record PlayerSnapshot(
            Location location,
            GameMode gameMode,
            ItemStack[] storageContents,
            ItemStack[] armorContents,
            ItemStack offhand,
            int heldSlot,
            int foodLevel,
            float saturation,
            float exhaustion,
            int level,
            float exp,
            int totalExperience,
            double health,
            int fireTicks,
            int remainingAir,
            boolean allowFlight,
            boolean flying,
            float walkSpeed,
            float flySpeed,
            List<PotionEffect> potionEffects
    ) {
        private static PlayerSnapshot capture(Player player) {
            PlayerInventory inventory = player.getInventory();
            return new PlayerSnapshot(
                    player.getLocation().clone(),
                    player.getGameMode(),
                    cloneItems(inventory.getStorageContents()),
                    cloneItems(inventory.getArmorContents()),
                    cloneItem(inventory.getItemInOffHand()),
                    inventory.getHeldItemSlot(),
                    player.getFoodLevel(),
                    player.getSaturation(),
                    player.getExhaustion(),
                    player.getLevel(),
                    player.getExp(),
                    player.getTotalExperience(),
                    player.getHealth(),
                    player.getFireTicks(),
                    player.getRemainingAir(),
                    player.getAllowFlight(),
                    player.isFlying(),
                    player.getWalkSpeed(),
                    player.getFlySpeed(),
                    new ArrayList<>(player.getActivePotionEffects())
            );
        }

        /**
         * Teleports back first, then restores game mode, inventory, hunger, experience, air,
         * effects and movement. Flight flags are set after the game mode so they are the last
         * values applied, and flying is only turned on when flight is allowed.
         */
        private void restore(Player player) {
            player.closeInventory();
            player.teleport(location);
            player.setGameMode(gameMode);
            PlayerInventory inventory = player.getInventory();
            inventory.clear();
            // The items are cloned again, so the stacks handed to the inventory are never the
            // snapshot's own copies.
            inventory.setStorageContents(cloneItems(storageContents));
            inventory.setArmorContents(cloneItems(armorContents));
            inventory.setItemInOffHand(cloneItem(offhand));
            inventory.setHeldItemSlot(heldSlot);
            player.setFoodLevel(foodLevel);
            player.setSaturation(saturation);
            player.setExhaustion(exhaustion);
            player.setLevel(level);
            player.setExp(exp);
            player.setTotalExperience(totalExperience);
            player.setFireTicks(fireTicks);
            player.setRemainingAir(remainingAir);
            for (PotionEffect effect : List.copyOf(player.getActivePotionEffects())) {
                player.removePotionEffect(effect.getType());
            }
            for (PotionEffect effect : potionEffects) {
                player.addPotionEffect(effect);
            }
            player.setAllowFlight(allowFlight);
            player.setFlying(allowFlight && flying);
            player.setWalkSpeed(walkSpeed);
            player.setFlySpeed(flySpeed);
            player.setFallDistance(0.0F);
            // Saved health is capped at the current maximum. For example, 20 saved with a maximum
            // now of 10 restores 10, since setHealth rejects values above the maximum.
            player.setHealth(Math.min(health, maxHealth(player)));
        }

        private static ItemStack[] cloneItems(ItemStack[] items) {
            // A null array becomes an empty one, so restore always has an array to pass to the
            // inventory.
            if (items == null) {
                return new ItemStack[0];
            }
            ItemStack[] clones = new ItemStack[items.length];
            for (int i = 0; i < items.length; i++) {
                clones[i] = cloneItem(items[i]);
            }
            return clones;
        }

        private static ItemStack cloneItem(ItemStack item) {
            return item == null ? null : item.clone();
        }
    }
}
