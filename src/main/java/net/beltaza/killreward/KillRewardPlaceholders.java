/*
 * Answers PlaceholderAPI requests for this plugin's numbers under one fixed identifier. register
 * builds an instance through the private constructor and hands it to PlaceholderAPI. onRequest
 * lower-cases the key and answers the server-wide keys first. It then takes one status snapshot
 * from the plugin for the player and picks the matching field from it.
 */
package net.beltaza.killreward;

import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.killreward.lib.economy.EconomyHook;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI expansion for {@code %skkillreward_...%}.
 */
final class KillRewardPlaceholders extends PlaceholderExpansion {

  private final KillRewardPlugin plugin;

  private KillRewardPlaceholders(KillRewardPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * Returns PlaceholderAPI's result of registering; the private constructor means instances only
   * come from here.
   */
  static boolean register(KillRewardPlugin plugin) {
    return new KillRewardPlaceholders(plugin).register();
  }

  @Override
  public String getIdentifier() {
    return "skkillreward";
  }

  @Override
  public String getAuthor() {
    return "Example Author";
  }

  @Override
  public String getVersion() {
    return this.plugin.getDescription().getVersion();
  }

  /**
   * True keeps the expansion registered when PlaceholderAPI itself reloads.
   */
  @Override
  public boolean persist() {
    return true;
  }

  @Override
  public List<String> getPlaceholders() {
    return List.of("enabled", "reward", "today", "remaining", "limit", "total", "earned", "earned_raw", "cooldown",
        "cooldown_seconds", "ready", "streak", "best_streak", "bonus", "muted");
  }

  @Override
  public String onRequest(OfflinePlayer player, String params) {
    // Lower-casing with the root locale makes keys case-insensitive regardless of server language.
    String key = params.toLowerCase(Locale.ROOT);

    if (key.equals("enabled")) {
      return String.valueOf(this.plugin.rewardsEnabled());
    }

    if (key.equals("reward")) {
      return EconomyHook.format(this.plugin.moneyReward());
    }

    // Only enabled and reward are served without a player; every per-player key returns null here.
    if (player == null) {
      return null;
    }

    KillRewardStore.Status status = this.plugin.status(player.getUniqueId());

    switch (key) {
      case "today":
        return String.valueOf(status.today());

      case "remaining":
        // A daily limit of zero or less shows "-"; otherwise the count clamps at zero, so limit 5
        // and today 7 gives 0.
        return this.plugin.rewardsPerDay() > 0 ? String.valueOf(Math.max(0, this.plugin.rewardsPerDay() - status.today())) : "-";

      case "limit":
        return this.plugin.rewardsPerDay() > 0 ? String.valueOf(this.plugin.rewardsPerDay()) : "-";

      case "total":
        return String.valueOf(status.total());

      case "earned":
        return EconomyHook.format(status.money());

      case "earned_raw":
        return String.valueOf(status.money());

      case "cooldown":
        return KillRewardPlugin.describe(status.cooldownMillis());

      case "cooldown_seconds":
        // Rounds up to whole seconds: 1001 ms gives 2, 1000 gives 1, 0 gives 0.
        return String.valueOf((status.cooldownMillis() + 999L) / 1000L);

      case "ready":
        return String.valueOf(status.cooldownMillis() <= 0L);

      case "streak":
        return String.valueOf(status.streak());

      case "best_streak":
        return String.valueOf(status.bestStreak());

      case "bonus":
        return Streaks.format(this.plugin.bonusOf(player.getUniqueId()));

      case "muted":
        return String.valueOf(this.plugin.store().muted(player.getUniqueId()));

      default:
        return null;
    }
  }
}
