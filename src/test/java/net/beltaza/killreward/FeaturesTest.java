/*
 * Runs the plugin end to end through TestServer. Each test changes settings with set(), which also
 * reloads, then feeds console lines and asserts on the text those lines printed, with section-sign
 * codes already removed. start() gives each test a fresh temporary folder and server, and stop()
 * shuts it down, so nothing carries over except within a test's own restart. Unless a test changes
 * them, the default settings apply, such as a reward of 10.00 and a one-minute cooldown.
 */
package net.beltaza.killreward;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.bukkit.configuration.file.YamlConfiguration;

/** One test for each thing the plugin does, through the stand-in server. */
class FeaturesTest {

    @TempDir
    Path folder;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        server = TestServer.start(folder);
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    @Test
    void killPaysRunsCommandsAndTellsBoth() throws Exception {
        // The second command starts with a slash; the output shows it run as say, so the slash is
        // dropped before dispatch and %killer%/%victim% become alice and bob.
        server.set("rewards.commands", List.of("give %killer% diamond 1", "/say %victim% fell"));
        server.players();
        String out = server.run("kill alice bob", "money alice");

        assertTrue(out.contains("[alice] [KillReward] You earned 10.00 for killing bob."), out);
        // printed() strips only section-sign codes, so any & left in the output means a message
        // was sent without conversion.
        assertFalse(out.contains("&"), "colour codes are turned");
        assertTrue(out.contains("[alice] sound: entity.player.levelup"));
        assertTrue(out.contains("[bob] [KillReward] alice killed you."));
        // The server knows neither give nor say, so these Unknown command lines prove that both
        // reward commands were dispatched with their placeholders filled.
        assertTrue(out.contains("Unknown command: give alice diamond 1"));
        assertTrue(out.contains("Unknown command: say bob fell"));
        assertTrue(out.contains("[money] alice: 10.00"));
    }

    @Test
    void deathEndsStreakAndTierMultiplies() throws Exception {
        // Cooldown, pair cooldown and pair limit are off so the same pair can pay twice in a row.
        // A multiplier of 1.5 applies from a streak of 2, and streak broadcasts also start at 2.
        server.set("cooldown.enabled", false, "abuse.pair-cooldown-minutes", 0, "abuse.pair-limit-per-day", 0,
                "streak.multipliers", List.of(Map.of("streak", 2, "multiplier", 1.5)),
                "streak.broadcast.from", 2);
        server.players();
        server.run("kill alice bob");
        String second = server.run("kill alice bob");
        // The second kill is streak 2, so the reward is 10 × 1.5 = 15.00.
        assertTrue(second.contains("You earned 15.00"), second);
        assertTrue(second.contains("alice is on a streak of 2!"), second);

        String death = server.run("die alice");
        assertTrue(death.contains("alice's streak of 2 has ended."), death);
        // The death reset the streak, so the next kill pays the plain 10.00 again.
        assertTrue(server.run("kill alice bob").contains("You earned 10.00"));
    }

    @Test
    void statusShowsOwnNumbers() throws Exception {
        server.players();
        server.run("kill alice bob");
        String out = server.run("as alice killreward");
        assertTrue(out.contains("[alice] [KillReward] --- Kill rewards of alice ---"), out);
        // With no daily limit set, both the limit and the remaining count print as -.
        assertTrue(out.contains("Today: 1 (limit -, - left)"));
        assertTrue(out.contains("In all: 1 kills, 10.00 earned"));
        // Right after a reward the default cooldown of one minute remains, printed as 1m.
        assertTrue(out.contains("Next reward in 1m."));
        // killreward without arguments and killreward status print the same report.
        assertTrue(server.run("as alice killreward status").contains("In all: 1 kills"));
    }

    @Test
    void mutedPlayerMissesBroadcastAcrossRestart() throws Exception {
        server.set("announce.broadcast", true, "cooldown.enabled", false);
        server.players();
        // Brings a third player online with a playtime of 60, enough to pass the playtime rule.
        server.run("join carol 60");
        assertTrue(server.run("kill alice bob").contains("[carol] [KillReward] alice killed bob"));

        assertTrue(server.run("as carol killreward mute").contains("muted for you"));
        // The mute must be read back from storage after the restart, since the new server starts
        // with fresh in-memory state.
        server.restart();
        server.players();
        server.run("join carol 60", "join dave 60");
        String out = server.run("kill alice dave");
        // bob is not muted and gets the broadcast, while carol gets no line at all.
        assertTrue(out.contains("[bob] [KillReward] alice killed dave"), out);
        assertFalse(out.contains("[carol]"), out);
    }

    @Test
    void checkOfflinePlayerFromConsole() throws Exception {
        server.players();
        server.run("kill alice bob", "quit alice");
        // The lookup ignores case and works after alice has quit, using her stored name.
        String out = server.run("killreward check ALICE");
        assertTrue(out.contains("[console] [KillReward] --- Kill rewards of alice ---"), out);
        assertTrue(out.contains("In all: 1 kills, 10.00 earned"));
        assertTrue(server.run("killreward check nobody").contains("No player named nobody is known."));
        // bob is not op and lacks the admin node, so check is refused with the node's name.
        assertTrue(server.run("as bob killreward check alice").contains("lack the permission skkillreward.admin"));
    }

    @Test
    void resetClearsHistoryOnce() throws Exception {
        server.players();
        server.run("kill alice bob");
        assertTrue(server.run("killreward reset alice").contains("The history of alice is cleared."));
        // The second reset finds nothing left to clear and says so.
        assertTrue(server.run("killreward reset alice").contains("alice has no history."));
        // The total placeholder reads 0 once the history is gone.
        assertTrue(server.run("papi alice %skkillreward_total%").contains("[papi] 0"));
    }

    @Test
    void reloadAppliesChangedReward() throws Exception {
        // set() returns the reload output, so this message proves the reload ran; 25.5 then prints
        // as 25.50.
        assertTrue(server.set("money.reward", 25.5).contains("Settings reloaded."));
        server.players();
        assertTrue(server.run("kill alice bob").contains("You earned 25.50"));
    }

    @Test
    void helpAndTabShowAdminPartsToAdminsOnly() throws Exception {
        server.players();
        String help = server.run("as alice killreward help");
        assertTrue(help.contains("/killreward mute"));
        assertFalse(help.contains("/killreward reload"));
        // Without the admin node only status and mute are offered, and check completes no names.
        assertTrue(server.run("tab alice killreward ").contains("[tab] status, mute\n"));
        assertTrue(server.run("tab alice killreward check ").contains("[tab] \n"));

        server.run("op alice");
        assertTrue(server.run("as alice killreward help").contains("/killreward reload"));
        // As op the admin subcommands appear, and the prefix re matches reset and reload in that
        // order.
        assertTrue(server.run("tab alice killreward re").contains("[tab] reset, reload\n"));
        String names = server.run("tab alice killreward check b");
        // An admin's check completes online names by prefix, so b gives bob.
        assertTrue(names.contains("[tab] bob\n"), names);
    }

    @Test
    void placeholdersFilledThroughPlaceholderApi() throws Exception {
        server.players();
        // Before any kill the total is 0 and ready is true.
        assertTrue(server.run("papi alice %skkillreward_total% %skkillreward_ready%").contains("[papi] 0 true"));
        server.run("kill alice bob");
        String out = server.run("papi alice %skkillreward_total% %skkillreward_ready% %skkillreward_nope%");
        // An unknown placeholder stays as written; after the kill the cooldown makes ready false.
        assertTrue(out.contains("[papi] 1 false %skkillreward_nope%"), out);
    }

    @Test
    void historySurvivesRestartAndOldRecordsAreForgotten() throws Exception {
        server.set("cooldown.enabled", false);
        server.players();
        server.run("kill alice bob");
        server.stop();
        File data = server.file("data.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(data);
        // 61 days back in milliseconds, old enough that the next start drops the row, as the later
        // checks show.
        String stale = String.valueOf(System.currentTimeMillis() - 61L * 86_400_000L);
        // A hand-written hunter row holding only a name and a touched time, under the
        // killreward-hunters namespace in data.yml.
        yaml.set("killreward-hunters.00000000-0000-0000-0000-000000000001.name", "old");
        yaml.set("killreward-hunters.00000000-0000-0000-0000-000000000001.touched", stale);
        yaml.save(data);

        server.start();
        // Only alice is counted, so the old row was dropped while loading.
        assertTrue(server.printed().contains("Kill rewards armed - 1 player(s) with a history."));
        assertTrue(server.run("killreward check alice").contains("In all: 1 kills, 10.00 earned"));
        assertTrue(server.run("killreward check old").contains("No player named old is known."));
        server.players();
        // alice's pair entry for bob survived the restart, so the pair cooldown refuses the kill
        // even with the general cooldown off.
        assertTrue(server.run("kill alice bob").contains("You were rewarded for bob already"), "the pair is kept");
    }
}
