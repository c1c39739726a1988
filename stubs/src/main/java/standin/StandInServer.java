// Stand-in for a Minecraft server (none can be had here). It does the host's part and no more:
// loads the plugin named by the plugin.yml on its class path, runs a main thread at 20 ticks a
// second, hands out events, commands and permissions, provides Vault's economy in memory and
// PlaceholderAPI's filling, and reads one console word a line (see README.md). No worlds, no
// network, no game.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/** The stand-in server: itself the plugin manager, services, scheduler and console. */
public final class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler,
        ConsoleCommandSender {

    private static final long TICK_MILLIS = 50;

    private final File folder;
    private final PrintStream out;
    /** Vault's economy, or null when the server runs without Vault. */
    private final MemoryEconomy economy;
    private final ScheduledExecutorService mainThread;
    private volatile Thread primary;

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    /** The plugin.yml default of each declared permission. */
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    /** Every player who has joined, by lower-case name. */
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private JavaPlugin plugin;
    private volatile boolean enabled;

    public StandInServer(File folder, boolean vault, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.economy = vault ? new MemoryEconomy() : null;
        this.mainThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
            primary = new Thread(runnable, "Server thread");
            return primary;
        });
    }

    /** Starts on a folder given as argument (default run/); --no-vault leaves Vault out. */
    public static void main(String[] args) throws Exception {
        boolean vault = true;
        File folder = new File("run");
        for (String arg : args) {
            if (arg.equals("--no-vault")) vault = false;
            else folder = new File(arg);
        }
        StandInServer server = new StandInServer(folder, vault, System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.run(line);
        }
        server.stop();
    }

    /** Loads and enables the plugin that the plugin.yml on the class path names. */
    public void start() throws Exception {
        Bukkit.setServer(this);
        onMain(() -> {
            install("Vault", economy != null);
            install("PlaceholderAPI", true);
            load();
            return null;
        });
    }

    /** Disables the plugin and ends the main thread. */
    public void stop() throws Exception {
        onMain(() -> {
            if (plugin != null) disablePlugin(plugin);
            return null;
        });
        mainThread.shutdown();
        mainThread.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** Runs one console line on the main thread, as the README lists them. */
    public void run(String line) throws Exception {
        onMain(() -> {
            try {
                console(line);
            } catch (ArrayIndexOutOfBoundsException e) {
                print("[server] Too few words in '" + line + "' - see README.md.");
            } catch (IllegalArgumentException e) {
                print("[server] " + e.getMessage());
            }
            return null;
        });
    }

    private void console(String line) throws IOException {
        String[] words = line.trim().split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "" -> { }
            case "join" -> join(words);
            case "quit" -> {
                online(words[1]).online = false;
                print("[server] " + words[1] + " left.");
            }
            case "kill" -> die(online(words[2]), online(words[1]));
            case "die" -> die(online(words[1]), null);
            case "as" -> dispatchCommand(online(words[1]), rest(line, 2, true));
            case "tab" -> {
                CommandSender sender = words[1].equalsIgnoreCase("console") ? this : online(words[1]);
                String[] parts = rest(line, 2, false).split(" ", -1);
                PluginCommand command = enabledCommand(parts[0]);
                List<String> options = command == null ? null
                        : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                print("[tab] " + (options == null ? "" : String.join(", ", options)));
            }
            case "op" -> player(words[1]).op = true;
            case "perm" -> player(words[1]).permissions.put(words[2], Boolean.parseBoolean(words[3]));
            case "money" -> {
                if (economy == null) {
                    print("[server] Vault is not installed.");
                    return;
                }
                if (words.length > 2) economy.setBalance(player(words[1]), Double.parseDouble(words[2]));
                print("[money] " + words[1] + ": "
                        + String.format(Locale.ROOT, "%.2f", economy.getBalance(player(words[1]))));
            }
            case "papi" -> print("[papi] " + PlaceholderAPI.setPlaceholders(player(words[1]), rest(line, 2, true)));
            default -> dispatchCommand(this, line.trim());
        }
    }

    /** The line after its first words; trimmed, or with its trailing spaces kept for completion. */
    private static String rest(String line, int words, boolean trim) {
        String rest = line.stripLeading();
        for (int i = 0; i < words; i++) rest = rest.replaceFirst("^\\S+\\s*", "");
        return trim ? rest.trim() : rest;
    }

    private void join(String[] words) throws IOException {
        StandInPlayer player = player(words[1]);
        player.minutesPlayed = words.length > 2 ? Integer.parseInt(words[2]) : 0;
        // Each player gets a loopback address of its own unless one is given.
        String address = words.length > 3 ? words[3] : "127.0.0." + (1 + players.size());
        player.address = new InetSocketAddress(InetAddress.getByName(address), 25565);
        String worldName = words.length > 4 ? words[4] : "world";
        player.world = worlds.computeIfAbsent(worldName, name -> () -> name);
        player.online = true;
        print("[server] " + player.getName() + " joined.");
        HandlerList.call(new PlayerJoinEvent(player));
    }

    private void die(StandInPlayer victim, StandInPlayer killer) {
        print("[server] " + victim.getName() + (killer == null ? " died." : " was slain by " + killer.getName() + "."));
        victim.killer = killer;
        try {
            HandlerList.call(new PlayerDeathEvent(victim));
        } finally {
            victim.killer = null;
        }
    }

    /** A player known by this name, made on first mention as an offline one. */
    private StandInPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(this, name));
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null || !player.online) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** Marks another plugin as installed, by name only. */
    private void install(String name, boolean present) {
        if (!present) return;
        JavaPlugin marker = new JavaPlugin() { };
        marker.init(this, new PluginDescriptionFile(name, "stand-in", ""), new File(folder, "plugins/" + name),
                logger(name));
        plugins.put(name, marker);
    }

    private void load() throws Exception {
        Map<String, Object> yml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the class path");
            // Read as plain maps: permission names hold dots that are no paths.
            yml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(yml.get("name")),
                String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        plugin = Class.forName(description.getMain()).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()),
                logger(description.getName()));
        plugins.put(description.getName(), plugin);

        // Only each command's own name becomes a label; Bukkit also registers the aliases listed
        // under it in plugin.yml, which this stub ignores.
        section(yml, "commands").keySet()
                .forEach(name -> commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, plugin) { }));
        section(yml, "permissions").forEach((node, entry) -> {
            // Only the default is read; Bukkit also grants a permission's children to whoever
            // holds it, which this stub never does.
            Object fallback = entry instanceof Map<?, ?> map ? map.get("default") : null;
            permissionDefaults.put(node, fallback == null ? "op" : fallback.toString().toLowerCase(Locale.ROOT));
        });

        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        enabled = true;
        plugin.onEnable();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Object map, String key) {
        Object value = map instanceof Map<?, ?> entries ? entries.get(key) : null;
        return value instanceof Map<?, ?> ? (Map<String, Object>) value : Map.of();
    }

    /** The plugin.yml default of a declared permission, or null. */
    String permissionDefault(String node) {
        return permissionDefaults.get(node);
    }

    /** The plugin's log, printed as "[LEVEL] [name] message". */
    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " - " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    void print(String line) {
        out.println(line);
    }

    /** Runs the work on the main thread and waits for it. */
    private <T> T onMain(java.util.concurrent.Callable<T> work) throws Exception {
        try {
            return mainThread.submit(work).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            throw e;
        }
    }

    // --- Server ----------------------------------------------------------

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        throw new UnsupportedOperationException("The stand-in server is not Folia");
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primary;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot taken at the call; Bukkit's collection is a live, unmodifiable view that
        // follows later joins and quits.
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.online && player.getUniqueId().equals(id))
                .findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.online ? player : null;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** The command of this label, while its plugin is enabled; else null. */
    private PluginCommand enabledCommand(String label) {
        return enabled ? getPluginCommand(label) : null;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = enabledCommand(parts[0]);
        if (command == null) {
            // The notice goes to this server's output whoever sent the command, where Bukkit sends
            // the unknown-command message to the sender.
            print("[server] Unknown command: " + commandLine);
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            // Here a failing command is printed and answered with false; Bukkit's command map
            // rethrows the failure wrapped in a CommandException.
            print("[server] Unhandled exception executing '" + commandLine + "': " + e);
            e.printStackTrace(out);
            return false;
        }
    }

    // --- PluginManager ---------------------------------------------------

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        HandlerList.register(listener, owner);
    }

    @Override
    public void disablePlugin(Plugin target) {
        // Only the plugin loaded from plugin.yml can be disabled; the Vault and PlaceholderAPI
        // markers are ignored, unlike Bukkit, which disables any plugin it is given.
        if (target != plugin || !enabled) return;
        enabled = false;
        plugin.getLogger().info("Disabling " + plugin.getName());
        plugin.onDisable();
        // Bukkit also cancels the plugin's scheduled tasks and unregisters its services when
        // disabling it; tasks from runTask and runTaskTimer keep running in this stub.
        HandlerList.unregisterAll(plugin);
    }

    // --- ServicesManager -------------------------------------------------

    @Override
    public <T> T load(Class<T> service) {
        // Only Vault's Economy is ever provided; every other service reads as null, where Bukkit
        // returns whichever provider a plugin has registered for it.
        return service == Economy.class && economy != null ? service.cast(economy) : null;
    }

    // --- BukkitScheduler -------------------------------------------------

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        // The owner is ignored: Bukkit throws when asked to schedule for a disabled plugin, while
        // this stub schedules anyway.
        Future<?> future = mainThread.schedule(task, TICK_MILLIS, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        Future<?> future = mainThread.scheduleAtFixedRate(task, Math.max(1, delay) * TICK_MILLIS,
                Math.max(1, period) * TICK_MILLIS, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    // --- ConsoleCommandSender --------------------------------------------

    @Override
    public void sendMessage(String message) {
        print("[console] " + message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isPermissionSet(String name) {
        return false;
    }

    @Override
    public boolean hasPermission(String name) {
        // Always true in this stub; Bukkit's console counts as an operator, so a permission whose
        // default is false or not op is refused to it there.
        return true;
    }
}
