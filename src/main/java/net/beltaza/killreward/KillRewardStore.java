package net.beltaza.killreward;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.beltaza.killreward.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * The per-player reward history, with the limits enforced together inside one
 * lock so two kills at the same instant cannot both slip through. Held in memory
 * and written through the plugin's {@link Storage}, so it survives a restart.
 */
public final class KillRewardStore {

    /**
     * Each player's row is stored under their UUID string in this namespace, with the F_ fields
     * below as keys.
     */
    private static final String NS = "killreward-hunters";
    private static final String NS_MUTED = "killreward-muted";
    private static final String F_NAME = "name";
    private static final String F_DAY = "day";
    private static final String F_DAY_COUNT = "day-count";
    private static final String F_TOTAL_COUNT = "total-count";
    private static final String F_TOTAL_MONEY = "total-money";
    private static final String F_LAST = "last-reward";
    private static final String F_TOUCHED = "touched";
    private static final String F_STREAK = "streak";
    private static final String F_BEST_STREAK = "best-streak";
    /**
     * Per-victim fields are stored as "pair.<victim uuid>" with the value "last/count", written by
     * fields and read back by load.
     */
    private static final String F_PAIR = "pair.";

    /** Shortest time a victim pair is remembered for. */
    private static final long DAY_MILLIS = 86_400_000L;

    /** Why a payout was refused. */
    public enum Refusal {OK, COOLDOWN, PAIR_COOLDOWN, PAIR_LIMIT, DAILY_LIMIT}

    /**
     * The configured ceilings, gathered so {@link #reserve} can be called without
     * threading every value through a growing parameter list.
     */
    public record Limits(long cooldownMillis, long pairCooldownMillis,
                         int pairLimitPerDay, int rewardsPerDay, ZoneId zone) {}

    /**
     * A reserved slot, returned to the caller so it can hand it back to
     * {@link #release} if the payment - or the reward itself - then fails. It also
     * remembers enough of the previous state to undo the reservation exactly.
     */
    public record Ticket(UUID killer, UUID victim, Refusal why, long waitMillis,
                         // previous state, for rollback
                         String prevDay, int prevDayCount, long prevLast,
                         long prevPairLast, int prevPairCount, boolean prevPairKnown,
                         // streak after this reservation, and the values before it
                         int streak, int prevStreak, int prevBestStreak,
                         // identity of the reservation this ticket created, so a
                         // rollback that arrives late (after another payout has
                         // moved the record on) cannot tear down the wrong slot
                         long stampedAt) {
        public boolean ok() { return why == Refusal.OK; }
        /** How long the player must wait, in seconds rounded up. */
        public long waitSeconds() { return (waitMillis + 999L) / 1000L; }
    }

    /** A point-in-time view of one player's standing, for the status command. */
    public record Status(int today, long total, double money, long cooldownMillis,
                         int streak, int bestStreak) {}

    /**
     * Mutable and unsynchronized; every read or write happens inside a method synchronized on the
     * store.
     */
    private static final class Hunter {
        String name = "";
        String day = "";
        int dayCount;
        long totalCount;
        double totalMoney;
        long lastReward;
        /** Last time a reward was granted to this player; read by the cleaner. */
        long touched;
        int streak;
        int bestStreak;
        // per victim: time of the last reward and the count of rewards that day
        final Map<String, long[]> pairs = new LinkedHashMap<>();
    }

    private final Plugin plugin;
    private final Storage storage;
    private final java.util.concurrent.ExecutorService writer;
    /**
     * Guarded by the store's lock. Insertion order decides which id find returns when two records
     * share a name.
     */
    private final Map<UUID, Hunter> hunters = new LinkedHashMap<>();
    /**
     * Players who have asked not to see the public announcement. A concurrent set
     * rather than a flag in {@link Hunter}, so it can be answered without the
     * store's lock and also covers a player who has never scored a kill.
     */
    private final Set<UUID> muted = ConcurrentHashMap.newKeySet();
    /**
     * Set by death, confirm and remember. A granted reserve leaves it alone, so an unconfirmed
     * slot is not saved by saveAll.
     */
    private boolean dirty;

    public KillRewardStore(Plugin plugin, Storage storage, java.util.concurrent.ExecutorService writer) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
    }

    /** Load everything once, at start-up. */
    public synchronized void load() {
        // Counts rows whose key is not a UUID; they are skipped and only reported.
        int unreadable = 0;
        for (Map.Entry<String, Map<String, String>> row : storage.readAll(NS).entrySet()) {
            UUID id;
            try {
                id = UUID.fromString(row.getKey());
            } catch (IllegalArgumentException e) {
                unreadable++;
                continue;
            }
            Map<String, String> f = row.getValue();
            Hunter h = new Hunter();
            h.name = f.getOrDefault(F_NAME, "");
            h.day = f.getOrDefault(F_DAY, "");
            // Missing or malformed numbers load as 0 rather than failing the whole load.
            h.dayCount = (int) num(f.get(F_DAY_COUNT));
            h.totalCount = num(f.get(F_TOTAL_COUNT));
            h.totalMoney = decimal(f.get(F_TOTAL_MONEY));
            h.lastReward = num(f.get(F_LAST));
            h.touched = num(f.get(F_TOUCHED));
            h.streak = (int) num(f.get(F_STREAK));
            h.bestStreak = (int) num(f.get(F_BEST_STREAK));
            // The best streak is never below the live one.
            h.bestStreak = Math.max(h.bestStreak, h.streak);
            for (Map.Entry<String, String> field : f.entrySet()) {
                if (!field.getKey().startsWith(F_PAIR)) continue;
                // Example: "5000/2" gives last 5000 and count 2. A value without "/" gives count
                // 0.
                String[] parts = String.valueOf(field.getValue()).split("/", 2);
                long last = num(parts[0]);
                int count = parts.length > 1 ? (int) num(parts[1]) : 0;
                // Pairs with no valid timestamp are dropped.
                if (last > 0L) h.pairs.put(field.getKey().substring(F_PAIR.length()), new long[]{last, count});
            }
            hunters.put(id, h);
        }
        if (!hunters.isEmpty() || unreadable > 0) {
            plugin.getLogger().info(hunters.size() + " player(s) have a reward history"
                    + (unreadable > 0 ? " (" + unreadable + " unreadable entries skipped)" : "") + ".");
        }

        // Cleared first, so a repeated load does not keep preferences that were deleted from
        // storage.
        muted.clear();
        for (String key : storage.readAll(NS_MUTED).keySet()) {
            try {
                muted.add(UUID.fromString(key));
            } catch (IllegalArgumentException ignored) {
                // not a UUID - skip it
            }
        }
    }

    /** Whether this player has asked not to see the public announcement. */
    public boolean muted(UUID id) {
        return muted.contains(id);
    }

    /**
     * Record the preference and save it. A single keyed field, so it is written
     * straight through rather than joining the periodic flush of the whole table.
     */
    public void setMuted(UUID id, boolean value) {
        // add and remove report whether the set changed; if nothing changed, no write is queued.
        // Readers see the new value before the save lands.
        boolean changed = value ? muted.add(id) : muted.remove(id);
        if (!changed) return;
        writer.execute(() -> {
            try {
                if (value) {
                    storage.write(NS_MUTED, id.toString(), Map.of("muted", "true"));
                } else {
                    storage.delete(NS_MUTED, id.toString());
                }
                storage.flush();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Could not save the announcement setting of " + id, e);
            }
        });
    }

    /**
     * Null, blank or non-numeric input gives 0.
     */
    private static long num(String s) {
        try { return s == null ? 0 : Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static double decimal(String s) {
        try { return s == null ? 0.0 : Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0.0; }
    }

    /**
     * Reserve a reward slot if every limit allows it. On a refusal nothing changes;
     * on a grant the slot is taken immediately, so a concurrent kill in the next
     * millisecond is already counted against it.
     *
     * <p>A grant leaves the record in memory only - the caller saves it via
     * {@link #confirm} once the payment actually lands, and hands the ticket to
     * {@link #release} if it does not.</p>
     */
    public synchronized Ticket reserve(UUID killer, String killerName, UUID victim,
                                       long now, Limits l) {
        Hunter h = hunters.get(killer);
        String today = LocalDate.now(l.zone()).toString();
        // Values taken before anything changes, so the ticket can restore them exactly.
        String savedDay = h == null ? "" : h.day;
        int savedDayCount = h == null ? 0 : h.dayCount;
        long savedLast = h == null ? 0L : h.lastReward;
        int savedStreak = h == null ? 0 : h.streak;
        int savedBestStreak = h == null ? 0 : h.bestStreak;
        // Day strings are LocalDate.toString output in the configured zone, so a plain string
        // comparison detects the day rolling over.
        boolean newDay = !today.equals(savedDay);
        int dayCount = newDay ? 0 : savedDayCount;

        String key = victim.toString();
        long[] pair = h == null ? null : h.pairs.get(key);
        boolean knew = pair != null;
        long pairLast = knew ? pair[0] : 0L;
        int pairCount = knew ? (int) pair[1] : 0;
        // The per-victim daily count restarts when the pair's last reward fell on an earlier day.
        boolean pairToday = knew
                && today.equals(LocalDate.ofInstant(Instant.ofEpochMilli(pairLast), l.zone()).toString());
        int pairDayCount = pairToday ? pairCount : 0;

        // Checks run in this order and the first one that fails is reported, with its own wait. A
        // limit of 0 or less is disabled. Example: cooldown 30000, last reward 10000 ms ago, so
        // the wait is 20000 ms and waitSeconds is 20.
        Refusal refusal = null;
        long wait = 0L;
        // savedLast > 0 means a player with no reward yet is never on cooldown.
        if (l.cooldownMillis() > 0 && savedLast > 0 && now - savedLast < l.cooldownMillis()) {
            refusal = Refusal.COOLDOWN;
            wait = l.cooldownMillis() - (now - savedLast);
        } else if (l.pairCooldownMillis() > 0 && pairLast > 0 && now - pairLast < l.pairCooldownMillis()) {
            refusal = Refusal.PAIR_COOLDOWN;
            wait = l.pairCooldownMillis() - (now - pairLast);
        } else if (l.pairLimitPerDay() > 0 && pairDayCount >= l.pairLimitPerDay()) {
            refusal = Refusal.PAIR_LIMIT;
            wait = untilMidnight(now, l.zone());
        } else if (l.rewardsPerDay() > 0 && dayCount >= l.rewardsPerDay()) {
            refusal = Refusal.DAILY_LIMIT;
            wait = untilMidnight(now, l.zone());
        }

        // A refusal changes nothing and carries stamp 0; release ignores it because it is not OK.
        if (refusal != null) {
            return new Ticket(killer, victim, refusal, wait, savedDay, savedDayCount,
                    savedLast, pairLast, pairCount, knew,
                    savedStreak, savedStreak, savedBestStreak, 0L);
        }

        if (h == null) {
            h = hunters.computeIfAbsent(killer, k -> new Hunter());
        }
        if (killerName != null && !killerName.isEmpty()) {
            h.name = killerName;
        }

        h.day = today;
        h.dayCount = dayCount + 1;
        h.lastReward = now;
        h.touched = now;
        h.pairs.put(key, new long[]{now, pairDayCount + 1});
        h.streak = savedStreak + 1;
        h.bestStreak = Math.max(savedBestStreak, h.streak);
        // Pruned after the pair is written, so the pair just stamped with now always survives.
        prune(h, now, l);

        // stampedAt is the lastReward just written; release uses it to tell whether this
        // reservation is still the latest.
        return new Ticket(killer, victim, Refusal.OK, 0L, savedDay, savedDayCount,
                savedLast, pairLast, pairCount, knew, h.streak, savedStreak, savedBestStreak, now);
    }

    /**
     * The player died, so their streak ends here.
     * @return the streak that just ended, or 0 when there was none.
     */
    public synchronized int death(UUID id) {
        Hunter h = hunters.get(id);
        // No record or no running streak: nothing to end and nothing to save.
        if (h == null || h.streak == 0) return 0;
        int ended = h.streak;
        h.streak = 0;
        dirty = true;
        queue(id, fields(h));
        return ended;
    }

    /**
     * Commit a granted reservation. Adds one reward and the paid money to the
     * lifetime totals and saves the record.
     */
    public synchronized void confirm(Ticket t, double money) {
        Hunter h = hunters.get(t.killer());
        // The record may have been reset or forgotten since the reservation. Then nothing is
        // counted.
        if (h == null) return;
        h.totalCount++;
        // Negative amounts add nothing.
        h.totalMoney += Math.max(0.0, money);
        dirty = true;
        queue(t.killer(), fields(h));
    }

    /**
     * Undo a reservation whose payment or reward did not go through, so a failed
     * payout neither eats the player's daily slot nor their cooldown. It restores
     * exactly what the ticket remembers - if a later reservation has moved the
     * record on, it no longer matches the ticket and is left untouched.
     */
    public synchronized void release(Ticket t) {
        if (!t.ok()) return;
        Hunter h = hunters.get(t.killer());
        // If lastReward no longer equals the stamp, a later reservation has replaced this one.
        // Rolling back would erase that newer slot.
        if (h == null || h.lastReward != t.stampedAt()) {
            return;
        }
        h.day = t.prevDay();
        h.dayCount = t.prevDayCount();
        h.lastReward = t.prevLast();
        // If the streak changed since the reservation, for example a death reset it to 0, the
        // newer value stays.
        if (h.streak == t.streak()) {
            h.streak = t.prevStreak();
        }
        h.bestStreak = t.prevBestStreak();
        if (t.prevPairKnown()) {
            h.pairs.put(t.victim().toString(), new long[]{t.prevPairLast(), t.prevPairCount()});
        } else {
            h.pairs.remove(t.victim().toString());
        }
        // A record that this reservation created, and that holds nothing else, is removed from
        // memory and storage.
        if (h.totalCount == 0 && h.lastReward == 0 && h.pairs.isEmpty() && h.bestStreak == 0) {
            hunters.remove(t.killer());
            drop(t.killer());
        }
    }

    /** Drop stale victim pairs so the table does not grow forever. */
    private static void prune(Hunter h, long now, Limits l) {
        // Pairs are kept for at least one day. Example: a 2-day pair cooldown keeps them 2 days,
        // while a 1-hour one still keeps them 1 day.
        long window = Math.max(l.pairCooldownMillis(), DAY_MILLIS);
        Iterator<Map.Entry<String, long[]>> it = h.pairs.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue()[0] > window) it.remove();
        }
    }

    /**
     * Milliseconds until the next midnight in the zone; atStartOfDay(zone) also copes with days
     * whose midnight is skipped. Clamped at 0.
     */
    private static long untilMidnight(long now, ZoneId zone) {
        LocalDate tomorrow = LocalDate.now(zone).plusDays(1);
        long midnight = tomorrow.atStartOfDay(zone).toInstant().toEpochMilli();
        return Math.max(0, midnight - now);
    }

    /** A read-only snapshot for the status command. */
    public synchronized Status status(UUID id, long now, Limits l) {
        Hunter h = hunters.get(id);
        if (h == null) return new Status(0, 0L, 0.0, 0L, 0, 0);
        String today = LocalDate.now(l.zone()).toString();
        // A daily count from an earlier day reads as 0.
        boolean fresh = today.equals(h.day);
        long cooldownLeft = 0L;
        if (l.cooldownMillis() > 0 && h.lastReward > 0) {
            long passed = now - h.lastReward;
            cooldownLeft = passed >= l.cooldownMillis() ? 0 : l.cooldownMillis() - passed;
        }
        return new Status(fresh ? h.dayCount : 0, h.totalCount, h.totalMoney, cooldownLeft,
                h.streak, h.bestStreak);
    }

    /** The name last seen for this id, or empty when there is no record. */
    public synchronized String nameOf(UUID id) {
        Hunter h = hunters.get(id);
        return h == null ? "" : h.name;
    }

    /** How many players have a record. */
    public synchronized int size() {
        return hunters.size();
    }

    /**
     * Refresh the name stored against this id, and save the record when it
     * changed. Players without a record are ignored.
     */
    public synchronized void remember(UUID id, String name) {
        Hunter h = hunters.get(id);
        if (h == null || name.equals(h.name)) return;
        h.name = name;
        dirty = true;
        queue(id, fields(h));
    }

    /**
     * Find the id last recorded under this name, ignoring case, or null when
     * there is none.
     */
    public synchronized UUID find(String name) {
        for (Map.Entry<UUID, Hunter> e : hunters.entrySet()) {
            // equalsIgnoreCase(null) is false, so a null name finds nothing.
            if (e.getValue().name.equalsIgnoreCase(name)) return e.getKey();
        }
        return null;
    }

    /**
     * Forget every reward this player has been given and delete their record.
     *
     * @return true when there was anything to forget
     */
    public synchronized boolean reset(UUID id) {
        if (hunters.remove(id) == null) return false;
        drop(id);
        return true;
    }

    /** Remove this player's row from storage, off the calling thread. */
    private void drop(UUID id) {
        writer.execute(() -> {
            try {
                storage.delete(NS, id.toString());
                storage.flush();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not delete the reward history", e);
            }
        });
    }

    /**
     * Drop records whose last reward or touch is older than {@code maxAgeMillis}.
     *
     * <p>Returns how many were removed; a non-positive age removes nothing.</p>
     */
    public synchronized int forget(long now, long maxAgeMillis) {
        if (maxAgeMillis <= 0) return 0;
        List<UUID> gone = new ArrayList<>();
        for (Map.Entry<UUID, Hunter> e : hunters.entrySet()) {
            long lastTouch = Math.max(e.getValue().touched, e.getValue().lastReward);
            // Uses the later of touched and lastReward; a record exactly maxAgeMillis old is kept.
            if (now - lastTouch > maxAgeMillis) gone.add(e.getKey());
        }
        // Ids are collected first and removed afterwards, because removing while iterating the map
        // would throw.
        for (UUID id : gone) {
            hunters.remove(id);
            writer.execute(() -> {
                try {
                    storage.delete(NS, id.toString());
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.WARNING, "Could not drop an old record", e);
                }
            });
        }
        // One flush is queued after all the deletes, not one per record.
        if (!gone.isEmpty()) writer.execute(this::flushQuietly);
        return gone.size();
    }

    /**
     * Builds a string copy under the lock, so the writer thread never reads a live Hunter.
     */
    private static Map<String, String> fields(Hunter h) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put(F_NAME, h.name);
        f.put(F_DAY, h.day);
        f.put(F_DAY_COUNT, String.valueOf(h.dayCount));
        f.put(F_TOTAL_COUNT, String.valueOf(h.totalCount));
        f.put(F_TOTAL_MONEY, String.valueOf(h.totalMoney));
        f.put(F_LAST, String.valueOf(h.lastReward));
        f.put(F_TOUCHED, String.valueOf(h.touched));
        f.put(F_STREAK, String.valueOf(h.streak));
        f.put(F_BEST_STREAK, String.valueOf(h.bestStreak));
        h.pairs.forEach((k, v) -> f.put(F_PAIR + k, v[0] + "/" + v[1]));
        return f;
    }

    /** Persist one record off the calling thread - never blocks the command that triggered it. */
    private void queue(UUID id, Map<String, String> snapshot) {
        writer.execute(() -> {
            try {
                storage.write(NS, id.toString(), snapshot);
                storage.flush();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save a reward record - it is rewritten on shutdown", e);
            }
        });
    }

    private void flushQuietly() {
        try { storage.flush(); } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Could not flush the reward history", e);
        }
    }

    /** Wait for the writer, save everything, close storage. */
    public void shutdown() {
        // After this the writer accepts no more tasks, so methods that queue writes must not run
        // later.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS)) {
                plugin.getLogger().warning("A pending reward save did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            synchronized (this) {
                // Writes every record directly, including ones whose queued write failed.
                hunters.forEach((id, h) -> storage.write(NS, id.toString(), fields(h)));
            }
            storage.flush();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save the reward history on shutdown", e);
        }
        // Runs even when the final save failed.
        storage.close();
    }

    /**
     * Save all records off the server thread.
     *
     * <p>Does nothing when nothing has changed since the last save.</p>
     */
    public void saveAll() {
        Map<UUID, Map<String, String>> snapshot = new LinkedHashMap<>();
        synchronized (this) {
            // Cleared before the write is queued, so a change made during the write sets it again
            // and is picked up next pass.
            if (!dirty) return;
            dirty = false;
            hunters.forEach((id, h) -> snapshot.put(id, fields(h)));
        }
        writer.execute(() -> {
            try {
                snapshot.forEach((id, f) -> storage.write(NS, id.toString(), f));
                storage.flush();
            } catch (RuntimeException e) {
                // Leave the table dirty so the next pass tries again rather
                // than concluding everything is saved.
                synchronized (this) {
                    dirty = true;
                }
                plugin.getLogger().log(Level.SEVERE, "Could not save the reward history", e);
            }
        });
    }
}
