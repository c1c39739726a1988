/*
 * Checks the settings file across starts. A settings.yml in the plugin folder's root moves to
 * lang/EN/settings.yml. A file with a YAML error is reported and left untouched while the packaged
 * defaults apply. Once the file is fixed, a reload adds the missing options with their comments
 * and keeps the user's own lines.
 */
package net.beltaza.killreward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings file on update, alone in its JVM: options are added once per server run. */
class SettingsFileTest {

    @Test
    void oldFileMovesAndBrokenOneStaysUntilFixedThenGainsOptions(@TempDir Path folder) throws Exception {
        Path old = folder.resolve("plugins/SKKillReward/settings.yml");
        Files.createDirectories(old.getParent());
        // The unclosed bracket makes this invalid YAML.
        Files.writeString(old, "money: [7.0\n");

        TestServer server = TestServer.start(folder);
        File settings = server.file("lang/EN/settings.yml");
        assertFalse(Files.exists(old));
        assertTrue(server.printed().contains("lang/EN/settings.yml has a YAML error and was NOT loaded"));
        server.players();
        // The defaults apply, so the reward is 10.00 rather than 7.0.
        assertTrue(server.run("kill alice bob").contains("You earned 10.00"), "the packaged defaults");
        server.stop();
        // The broken file was left exactly as written.
        assertEquals("money: [7.0\n", Files.readString(settings.toPath()));

        server.start();
        server.players();
        Files.writeString(settings.toPath(), "# my own reward\nmoney:\n  reward: 7.0\n");
        server.run("killreward reload");
        String fixed = Files.readString(settings.toPath());
        assertTrue(fixed.contains("# my own reward\nmoney:\n  reward: 7.0\n"), fixed);
        // A missing option is added with its comment, nested at four spaces under money.
        assertTrue(fixed.contains("    # Percent of the victim's balance.\n    percent: 0.0\n"), fixed);
        assertTrue(fixed.contains("  refused-daily: "), fixed);
        // The reward now uses the user's own 7.0.
        assertTrue(server.run("kill bob alice").contains("You earned 7.00"));
        server.stop();
    }
}
