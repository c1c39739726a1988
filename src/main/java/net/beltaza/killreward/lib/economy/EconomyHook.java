/*
 * Wraps one Vault Economy, which hook() looks up. Until hook() finds an economy, every money call
 * does nothing: balance reads 0, withdraw fails, deposit does nothing, and credit returns a
 * Booking with both flags false. credit tells a refusal apart from a missing economy and carries
 * the economy's error text for messages. format renders amounts for those messages.
 */
package net.beltaza.killreward.lib.economy;

import java.util.Locale;

import net.beltaza.killreward.lib.SKLookup;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The server's economy, reached through Vault. Without Vault, or without an
 * economy behind it, nothing is paid and nothing is taken.
 */
public final class EconomyHook {

    /**
     * The outcome of a credit: done, refused by the economy (with its words),
     * or neither - then there is no economy at all.
     */
    public record Booking(boolean done, boolean refused, String reason) {
    }

    private final Plugin plugin;
    /**
     * Null before hook() and whenever no economy was found; each call to hook() replaces it.
     */
    private Economy economy;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Looks the economy up in Bukkit's services, once Vault is installed. */
    public void hook() {
        // The services manager is asked only when SKLookup.find returns something for "Vault".
        // load yields null when no Economy service is registered, which leaves money rewards off.
        economy = SKLookup.find("Vault") == null ? null : Bukkit.getServicesManager().load(Economy.class);
        if (economy == null) {
            plugin.getLogger().warning("No Vault economy found - money rewards are off.");
        } else {
            plugin.getLogger().info("Vault economy hooked.");
        }
    }

    public boolean available() {
        return economy != null;
    }

    /** The player's balance; 0 without an economy. */
    public double balance(Player player) {
        return economy == null ? 0 : economy.getBalance(player);
    }

    /** Takes the amount; false when there is no economy or it refused. */
    public boolean withdraw(Player player, double amount) {
        // Short-circuits to false without an economy, so the caller cannot tell a missing economy
        // from a refusal here.
        return economy != null && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    /** Gives the amount back, as far as the economy takes it. */
    public void deposit(Player player, double amount) {
        if (economy != null) economy.depositPlayer(player, amount);
    }

    /** Pays the amount and says how that went. */
    public Booking credit(Player player, double amount) {
        // Both flags false is what marks "no economy", as distinct from a refusal, where refused
        // is true.
        if (economy == null) return new Booking(false, false, "");
        EconomyResponse response = economy.depositPlayer(player, amount);
        // A success carries an empty reason, so a reason is only meaningful when refused is true.
        if (response.transactionSuccess()) return new Booking(true, false, "");
        // The reason goes into a message, so it is never null.
        return new Booking(false, true, response.errorMessage == null ? "" : response.errorMessage);
    }

    /** Two decimals whatever the server's locale: 16.5 is shown as 16.50. */
    public static String format(double amount) {
        // Locale.ROOT keeps a dot as the decimal separator even on servers whose locale would
        // print a comma, so 25.5 always prints as 25.50.
        return String.format(Locale.ROOT, "%.2f", amount);
    }
}
