/*
 * Gives each test a fresh server folder, boots ItemRush there through StandInServer with the
 * console going into an in-memory buffer, and offers helpers to send console lines, read and clear
 * that buffer, look up players and reach files in the plug-in's data folder. Files written with
 * write before start are what the plug-in finds when it enables.
 */
package com.symetix.plugins;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plug-in on the stand-in server, loaded and enabled the way the host does it, with the
 * console captured.
 */
public abstract class StandInTest {

    @TempDir
    protected File serverFolder;
    protected StandInServer server;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    protected JavaPlugin start(String... consoleLines) throws ReflectiveOperationException {
        server = StandInServer.start(serverFolder, new PrintStream(console, true, StandardCharsets.UTF_8));
        run(consoleLines);
        return server.plugin();
    }

    protected void run(String... consoleLines) {
        for (String line : consoleLines) {
            server.run(line);
        }
    }

    /** What the console printed since the last call. */
    protected String output() {
        String text = console.toString(StandardCharsets.UTF_8);
        // Clearing means each call returns only what was printed since the previous call, so tests
        // call output() once just to drop earlier noise.
        console.reset();
        return text;
    }

    protected Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    protected File dataFile(String name) {
        return new File(serverFolder, "plugins/ItemRush/" + name);
    }

    protected void write(String name, String text) throws IOException {
        dataFile(name).getParentFile().mkdirs();
        Files.writeString(dataFile(name).toPath(), text);
    }
}
