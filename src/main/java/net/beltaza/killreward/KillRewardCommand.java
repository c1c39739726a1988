package net.beltaza.killreward;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.killreward.lib.platform.Players;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The plugin's command - the player-facing half of the plugin.
 *
 * <p>{@code status} shows the sender their own numbers; {@code mute} silences
 * reward messages for them; {@code check}, {@code reset} and {@code reload} are
 * the admin half and sit behind the admin permission.
 */
public final class KillRewardCommand implements CommandExecutor, TabCompleter {

  private final KillRewardPlugin plugin;

  public KillRewardCommand(KillRewardPlugin plugin) {
    this.plugin = plugin;
  }

  /*
   * Execution
   */
  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // A bare command behaves exactly like status.
    if (args.length == 0) {
      this.status(sender);
      return true;
    }

    // Locale.ROOT keeps subcommand matching the same on every server locale. For example, it
    // avoids the Turkish dotless i breaking "info".
    switch (args[0].toLowerCase(Locale.ROOT)) {
      case "status":
      case "me":
        this.status(sender);
        break;

      case "mute":
      case "toggle":
        // A missing second argument arrives as "". For mute that means toggle, and for check and
        // reset it produces the usage message.
        this.mute(sender, args.length > 1 ? args[1] : "");
        break;

      case "check":
      case "info":
        this.check(sender, args.length > 1 ? args[1] : "");
        break;

      case "reset":
      case "clear":
        this.reset(sender, args.length > 1 ? args[1] : "");
        break;

      case "reload":
        this.reload(sender);
        break;

      case "help":
      case "?":
        this.help(sender);
        break;

      default:
        this.plugin.message(sender, "unknown-subcommand", Map.of("input", args[0]));
        break;
    }

    // This always returns true, so Bukkit never adds its own usage text on top of ours.
    return true;
  }

  /*
   * Subcommands
   */

  /**
   * Shows the sender's own numbers. Needs the use permission.
   */
  private void status(CommandSender sender) {
    // The sender type is checked before the permission, so the console gets "players-only" rather
    // than "no-permission".
    if (!(sender instanceof Player)) {
      this.plugin.message(sender, "players-only");
      return;
    }

    if (!this.allowed(sender, this.plugin.usePermission())) {
      return;
    }

    Player player = (Player) sender;
    this.show(sender, this.plugin.statusValues(player));
  }

  /**
   * Sets or flips the sender's mute. Bare {@code mute} toggles it; an explicit
   * {@code on}/{@code off} sets it.
   */
  private void mute(CommandSender sender, String mode) {
    if (!(sender instanceof Player)) {
      this.plugin.message(sender, "players-only");
      return;
    }

    if (!this.allowed(sender, this.plugin.togglePermission())) {
      return;
    }

    Player player = (Player) sender;
    String word = mode.toLowerCase(Locale.ROOT);
    boolean muted;

    if (word.isEmpty()) {
      // With no word given, the new state is the opposite of what the store holds now.
      muted = !this.plugin.store().muted(player.getUniqueId());
    } else if (word.equals("on") || word.equals("true")) {
      muted = true;
    } else if (word.equals("off") || word.equals("false")) {
      muted = false;
    } else {
      // Any unrecognised word leaves the stored mute unchanged.
      this.plugin.message(sender, "usage-mute");
      return;
    }

    this.plugin.store().setMuted(player.getUniqueId(), muted);
    this.plugin.message(sender, muted ? "muted-on" : "muted-off");
  }

  /**
   * Looks up any player's progress by name. The target can be offline - the
   * store remembers them.
   */
  private void check(CommandSender sender, String name) {
    // check has no player requirement, so it works from the console.
    if (!this.allowed(sender, this.plugin.adminPermission())) {
      return;
    }

    if (name.isEmpty()) {
      this.plugin.message(sender, "usage-check");
      return;
    }

    UUID uuid = this.resolve(name);

    if (uuid == null) {
      this.plugin.message(sender, "unknown-player", Map.of("player", name));
      return;
    }

    this.show(sender, this.plugin.statusValues(uuid, this.displayName(uuid, name)));
  }

  /**
   * Prints the report for a set of values. The streak line only shows when
   * streaks are enabled, the bonus line only when the bonus is not {@code 1}.
   */
  private void show(CommandSender sender, Map<String, String> values) {
    this.plugin.message(sender, "status-header", values);
    this.plugin.message(sender, "status-reward", values);
    this.plugin.message(sender, "status-today", values);
    this.plugin.message(sender, "status-total", values);

    if (this.plugin.streaksEnabled()) {
      this.plugin.message(sender, "status-streak", values);
    }

    // The bonus is compared as text, so only the exact string "1" hides this line.
    if (!"1".equals(values.get("bonus"))) {
      this.plugin.message(sender, "status-bonus", values);
    }

    // Only a "seconds" value of exactly "0" counts as ready. Any other value, including a missing
    // one, shows the cooldown line.
    this.plugin.message(sender, "0".equals(values.get("seconds")) ? "status-ready" : "status-cooldown", values);
  }

  /**
   * Clears a single player's progress.
   */
  private void reset(CommandSender sender, String name) {
    if (!this.allowed(sender, this.plugin.adminPermission())) {
      return;
    }

    if (name.isEmpty()) {
      this.plugin.message(sender, "usage-reset");
      return;
    }

    UUID uuid = this.resolve(name);

    if (uuid == null) {
      this.plugin.message(sender, "unknown-player", Map.of("player", name));
      return;
    }

    Map<String, String> values = Map.of("player", this.displayName(uuid, name));
    // The store's return value chooses the reply: true gives "reset-done", false gives
    // "reset-none".
    this.plugin.message(sender, this.plugin.store().reset(uuid) ? "reset-done" : "reset-none", values);
  }

  private void reload(CommandSender sender) {
    if (!this.allowed(sender, this.plugin.adminPermission())) {
      return;
    }

    // "reloaded" is sent after the reload, so it uses the messages in effect afterwards.
    this.plugin.reload();
    this.plugin.message(sender, "reloaded");
  }

  private void help(CommandSender sender) {
    // The status usage is always listed, even to senders without the use permission.
    this.plugin.message(sender, "usage-status");

    if (Perms.permits(sender, this.plugin.togglePermission())) {
      this.plugin.message(sender, "usage-mute");
    }

    if (Perms.permits(sender, this.plugin.adminPermission())) {
      this.plugin.message(sender, "usage-check");
      this.plugin.message(sender, "usage-reset");
      this.plugin.message(sender, "usage-reload");
    }
  }

  /*
   * Player lookup
   */

  /**
   * Finds a player by name, offline or not. An online player with that exact
   * name wins outright; anyone else is looked up in the store.
   */
  private UUID resolve(String name) {
    // An online player is checked first, so their current UUID wins over a stored entry with the
    // same name.
    Player online = Bukkit.getPlayerExact(name);

    if (online != null) {
      return online.getUniqueId();
    }

    return this.plugin.store().find(name);
  }

  /**
   * The name to print back: the stored name, or what was typed if none is
   * stored.
   */
  private String displayName(UUID uuid, String typed) {
    String stored = this.plugin.store().nameOf(uuid);
    // This relies on nameOf returning "" rather than null when no name is stored.
    return stored.isEmpty() ? typed : stored;
  }

  /**
   * Checks a permission, answering the sender when they fail rather than only
   * denying silently.
   */
  private boolean allowed(CommandSender sender, String permission) {
    if (Perms.permits(sender, permission)) {
      return true;
    }

    this.plugin.message(sender, "no-permission", Map.of("permission", permission));
    return false;
  }

  /*
   * Tab
   */
  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
    List<String> options = new ArrayList<>();
    boolean admin = Perms.permits(sender, this.plugin.adminPermission());

    // Only the main subcommand names are suggested. Aliases such as me, toggle, info, clear, help
    // and ? still work but are never offered.
    if (args.length == 1) {
      options.add("status");

      if (Perms.permits(sender, this.plugin.togglePermission())) {
        options.add("mute");
      }

      if (admin) {
        options.add("check");
        options.add("reset");
        options.add("reload");
      }
    } else if (args.length == 2 && (args[0].equalsIgnoreCase("mute") || args[0].equalsIgnoreCase("toggle"))) {
      options.add("on");
      options.add("off");
    } else if (args.length == 2 && admin) {
      String sub = args[0].toLowerCase(Locale.ROOT);

      if (sub.equals("check") || sub.equals("info") || sub.equals("reset") || sub.equals("clear")) {
        // Player names are offered only to admins, and only after the check/info/reset/clear
        // aliases.
        options.addAll(Players.visibleNames(sender));
      }
    }

    if (options.isEmpty()) {
      return Collections.emptyList();
    }

    // Suggestions are filtered by a case-insensitive prefix of the last argument. An empty
    // argument matches every option.
    String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
    List<String> matches = new ArrayList<>();

    for (String option : options) {
      if (option.toLowerCase(Locale.ROOT).startsWith(typed)) {
        matches.add(option);
      }
    }

    return matches;
  }
}
