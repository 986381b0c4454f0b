// Stand-in for the Minecraft server's Bukkit API (see README): only what this project calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A player on the console: what the player is sent prints as "[NAME] ...", and an op holds every
 * permission.
 */
public class Player implements HumanEntity, OfflinePlayer, CommandSender {

    private final String name;
    private final UUID uniqueId;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final AttributeInstance maxHealth = new AttributeInstance(20.0D);
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20.0D;
    private int foodLevel = 20;
    private float saturation = 5.0F;
    private float exhaustion;
    private int level;
    private float exp;
    private int totalExperience;
    private int fireTicks;
    private int remainingAir = 300;
    private boolean allowFlight;
    private boolean flying;
    private float walkSpeed = 0.2F;
    private float flySpeed = 0.1F;

    /** The id is the one an offline-mode server derives from the name. */
    public Player(String name, boolean op, Location location) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.location = location.clone();
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return Bukkit.getPlayer(uniqueId) == this;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission follows op status alone, while Bukkit also grants a non-op any
        // permission whose default is true and can deny an op one whose default is false.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.print("[" + name + "] " + message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Bukkit.print("[" + name + "] title: " + title + " / " + subtitle);
    }

    /** The console plays no sound. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /** The console opens no inventory view, so there is none to close. */
    public void closeInventory() {
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location destination) {
        location = destination.clone();
        return true;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Only max health exists here, fixed at 20, so any other attribute gives null, unlike a
        // Bukkit player.
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return List.copyOf(effects.values());
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    /** Adds experience points, levelling up each time the bar fills. */
    public void giveExp(int amount) {
        totalExperience += amount;
        float points = exp * expToLevel() + amount;
        while (points >= expToLevel()) {
            points -= expToLevel();
            level++;
        }
        exp = points / expToLevel();
    }

    public void giveExpLevels(int amount) {
        level += amount;
    }

    /** Points from the given level to the next. */
    private int expToLevel() {
        if (level >= 31) {
            return 9 * level - 158;
        }
        return level >= 16 ? 5 * level - 38 : 2 * level + 7;
    }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }

    public double getHealth() { return health; }

    /**
     * Any value is stored, while Bukkit throws IllegalArgumentException for health below zero or
     * above max health.
     */
    public void setHealth(double health) { this.health = health; }

    public int getFoodLevel() { return foodLevel; }

    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }

    public float getSaturation() { return saturation; }

    public void setSaturation(float saturation) { this.saturation = saturation; }

    public float getExhaustion() { return exhaustion; }

    public void setExhaustion(float exhaustion) { this.exhaustion = exhaustion; }

    public int getLevel() { return level; }

    public void setLevel(int level) { this.level = level; }

    public float getExp() { return exp; }

    public void setExp(float exp) { this.exp = exp; }

    public int getTotalExperience() { return totalExperience; }

    public void setTotalExperience(int totalExperience) { this.totalExperience = totalExperience; }

    public int getFireTicks() { return fireTicks; }

    public void setFireTicks(int fireTicks) { this.fireTicks = fireTicks; }

    public int getRemainingAir() { return remainingAir; }

    public void setRemainingAir(int remainingAir) { this.remainingAir = remainingAir; }

    public boolean getAllowFlight() { return allowFlight; }

    /**
     * Turning flight off leaves flying on here, unlike Bukkit, which also stops the flight.
     */
    public void setAllowFlight(boolean allowFlight) { this.allowFlight = allowFlight; }

    public boolean isFlying() { return flying; }

    /**
     * Flying is set even without allowed flight, while Bukkit throws IllegalArgumentException
     * then.
     */
    public void setFlying(boolean flying) { this.flying = flying; }

    public float getWalkSpeed() { return walkSpeed; }

    /**
     * Any speed is kept, while Bukkit throws IllegalArgumentException outside -1 to 1, for fly
     * speed too.
     */
    public void setWalkSpeed(float walkSpeed) { this.walkSpeed = walkSpeed; }

    public float getFlySpeed() { return flySpeed; }

    public void setFlySpeed(float flySpeed) { this.flySpeed = flySpeed; }

    /** Nobody falls on the console, so the distance is not kept. */
    public void setFallDistance(float fallDistance) { }
}
