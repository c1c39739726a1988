// Stand-in for an economy plugin behind Vault (none can be had here): balances in memory, per player.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

/** Balances in memory. Like most economies it refuses to overdraw or to pass a ceiling. */
public final class MemoryEconomy implements Economy {

    /** The highest balance a player may hold; a deposit that would pass it is refused. */
    public static final double MAXIMUM = 1_000_000_000.0;

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    /** Sets a balance outright, as an admin would. */
    public void setBalance(OfflinePlayer player, double amount) {
        // Not one of Vault's Economy methods: the console's money command uses it, and it skips
        // the checks that deposits and withdrawals make.
        balances.put(player.getUniqueId(), amount);
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return refuse(amount, balance, "Cannot withdraw a negative amount");
        if (amount > balance) return refuse(amount, balance, "Insufficient funds");
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return refuse(amount, balance, "Cannot deposit a negative amount");
        if (balance + amount > MAXIMUM) return refuse(amount, balance, "The balance may not pass " + String.format(java.util.Locale.ROOT, "%.2f", MAXIMUM));
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
    }

    private static EconomyResponse refuse(double amount, double balance, String why) {
        return new EconomyResponse(amount, balance, ResponseType.FAILURE, why);
    }
}
