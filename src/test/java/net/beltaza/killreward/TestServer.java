/*
 * Wraps a StandInServer on a test folder and captures its output in memory. run() feeds console
 * lines and returns only the text they added; set() edits lang/EN/settings.yml and reloads.
 * start() builds a new StandInServer over the same folder and buffer each time, so restart() keeps
 * files and earlier output while all in-memory state starts fresh.
 */
package net.beltaza.killreward;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * The stand-in server on a folder of the test's, driven by console lines. Output comes back
 * with the colour codes taken out.
 */
final class TestServer {

    private final Path folder;
    private final boolean vault;
    /**
     * One buffer for the object's whole life, across restarts, so printed() holds every line ever
     * printed.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    TestServer(Path folder, boolean vault) {
        this.folder = folder;
        this.vault = vault;
    }

    /** Starts a server with Vault, and the plugin in it. */
    static TestServer start(Path folder) throws Exception {
        return new TestServer(folder, true).start();
    }

    TestServer start() throws Exception {
        // Autoflush makes printed text reach the buffer at once, before run() measures it.
        server = new StandInServer(folder.toFile(), vault, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start();
        return this;
    }

    void stop() throws Exception {
        server.stop();
    }

    void restart() throws Exception {
        stop();
        start();
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) throws Exception {
        // The offset is taken in stripped text, matching the stripped text that the substring is
        // later cut from.
        int from = printed().length();
        for (String line : lines) server.run(line);
        return printed().substring(from);
    }

    /** Everything printed so far. */
    String printed() {
        // Removes each section sign together with the character after it, so assertions see plain
        // text.
        return output.toString(StandardCharsets.UTF_8).replaceAll("\u00a7.", "");
    }

    /** A file in the plugin's folder. */
    File file(String name) {
        return folder.resolve("plugins/SKKillReward/" + name).toFile();
    }

    /** Sets options in the settings file, path and value in turn, and reloads. */
    String set(Object... pathsAndValues) throws Exception {
        File file = file("lang/EN/settings.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Paths and values alternate; an odd count fails on the last path with an index error.
        for (int i = 0; i < pathsAndValues.length; i += 2) yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        yaml.save(file);
        return run("killreward reload");
    }

    /** Two players with enough playtime, alice with 0 and bob with 100 money. */
    void players() throws Exception {
        // Balances are set explicitly, so each call starts alice at 0 and bob at 100 whatever came
        // before.
        run("join alice 60", "join bob 60", "money alice 0", "money bob 100");
    }
}
