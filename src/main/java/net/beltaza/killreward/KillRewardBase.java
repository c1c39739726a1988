package net.beltaza.killreward;

import java.util.Map;

import net.beltaza.killreward.lib.SKModule;
import net.beltaza.killreward.lib.config.ConfigFile;
import net.beltaza.killreward.lib.economy.EconomyHook;
import net.beltaza.killreward.lib.platform.Startup;
import net.beltaza.killreward.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * The lifecycle spine of the plugin.
 *
 * <p>Think of it as the chassis: it loads the configuration and hooks the
 * economy, then hands control to the plugin in {@link #start()}. A plugin
 * extends this, reads its settings through {@link #config()} and
 * {@link #economy()}, and never touches the lifecycle itself.
 *
 * <p>If {@link #start()} throws, the spine reports the failure, names the
 * config file that needs a look, and disables the plugin rather than running
 * half-initialised.
 */
public abstract class KillRewardBase extends SKModule {

  private ConfigFile config;
  private EconomyHook economy;

  /**
   * Called once the config is loaded and the economy resolved. The plugin builds
   * its commands, tasks and listeners here.
   */
  protected abstract void start() throws Exception;

  /**
   * Called from {@code onDisable}. Override to cancel tasks or persist state.
   */
  protected void stop() {
  }

  @Override
  public final void onEnable() {
    // The config is loaded before the try block because the failure message below reads its path,
    // and start() needs both config and economy in place.
    this.config = new ConfigFile(this, "settings.yml").load(true);
    this.economy = new EconomyHook(this);
    this.economy.hook();

    try {
      this.start();
      // This runs only when start() returns normally. A failed start never reaches it.
      Startup.melde(this);
    } catch (Exception exceptError) {
      this.getLogger().severe("Startup failed - check plugins/" + this.getName() + "/" + this.config.realPath());
      exceptError.printStackTrace();
      // A start() that throws leaves the plugin disabled rather than running with part of its
      // setup done.
      this.disableSelf();
    }
  }

  @Override
  public final void onDisable() {
    this.stop();
  }

  /*
   * Getters
   */
  protected ConfigFile config() {
    return this.config;
  }

  protected EconomyHook economy() {
    return this.economy;
  }

  protected String prefix() {
    // The null check keeps a literal "null" out of every message, since this value is concatenated
    // in front of each one.
    String prefix = this.config.yaml().getString("prefix", "");
    return prefix == null ? "" : prefix;
  }

  /*
   * Messaging
   */

  /**
   * Read the configured message {@code key} with the prefix applied. A key that
   * is missing, or set empty, sends nothing - that is how a message is turned
   * off.
   */
  protected void message(CommandSender target, String key, Map<String, String> values) {
    String raw = this.config.yaml().getString("messages." + key, "");

    if (raw == null || raw.isEmpty()) {
      return;
    }

    // The prefix is joined before substitution, so placeholders written in the prefix are filled
    // too. Colour handling runs last, on the finished text.
    target.sendMessage(Text.chat(Text.apply(this.prefix() + raw, values)));
  }

  protected void message(CommandSender target, String key) {
    this.message(target, key, Map.of());
  }
}
