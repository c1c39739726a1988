/*
 * Tests when a kill pays and how the amount is formed, through TestServer console lines, with
 * alice and bob online from the start. Each test begins from the default settings and switches
 * single rules with set(). noLimits() turns off the cooldown, the pair cooldown and the pair
 * limit, so the same pair can pay again at once. One test edits data.yml between stop and start to
 * move recorded rewards into the previous day.
 */
package net.beltaza.killreward;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.bukkit.configuration.file.YamlConfiguration;

/** The rules the kill rewards rest on. */
class RulesTest {

    @TempDir
    Path folder;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        server = TestServer.start(folder);
        server.players();
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    /** Every kill may pay again at once, as far as cooldowns and limits go. */
    private void noLimits() throws Exception {
        // A value of 0 disables both pair rules, which the repeated kills in the tests below rely
        // on.
        server.set("cooldown.enabled", false, "abuse.pair-cooldown-minutes", 0, "abuse.pair-limit-per-day", 0);
    }

    @Test
    void refusalsAnswerWithTheirMessage() throws Exception {
        // The join lines give a playtime and optionally an address and a world. eve and frank
        // share an address, dave's playtime of 5 is below the minimum, henry is placed in arena,
        // and carol gets the exempt node.
        server.run("join carol 60", "join dave 5", "join eve 60 127.0.0.50", "join frank 60 127.0.0.50",
                "join grace 60", "join henry 60 127.0.0.60 arena", "perm carol skkillreward.exempt true");
        assertTrue(server.run("kill alice dave").contains("dave has played less than 30 minutes - no reward."));
        assertTrue(server.run("kill eve frank").contains("[eve] [KillReward] You and frank play from the same address"));
        // An exempt victim ends the check without any message to the killer.
        assertFalse(server.run("kill alice carol").contains("[alice]"), "an exempt victim pays nothing, silently");

        assertTrue(server.run("kill alice bob").contains("You earned 10.00"));
        String cooldown = server.run("kill alice bob");
        // The default one-minute cooldown refuses the repeat kill and also plays a refusal sound.
        assertTrue(cooldown.contains("[alice] [KillReward] No reward - wait 1m."), cooldown);
        assertTrue(cooldown.contains("[alice] sound: entity.villager.no"));
        server.set("cooldown.enabled", false);
        // With the cooldown off, the 12-hour pair cooldown is the next rule to refuse.
        assertTrue(server.run("kill alice bob").contains("You were rewarded for bob already - wait 12h."));
        server.set("abuse.pair-cooldown-minutes", 0);
        // With the pair cooldown off too, the pair limit refuses a second reward for bob on the
        // same day.
        assertTrue(server.run("kill alice bob").contains("No more rewards for bob today."));
        server.set("abuse.rewards-per-day", 1);
        // grace is a new victim, so only the overall limit applies, and alice already has her one
        // reward today.
        assertTrue(server.run("kill alice grace").contains("You reached your 1 rewards for today."));

        // grace, in the default world, pays nothing and gets no message, while henry's world arena
        // matches the listed Arena regardless of case.
        server.set("abuse.rewards-per-day", 0, "worlds.mode", "whitelist", "worlds.list", List.of("Arena"));
        assertFalse(server.run("kill alice grace").contains("[alice]"), "outside the listed worlds");
        assertTrue(server.run("kill alice henry").contains("You earned 10.00"));
        // Only the first bob kill and the henry kill paid: 10 + 10 = 20.00.
        assertTrue(server.run("money alice").contains("[money] alice: 20.00"));
    }

    @Test
    void pairLimitCountsOnlyThePairsOwnDay() throws Exception {
        // The pair limit stays on and the timezone is UTC, so the day boundary computed below
        // matches the plugin's.
        server.set("cooldown.enabled", false, "abuse.pair-cooldown-minutes", 0, "data.timezone", "UTC");
        server.run("kill alice bob");
        server.stop();
        // alice's reward for bob moves to the last millisecond of yesterday
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Midnight UTC today minus one millisecond, the last moment of yesterday.
        long lastNight = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() - 1;
        File data = server.file("data.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(data);
        // Every day, last-reward and pair entry in the file is moved to yesterday, so only the
        // pair's own day can explain the result.
        for (String key : yaml.getKeys(true)) {
            if (key.endsWith(".day")) yaml.set(key, today.minusDays(1).toString());
            if (key.endsWith(".last-reward")) yaml.set(key, String.valueOf(lastNight));
            if (key.contains(".pair.")) yaml.set(key, lastNight + "/1");
        }
        yaml.save(data);

        server.start();
        server.players();
        server.run("join carol 60");
        assertTrue(server.run("kill alice carol").contains("You earned 10.00"));
        // bob pays again because the pair's earlier reward now belongs to yesterday, even though
        // the pair limit is still active.
        assertTrue(server.run("kill alice bob").contains("You earned 10.00"), "yesterday's reward for bob");
    }

    @Test
    void victimShareKeepsItsBoundsAndFloorsCents() throws Exception {
        noLimits();
        server.set("money.from-victim.enabled", true, "money.from-victim.percent", 10.0);
        server.run("money bob 123.45");
        // 10% of 123.45 is 12.345, floored to 12.34, and the base of 10 gives 22.34.
        assertTrue(server.run("kill alice bob").contains("You earned 22.34"), "10 + 10% of 123.45, floored");

        server.set("money.from-victim.maximum", 5.0);
        // bob now holds 111.11, whose 10% share of 11.11 is capped at 5, giving 15.00.
        assertTrue(server.run("kill alice bob").contains("You earned 15.00"));

        // A maximum of 0 lifts the cap, and keep-minimum 230 limits the share to what bob holds
        // above 230.
        server.set("money.from-victim.maximum", 0.0, "money.from-victim.keep-minimum", 230.0);
        server.run("money bob 250");
        // 10% of 250 would be 25, but only 250 − 230 = 20 may be taken, so 10 + 20 = 30.00.
        assertTrue(server.run("kill alice bob").contains("You earned 30.00"), "bob keeps 230 of 250");
        assertTrue(server.run("money bob").contains("[money] bob: 230.00"));
    }

    @Test
    void refusedCreditReturnsShareAndReleasesSlot() throws Exception {
        server.set("money.from-victim.enabled", true, "money.from-victim.percent", 10.0);
        // alice sits just below the ceiling named in the refusal, so the credit of 10 plus a 10.00
        // share would pass it.
        server.run("money alice 999999990");
        String out = server.run("kill alice bob", "money bob", "papi alice %skkillreward_today% %skkillreward_ready%");
        assertTrue(out.contains("The economy refused your reward: The balance may not pass 1000000000.00"), out);
        // bob's share was taken and then given back, so his balance is 100.00 again.
        assertTrue(out.contains("[money] bob: 100.00"));
        // The refused reward used no daily slot and left no cooldown: today is 0 and ready is
        // true.
        assertTrue(out.contains("[papi] 0 true"));

        // With alice at 0 the same kill pays 10 + 10% of 100 = 20.00.
        assertTrue(server.run("money alice 0", "kill alice bob").contains("You earned 20.00"));
    }

    @Test
    void strongestRankBonusWins() throws Exception {
        noLimits();
        server.run("perm alice skkillreward.multiplier.3 true");
        // skkillreward.multiplier.3 triples the base reward to 30.00.
        assertTrue(server.run("kill alice bob").contains("You earned 30.00"));

        server.set("rank-bonus.permissions.group.vip", 2.5);
        server.run("perm alice group.vip true");
        // Bonuses do not add up; the larger of 3 and 2.5 applies.
        assertTrue(server.run("kill alice bob").contains("You earned 30.00"), "level 3 beats 2.5");
        server.set("rank-bonus.permissions.group.vip", 4.0);
        // Raised to 4.0, the group node becomes the largest bonus: 40.00.
        assertTrue(server.run("kill alice bob").contains("You earned 40.00"));

        server.run("op bob", "join carol 60");
        // Being op gives bob no bonus, so his kill of carol pays the plain 10.00.
        assertTrue(server.run("kill bob carol").contains("You earned 10.00"), "a named node must be set");
    }

    @Test
    void cooldownIsDescribedInDaysHoursMinutesSeconds() throws Exception {
        // Before any reward the cooldown placeholder reads 0s.
        assertTrue(server.run("papi alice %skkillreward_cooldown%").contains("[papi] 0s"));
        server.set("cooldown.minutes", 1500);
        server.run("kill alice bob");
        // 1500 minutes is 25 hours, printed as 1d 1h; the newline shows that zero minutes and
        // seconds are left out.
        assertTrue(server.run("papi alice %skkillreward_cooldown%").contains("[papi] 1d 1h\n"));
        server.set("cooldown.minutes", 1.5);
        // The remaining time follows the current setting: 1.5 minutes prints as 1m 30s.
        assertTrue(server.run("papi alice %skkillreward_cooldown%").contains("[papi] 1m 30s"));
    }
}
