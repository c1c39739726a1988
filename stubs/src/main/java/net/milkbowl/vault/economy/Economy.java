// Stand-in for the Vault API (no registry here serves it): only the members SKKillReward calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** The server's economy, which an economy plugin provides through Vault. */
public interface Economy {

    double getBalance(OfflinePlayer player);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
