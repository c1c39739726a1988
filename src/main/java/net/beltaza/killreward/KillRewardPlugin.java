/*
 * Turns a player-versus-player kill into a reward while enforcing the configured gates, and holds
 * the settings, store and save timer that other classes reach through the public accessors. start
 * applies the settings first, then opens storage and the store, registers the listener, command
 * and optional placeholders, and schedules a periodic forget-and-save; stop cancels that timer
 * before shutting the store down. A kill passes the cheap gates in onKill, reserves a slot in the
 * store, and pay then withdraws from the victim, credits the killer and either confirms or
 * releases the ticket before scheduling messages, sounds and commands. applySettings rewrites
 * every settings field on each reload, and limits() snapshots them for each store call.
 */
package net.beltaza.killreward;

import java.net.InetSocketAddress;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.beltaza.killreward.lib.economy.EconomyHook;
import net.beltaza.killreward.lib.platform.Players;
import net.beltaza.killreward.lib.platform.Scheduler;
import net.beltaza.killreward.lib.storage.Storage;
import net.beltaza.killreward.lib.storage.StorageFactory;
import net.beltaza.killreward.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * SKKillReward - money, commands, effects and broadcasts when a player kills
 * another player, gated by cooldowns, daily limits and anti-farming checks,
 * with kill streaks and rank multipliers.
 *
 * <p>The flow for one kill:
 * <ol>
 *   <li>{@link KillRewardListener} hands the pair to
 *       {@link #onKill(Player, Player)}.</li>
 *   <li>The world, permission, exemption, playtime and same-address gates are
 *       checked there; cooldowns and limits are checked by
 *       {@link KillRewardStore#reserve(UUID, String, UUID, long,
 *       KillRewardStore.Limits)}. A refusal answers the killer directly.</li>
 *   <li>The reward itself is paid on the money thread, and console commands
 *       are dispatched on the global thread (Folia) or the killer's thread.</li>
 *   <li>Every death is reported to {@link #onDeath(Player)}, which ends the
 *       player's streak.</li>
 * </ol>
 */
public final class KillRewardPlugin extends KillRewardBase {
    /**
     * Built by start from the "storage" section and handed to the store; the plugin itself only
     * keeps the reference.
     */
    private Storage storage;
    /** Single thread that runs the store's saves. */
    private final ExecutorService writer =
        Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "SKKillReward-Save"));

    /**
     * Null until start has run; onKill and onDeath return early while it is null.
     */
    private KillRewardStore store;
    private Sounds sounds;
    private Modules modules;
    private Streaks streaks;
    private RankBonus rankBonus;

    /**
     * The repeating forget-and-save job, kept so stop can cancel it.
     */
    private Scheduler.Task saveTask;

    /**
     * Master switch read from "enabled"; when false onKill returns before any gate or store
     * access.
     */
    private boolean enabled;
    // Permission names, read on enable and reload.
    private String usePermission = "";
    private String receivePermission = "";
    private String adminPermission = "";
    private String mutePermission = "";
    private String exemptPermission = "";
    private String togglePermission = "";

    private boolean worldWhitelist;
    private Set<String> worldList = Set.of();

    /**
     * Zero when "cooldown.enabled" is false, so the store sees no per-killer cooldown at all.
     */
    private long cooldownMillis;
    private long pairCooldownMillis;
    /**
     * Zero values for the pair limit and rewardsPerDay are passed on unchanged; statusValues shows
     * "-" for a zero daily limit.
     */
    private int pairLimitPerDay;
    private int rewardsPerDay;
    private int minimumPlaytimeMinutes;
    private boolean blockSameAddress;

    private double moneyReward;
    private boolean victimPays;
    private double victimPercent;
    private double victimMaximum;
    private double victimKeepMinimum;
    private List<String> commands = List.of();

    private boolean broadcastEnabled;
    private boolean tellVictim;
    private boolean logToConsole;

    private ZoneId zone = ZoneId.systemDefault();

    /** Entries older than this are forgotten. */
    private long forgetAfterMillis;

    /** Logged once per load, not once per kill. */
    private boolean warnedNothingToPay;

    @Override
    protected void start() {
        // Must run before the store is built, because the forget call below reads
        // forgetAfterMillis and the closing log line reads enabled.
        applySettings();

        storage = StorageFactory.baue(this, config().yaml().getConfigurationSection("storage"));
        store = new KillRewardStore(this, storage, writer);
        store.load();
        // Drops stale history right after loading, so the count logged at the end of start already
        // excludes it.
        store.forget(System.currentTimeMillis(), forgetAfterMillis);

        getServer().getPluginManager().registerEvents(new KillRewardListener(this), this);

        // The hook is only attempted when PlaceholderAPI is present, so the plugin runs without
        // it.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (KillRewardPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skkillreward_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        KillRewardCommand command = new KillRewardCommand(this);
        // Guarded, so a missing entry in plugin.yml only logs a warning.
        if (getCommand("killreward") != null) {
            getCommand("killreward").setExecutor(command);
            getCommand("killreward").setTabCompleter(command);
        } else {
            getLogger().warning("Command /killreward is missing from plugin.yml.");
        }

        startSaveTask();

        getLogger().info("Kill rewards " + (enabled ? "armed" : "disabled")
            + " - " + store.size() + " player(s) with a history"
            + (Scheduler.folia() ? " (Folia)" : "") + ".");
    }

    private void startSaveTask() {
        // The interval is floored at 30 seconds and converted at 20 ticks per second: a setting of
        // 10 becomes 30 × 20 = 600 ticks, the default 300 becomes 6000 ticks.
        long intervalTicks = Math.max(30, config().yaml().getInt("data.save-interval-seconds", 300)) * 20L;
        saveTask = Scheduler.timer(this, () -> {
            store.forget(System.currentTimeMillis(), forgetAfterMillis);
            store.saveAll();
        }, intervalTicks, intervalTicks);
    }

    @Override
    protected void stop() {
        // The timer is cancelled before the store shuts down, so no timed save starts against a
        // store that is already closing.
        if (saveTask != null) saveTask.cancel();
        saveTask = null;
        if (store != null) store.shutdown();
        HandlerList.unregisterAll(this);
    }

    /** Reloads the config and applies the settings again. Messages are read live. */
    public void reload() {
        // Only the derived fields need reapplying; message texts are looked up from the yaml each
        // time they are sent.
        config().load(true);
        applySettings();
    }

    /** Everything that a reload has to update - see reload(). */
    private void applySettings() {
        ConfigurationSection yaml = config().yaml();
        enabled = yaml.getBoolean("enabled", true);

        usePermission = trimmed(yaml.getString("permissions.use", "skkillreward.use"));
        receivePermission = trimmed(yaml.getString("permissions.receive", "skkillreward.receive"));
        adminPermission = trimmed(yaml.getString("permissions.admin", "skkillreward.admin"));
        mutePermission = trimmed(yaml.getString("permissions.mute", "skkillreward.mute"));
        exemptPermission = trimmed(yaml.getString("permissions.exempt", "skkillreward.exempt"));
        togglePermission = trimmed(yaml.getString("permissions.toggle", "skkillreward.toggle"));

        // Any value other than "whitelist", in any case, falls back to blacklist mode.
        worldWhitelist = "whitelist".equalsIgnoreCase(trimmed(yaml.getString("worlds.mode", "blacklist")));
        Set<String> worlds = new HashSet<>();
        for (String world : yaml.getStringList("worlds.list")) {
            // Names are trimmed and lowercased here and compared lowercased in worldAllowed, so
            // matching ignores case; blank entries are skipped.
            if (world != null && !world.isBlank()) worlds.add(world.trim().toLowerCase(Locale.ROOT));
        }
        // Stored as an immutable copy, so later edits to the local set cannot leak into the live
        // setting.
        worldList = Set.copyOf(worlds);

        // Minutes may be fractional: 1.5 minutes becomes 90,000 ms, and negative values are
        // floored to 0.
        cooldownMillis = yaml.getBoolean("cooldown.enabled", true)
            ? (long) (Math.max(0, yaml.getDouble("cooldown.minutes", 1.0)) * 60000.0) : 0L;
        pairCooldownMillis = (long) (Math.max(0, yaml.getDouble("abuse.pair-cooldown-minutes", 720.0)) * 60000.0);
        pairLimitPerDay = Math.max(0, yaml.getInt("abuse.pair-limit-per-day", 1));
        rewardsPerDay = Math.max(0, yaml.getInt("abuse.rewards-per-day", 0));
        minimumPlaytimeMinutes = Math.max(0, yaml.getInt("abuse.minimum-victim-playtime-minutes", 30));
        blockSameAddress = yaml.getBoolean("abuse.block-same-address", true);

        moneyReward = Math.max(0, yaml.getDouble("money.reward", 0.0));
        victimPays = yaml.getBoolean("money.from-victim.enabled", false);
        // Clamped so a value like 150 acts as 100 and a negative one as 0.
        victimPercent = clamp(yaml.getDouble("money.from-victim.percent", 0.0), 0, 100);
        victimMaximum = Math.max(0, yaml.getDouble("money.from-victim.maximum", 0.0));
        victimKeepMinimum = Math.max(0, yaml.getDouble("money.from-victim.keep-minimum", 0.0));
        commands = List.copyOf(yaml.getStringList("rewards.commands"));

        // These helpers are rebuilt from their sections on every reload, replacing the previous
        // instances outright.
        modules = new Modules(yaml.getConfigurationSection("modules"));
        sounds = new Sounds(yaml.getConfigurationSection("sounds"));
        streaks = new Streaks(yaml.getConfigurationSection("streak"), getLogger());
        rankBonus = new RankBonus(yaml.getConfigurationSection("rank-bonus"), getLogger());

        broadcastEnabled = yaml.getBoolean("announce.broadcast", false);
        tellVictim = yaml.getBoolean("announce.tell-victim", true);
        logToConsole = yaml.getBoolean("announce.log-to-console", true);

        zone = readZone(yaml.getString("data.timezone", ""));
        // Days to milliseconds: the default 60 becomes 5,184,000,000 ms.
        forgetAfterMillis = Math.max(0, yaml.getLong("data.forget-after-days", 60)) * 86_400_000L;
        // Reset so the once-per-load warning in pay can fire again after a reload.
        warnedNothingToPay = false;

        // The plugin can technically run, yet never reward anything.
        if (enabled && moneyReward <= 0 && commands.isEmpty() && !victimPays && modules.silent()) {
            getLogger().warning("Nothing is configured to happen on a kill - no money, no commands and "
                + "every module switched off. See " + config().realPath() + ".");
        }
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private ZoneId readZone(String name) {
        // A blank name means the server's own zone; an unknown name logs a warning and falls back
        // to the same zone.
        if (name == null || name.isBlank()) return ZoneId.systemDefault();
        try {
            return ZoneId.of(name.trim());
        } catch (DateTimeException e) {
            getLogger().warning("data.timezone '" + name + "' is not a known zone - using "
                + ZoneId.systemDefault() + ".");
            return ZoneId.systemDefault();
        }
    }

    // --- kill pipeline ---------------------------------------------------

    /** Called by the listener when a player kills another player. */
    public void onKill(Player victim, Player killer) {
        // A kill with no player killer, or one arriving before the store exists, is ignored
        // without any message.
        if (!enabled || killer == null || store == null) return;
        if (killer.getUniqueId().equals(victim.getUniqueId())) return;
        if (!worldAllowed(victim.getWorld().getName())) return;
        if (!Perms.permits(killer, receivePermission)) return;
        if (Perms.has(victim, exemptPermission, false)) return;

        // Filled before the gates because the refusal messages below use these placeholders.
        Map<String, String> values = new HashMap<>(4);
        values.put("victim", victim.getName());
        values.put("killer", killer.getName());

        // Zero disables the check; playtimeMinutes returns Integer.MAX_VALUE when the statistic
        // cannot be read, which always passes.
        if (minimumPlaytimeMinutes > 0 && playtimeMinutes(victim) < minimumPlaytimeMinutes) {
            values.put("minutes", String.valueOf(minimumPlaytimeMinutes));
            refuse(killer, "refused-playtime", values);
            return;
        }
        if (blockSameAddress && sameAddress(killer, victim)) {
            refuse(killer, "refused-address", values);
            return;
        }

        long now = System.currentTimeMillis();
        // Cooldowns and limits are checked and the slot is taken in a single store call, against a
        // fresh limits() snapshot of the current settings.
        KillRewardStore.Ticket ticket = store.reserve(killer.getUniqueId(), killer.getName(),
            victim.getUniqueId(), now, limits());
        if (!ticket.ok()) {
            // All refusal placeholders are filled whatever the reason, so any message text can use
            // any of them.
            values.put("seconds", String.valueOf(ticket.waitSeconds()));
            values.put("time", describe(ticket.waitMillis()));
            values.put("limit", String.valueOf(rewardsPerDay));
            String key = switch (ticket.why()) {
                case COOLDOWN -> "refused-cooldown";
                case PAIR_COOLDOWN -> "refused-pair";
                case PAIR_LIMIT -> "refused-pair-limit";
                case DAILY_LIMIT -> "refused-daily";
                // Any other reason maps to an empty key, which refuse treats as a silent refusal.
                default -> "";
            };
            refuse(killer, key, values);
            return;
        }

        // The rank bonus is looked up here, before the payout moves to the
        // money thread.
        double bonus = rankBonus.multiplierFor(killer);
        onMoneyThread(() -> pay(ticket, killer, victim, bonus));
    }

    /** Called for every death; ends the player's streak. */
    public void onDeath(Player player) {
        // The field is read once, so the null check and the call below use the same reference.
        var store = this.store;
        if (store == null) return;
        int lost = store.death(player.getUniqueId());
        if (streaks.announcesLoss(lost)) {
            Map<String, String> values = new HashMap<>(4);
            values.put("player", player.getName());
            values.put("victim", player.getName());
            values.put("streak", String.valueOf(lost));
            broadcast("streak-lost", values, player);
        }
    }

    private void pay(KillRewardStore.Ticket ticket, Player killer, Player victim, double bonus) {
        // The money is base × streak factor × rank bonus: 10 × 1.5 × 1.2 gives 18.0.
        double factor = streaks.multiplier(ticket.streak());
        double raw = moneyReward * factor * bonus;
        // Rounds to cents: 3.333 becomes rint(333.3) / 100 = 3.33.
        double fixed = Math.rint(raw * 100.0) / 100.0;

        // Victim part: withdraw first, pay second. If the withdrawal fails no
        // money is created.
        double moved = 0;
        // The victim's share is only attempted when an economy is available; otherwise moved stays
        // 0.
        if (victimPays && victimPercent > 0 && economy().available()) {
            double taken = victimShare(economy().balance(victim));
            if (taken > 0 && economy().withdraw(victim, taken)) {
                moved = taken;
            } else if (taken > 0) {
                getLogger().warning("The economy refused to take " + EconomyHook.format(taken)
                    + " from " + victim.getName() + " - the killer is paid the fixed part only.");
            }
        }

        // The killer receives the fixed part plus whatever was actually taken from the victim, in
        // one credit.
        double total = fixed + moved;
        if (total > 0) {
            EconomyHook.Booking booking = economy().credit(killer, total);
            if (!booking.done()) {
                // The money side failed, so the reward as a whole failed: give
                // the victim's share back and release the reservation.
                if (moved > 0) economy().deposit(victim, moved);
                // Releasing the ticket and returning before confirm means a failed payout is not
                // counted.
                store.release(ticket);
                // A refused booking passes its reason to the message; any other failure is
                // reported as a missing economy.
                if (booking.refused()) {
                    refuse(killer, "economy-refused", Map.of("reason", booking.reason()));
                } else {
                    refuse(killer, "no-economy", Map.of());
                }
                getLogger().severe("The economy refused the kill reward for " + killer.getName()
                    + (moved > 0 ? " - " + EconomyHook.format(moved) + " was returned to " + victim.getName() + "." : "."));
                return;
            }
        } else if (commands.isEmpty() && !warnedNothingToPay) {
            // Nothing to pay and nothing to run - valid, but it looks like a
            // broken config. Said once per load, not once per kill.
            warnedNothingToPay = true;
            getLogger().warning("A kill was rewarded with nothing: money.reward is 0 and "
                + "rewards.commands is empty.");
        }
        // Reached only when the credit succeeded or there was nothing to credit; the recorded
        // amount is the full total.
        store.confirm(ticket, total);

        // This map is complete before any task below is scheduled and is not changed afterwards,
        // so the tasks may share it.
        Map<String, String> values = new HashMap<>(16);
        values.put("killer", killer.getName());
        values.put("player", killer.getName());
        values.put("victim", victim.getName());
        values.put("world", victim.getWorld().getName());
        values.put("amount", EconomyHook.format(total));
        values.put("money", EconomyHook.format(fixed));
        values.put("base", EconomyHook.format(moneyReward));
        values.put("taken", EconomyHook.format(moved));
        values.put("streak", String.valueOf(ticket.streak()));
        values.put("multiplier", Streaks.format(factor));
        values.put("bonus", Streaks.format(bonus));

        // Read once so the Folia branch here and the check inside the entity task always agree.
        boolean folia = Scheduler.folia();
        // On Folia the commands are dispatched here; otherwise on the killer's
        // thread below.
        if (folia) {
            // On Folia pay always runs via Scheduler.global, so the commands run on that global
            // thread.
            for (String command : commands) dispatch(Text.apply(command, values));
        }

        Scheduler.atEntity(this, killer, () -> {
            if (!folia) {
                for (String command : commands) dispatch(Text.apply(command, values));
            }
            // Chat modules and the reward sound run on the killer's own thread, next to the
            // non-Folia command dispatch.
            modules.send(killer, prefix(), values);
            sounds.play(killer, "reward");
        });

        if (tellVictim) {
            // The victim is messaged on the victim's own thread, separately from the killer's
            // task.
            Scheduler.atEntity(this, victim, () -> message(victim, "victim", values));
        }
        if (broadcastEnabled) broadcast("broadcast", values, killer);
        // The streak announcement is independent of the broadcast setting and goes through
        // broadcast's own mute filtering.
        if (streaks.announces(ticket.streak())) broadcast("streak-broadcast", values, killer);
        if (logToConsole) {
            getLogger().info(killer.getName() + " was rewarded for killing " + victim.getName()
                + (total > 0 ? " (" + EconomyHook.format(total) + ")" : "") + ".");
        }
    }

    /** Part of the victim's balance, as the config describes it. */
    private double victimShare(double balance) {
        // An empty or negative balance yields nothing.
        if (balance <= 0) return 0;
        double amount = balance * (victimPercent / 100.0);
        // keep-minimum caps the share so the victim retains that much: balance 500, 10% gives 50,
        // but keep-minimum 480 cuts it to 20.
        if (victimKeepMinimum > 0) amount = Math.min(amount, Math.max(0, balance - victimKeepMinimum));
        // maximum then caps it again, so with maximum 15 the example above pays 15.
        if (victimMaximum > 0) amount = Math.min(amount, victimMaximum);
        // Floors to cents so the victim is never charged a rounded-up amount: 12.3456 becomes
        // 12.34.
        return Math.floor(Math.max(0, amount) * 100.0) / 100.0;
    }

    private void onMoneyThread(Runnable work) {
        // Without Folia, a call already on the primary thread runs inline; every other case is
        // handed to Scheduler.global.
        if (!Scheduler.folia() && getServer().isPrimaryThread()) {
            work.run();
        } else {
            Scheduler.global(this, work);
        }
    }

    // --- gates -----------------------------------------------------------

    private boolean worldAllowed(String name) {
        // An empty list allows every world in both modes.
        if (worldList.isEmpty()) return true;
        boolean listed = worldList.contains(name.toLowerCase(Locale.ROOT));
        // whitelist: only the listed worlds count. blacklist: everything
        // except the listed worlds.
        return worldWhitelist == listed;
    }

    private static int playtimeMinutes(Player player) {
        try {
            // The statistic counts ticks, and 1200 ticks make one minute: 36,000 ticks give 30
            // minutes.
            return player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 1200;
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            // An unreadable statistic must not block rewarding.
            return Integer.MAX_VALUE;
        }
    }

    private static boolean sameAddress(Player a, Player b) {
        String first = address(a);
        String second = address(b);
        // An unknown address is empty and never matches, so two players without a readable address
        // are not blocked.
        return !first.isEmpty() && first.equals(second);
    }

    private static String address(Player player) {
        InetSocketAddress socket = player.getAddress();
        return socket == null || socket.getAddress() == null ? "" : socket.getAddress().getHostAddress();
    }

    /**
     * Blank lines in the command list are skipped.
     */
    private void dispatch(String command) {
        if (command == null || command.isBlank()) return;
        try {
            // A leading slash is stripped because console dispatch takes the command without it.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                command.startsWith("/") ? command.substring(1) : command);
        } catch (RuntimeException e) {
            getLogger().warning("Command '" + command + "' from " + config().realPath() + " failed: " + e);
        }
    }

    private void refuse(Player player, String key, Map<String, String> values) {
        // An empty or missing message is a silent refusal.
        if (key.isEmpty() || silentMessage(key)) return;
        // The message and the denial sound run on the killer's own thread.
        Scheduler.atEntity(this, player, () -> {
            message(player, key, values);
            sounds.play(player, "denied");
        });
    }

    private boolean silentMessage(String key) {
        // Read from the yaml on each call, so a reload that empties a message silences that
        // refusal at once.
        String value = config().yaml().getString("messages." + key, "");
        return value == null || value.isEmpty();
    }

    /** Sends to every player who hears broadcasts; the source always does. */
    public void broadcast(String key, Map<String, String> values, Player source) {
        String raw = config().yaml().getString("messages." + key, "");
        if (raw == null || raw.isEmpty()) return;
        // Rendered once with the prefix, then sent as the same text to every listener.
        String rendered = Text.chat(Text.apply(prefix() + raw, values));
        // Each online player is filtered by hears, which lets the source through even when muted.
        Players.each(this, player -> {
            if (hears(player, source)) player.sendMessage(rendered);
        });
    }

    boolean hears(Player player, Player source) {
        // The player who caused the message is always told about it.
        if (player.equals(source)) return true;
        // Holders of the mute permission do not hear broadcasts.
        if (!mutePermission.isEmpty() && player.hasPermission(mutePermission)) return false;
        // Otherwise the player's own toggle in the store decides.
        return !store.muted(player.getUniqueId());
    }

    @Override
    public void message(CommandSender to, String key, Map<String, String> values) {
        // Both message overloads only delegate to the base implementation.
        super.message(to, key, values);
    }

    @Override
    public void message(CommandSender to, String key) {
        super.message(to, key);
    }

    /** "1h 30m" - the time that is left on a cooldown. */
    public static String describe(long millis) {
        // Rounds up to whole seconds and never goes below zero: 1 ms gives "1s", −5000 ms gives
        // (−4001) / 1000 = −4, floored to "0s".
        long seconds = Math.max(0, (millis + 999) / 1000);
        long days = seconds / 86_400;
        long hours = (seconds % 86_400) / 3_600;
        long minutes = (seconds % 3_600) / 60;
        long rest = seconds % 60;
        StringBuilder out = new StringBuilder();
        if (days > 0) out.append(days).append("d ");
        if (hours > 0) out.append(hours).append("h ");
        if (minutes > 0) out.append(minutes).append("m ");
        // Seconds are shown when they are non-zero or when nothing else was written: 5,401,000 ms
        // gives "1h 30m 1s", 3,600,000 ms gives "1h", 0 gives "0s".
        if (out.length() == 0 || rest > 0) out.append(rest).append('s');
        return out.toString().trim();
    }

    // --- accessors -------------------------------------------------------

    public KillRewardStore store() { return store; }
    public KillRewardStore.Limits limits() {
        // A new record built from the current fields on each call, so a reload applies to the very
        // next check.
        return new KillRewardStore.Limits(cooldownMillis, pairCooldownMillis,
            pairLimitPerDay, rewardsPerDay, zone);
    }
    /**
     * Evaluated at the current time with the current limits, so cooldown values shrink between
     * calls.
     */
    public KillRewardStore.Status status(UUID player) { return store.status(player, System.currentTimeMillis(), limits()); }

    public boolean rewardsEnabled() { return enabled; }
    public double moneyReward() { return moneyReward; }
    public int rewardsPerDay() { return rewardsPerDay; }
    public boolean streaksEnabled() { return streaks.enabled(); }

    public String usePermission() { return usePermission; }
    public String adminPermission() { return adminPermission; }
    public String togglePermission() { return togglePermission; }

    /** The rank bonus a player would earn right now; 1.0 when offline. */
    public double bonusOf(UUID player) {
        Player online = Bukkit.getPlayer(player);
        return online == null ? 1.0 : rankBonus.multiplierFor(online);
    }

    /** The placeholder values for a player's status. */
    public Map<String, String> statusValues(Player player) {
        // The UUID version fills "bonus" through a Bukkit lookup; it is overwritten just below
        // using the given player object.
        Map<String, String> values = statusValues(player.getUniqueId(), player.getName());
        // The bonus of the given online player.
        values.put("bonus", Streaks.format(rankBonus.multiplierFor(player)));
        return values;
    }

    public Map<String, String> statusValues(UUID player, String name) {
        KillRewardStore.Status status = status(player);
        Map<String, String> values = new HashMap<>(10);
        values.put("player", name);
        values.put("today", String.valueOf(status.today()));
        values.put("total", String.valueOf(status.total()));
        values.put("earned", EconomyHook.format(status.money()));
        values.put("reward", EconomyHook.format(moneyReward));
        // A zero daily limit shows "-" for both limit and remaining.
        values.put("limit", rewardsPerDay > 0 ? String.valueOf(rewardsPerDay) : "-");
        // Never negative: a limit of 5 with 7 rewards today shows 0.
        values.put("remaining", rewardsPerDay > 0 ? String.valueOf(Math.max(0, rewardsPerDay - status.today())) : "-");
        // Rounded up, so any wait under a second still shows as 1.
        values.put("seconds", String.valueOf((status.cooldownMillis() + 999) / 1000));
        values.put("time", describe(status.cooldownMillis()));
        values.put("streak", String.valueOf(status.streak()));
        values.put("best", String.valueOf(status.bestStreak()));
        // Uses streak + 1, the multiplier the player's next rewarded kill would get.
        values.put("multiplier", Streaks.format(streaks.multiplier(status.streak() + 1)));
        values.put("bonus", Streaks.format(bonusOf(player)));
        return values;
    }
}
