package net.beltaza.killreward.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A configuration file of the suite, in one of two languages.
 *
 * <p>
 * <b>Language.</b> The plugin reads <em>language</em> from its
 * {@code config.yml}. It points to a folder in the plugin's data folder:
 *
 * <pre>
 *   lang/EN/settings.yml     english (default): plugin and console output
 *   lang/DE/settings.yml     deutsch: Ausgabe des Plugins und der Konsole
 * </pre>
 *
 * <p>
 * Anyone who simply asks for {@code "settings.yml"} gets
 * {@code lang/&lt;CODE&gt;/settings.yml}:
 *
 * <ul>
 *   <li><b>First start.</b> The file is copied in from the JAR, under the user's
 *       own language code.</li>
 *   <li><b>After an update.</b> Options added to our file are appended, your own
 *       existing values are left alone. Nobody has to delete anything.</li>
 *   <li><b>Old layout.</b> A file lying directly under
 *       {@code /plugins/&lt;Plugin&gt;/} is moved to {@code lang/EN/}.</li>
 *   <li><b>Broken YAML.</b> Warns and does <em>not</em> write anything to disk.
 *       It substitutes <b>in-memory only</b> defaults so the plugin remains
 *       functional. The damaged file on the disk remains unchanged so that a
 *       user can repair it instead of losing it by reloading.</li>
 * </ul>
 */
public class ConfigFile {

    /** The language that ships with every plugin. */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** The file holding the language toggle. */
    private static final String TOGGLE = "config.yml";

    /** Which language each plugin read, cached per plugin name. */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    /** Warned about missing translations, per plugin and language, only once. */
    private static final Set<String> gewarnt = ConcurrentHashMap.newKeySet();

    private final Plugin plugin;
    private final String path;

    /** Tatsächlicher Pfad unter dem DataFolder, inkl. Sprachordner. */
    private final String realPath;
    private final File file;

    /** YAML broken when loading - so we no longer write anything to it. */
    private boolean kaputt;
    private YamlConfiguration config;

    /**
     * @param path path of the file, placed below {@code lang/&lt;CODE&gt;/}
     */
    public ConfigFile(Plugin plugin, String path) {
        this(plugin, path, true);
    }

    private ConfigFile(Plugin plugin, String path, boolean localized) {
        this.plugin = plugin;
        this.path = path;
        // For language DE, "settings.yml" becomes "lang/DE/settings.yml"; shared files keep their
        // path verbatim.
        this.realPath = !localized ? path : "lang/" + language(plugin) + "/" + path;
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /** {@code path} is used verbatim instead of below {@code lang/&lt;CODE&gt;/}. */
    public static ConfigFile shared(Plugin plugin, String path) {
        return new ConfigFile(plugin, path, false);
    }

    /**
     * The language this plugin reads, from its {@code config.yml}.
     * Read once per plugin name and cached afterwards.
     */
    public static String language(Plugin plugin) {
        // The cache is never cleared in this class, so a changed language in config.yml is picked
        // up only after the server restarts.
        return LANGUAGES.computeIfAbsent(plugin.getName(), name -> liesSprache(plugin));
    }

    private static String liesSprache(Plugin plugin) {
        File toggle = new File(plugin.getDataFolder(), TOGGLE);

        if (!toggle.exists()) {
            // An existing config.yml is never rewritten here; the toggle is created only when it
            // is absent.
            plugin.getDataFolder().mkdirs();

            // An old settings.yml may already name a language - carry it over
            // instead of silently falling back to EN.
            String old = alteSprache(plugin);

            if (gepackt(plugin, TOGGLE)) {
                plugin.saveResource(TOGGLE, false);
                if (old != null) {
                    setzeSprache(plugin, toggle, old);
                }
            } else {
                // No config.yml packaged with the plugin - write the default toggle ourselves.
                schreibeStandardToggle(plugin, toggle);
                if (old != null) {
                    setzeSprache(plugin, toggle, old);
                }
            }
        }

        String code = YamlConfiguration.loadConfiguration(toggle).getString("language", DEFAULT_LANGUAGE);
        // " de " becomes "DE"; a missing or blank value falls back to EN.
        return code == null || code.isBlank() ? DEFAULT_LANGUAGE : code.trim().toUpperCase(Locale.ROOT);
    }

    /** The old {@code settings.yml}, if one was set to something other than EN. */
    private static String alteSprache(Plugin plugin) {
        File settings = new File(plugin.getDataFolder(), "settings.yml");
        if (!settings.isFile()) {
            return null;
        }
        String code = YamlConfiguration.loadConfiguration(settings).getString("language");
        if (code == null || code.isBlank()) {
            return null;
        }
        code = code.trim().toUpperCase(Locale.ROOT);
        // EN is the default anyway - nothing needs to be written down for that.
        return code.equals(DEFAULT_LANGUAGE) ? null : code;
    }

    private static void setzeSprache(Plugin plugin, File toggle, String code) {
        try {
            String text = Files.readString(toggle.toPath(), StandardCharsets.UTF_8);
            // This only takes effect if the toggle contains the exact text "language: EN"; every
            // occurrence of that text is replaced.
            Files.writeString(toggle.toPath(), text.replace("language: " + DEFAULT_LANGUAGE, "language: " + code),
                    StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + code + ") over into " + TOGGLE + ".");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + e
                    + " - set language: " + code + " in " + TOGGLE + " yourself.");
        }
    }

    /**
     * Writes the default language toggle, with its explanation, when the
     * plugin ships no {@code config.yml}.
     */
    private static void schreibeStandardToggle(Plugin plugin, File toggle) {
        String inhalt = """
                # =====================================================================
                #  Language / Sprache
                # =====================================================================
                #  EN  everything this plugin writes, and every comment in its config
                #      files, is English.  ->  lang/EN/
                #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
                #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
                #
                #  Change this BEFORE you configure anything. Switching later creates
                #  the other folder from scratch - your settings do not move across.
                #
                #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
                #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
                # =====================================================================
                language: EN

                # =====================================================================
                #  Menus / Menues
                # =====================================================================
                menus:
                  #  Hand every menu name, lore line and title to PlaceholderAPI once
                  #  our own %placeholders% are filled in. That is what makes another
                  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
                  #  %luckperms_prefix% - work in any menu file of this plugin.
                  #  Needs PlaceholderAPI installed; without it this does nothing.
                  #  Costs nothing on lines that hold no percent sign.
                  #
                  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
                  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
                  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
                  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
                  placeholderapi: true
                """;
        try {
            Files.writeString(toggle.toPath(), inhalt, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The toggle is then absent, so the read below finds no language and falls back to EN.
            plugin.getLogger().warning(TOGGLE + " liess sich nicht anlegen: " + e + " - ich bleibe auf EN.");
        }
    }

    /** Section prefixes that are under the exclusive control of the user. */
    private String[] eigeneAbschnitte = new String[0];

    /**
     * Loads the file, creating it from the JAR if needed.
     *
     * @param addMissing true = expand your config with any new values from the Jar (without overwriting your existing values).
     * @param ownSectionPrefixes sections that belong to the user: once they hold
     *        something, no defaults are added below them.
     */
    public ConfigFile load(boolean addMissing, String... ownSectionPrefixes) {
        // A null array counts as no own sections.
        this.eigeneAbschnitte = ownSectionPrefixes == null ? new String[0] : ownSectionPrefixes;
        return load(addMissing);
    }

    /** Whether the key is, or lies below, one of the given sections. */
    private static boolean gehoertDemKaeufer(String key, Set<String> abschnitte) {
        for (String abschnitt : abschnitte) {
            // Matching stops at a dot boundary: section "rewards" covers "rewards" and "rewards.a"
            // but not "rewardsExtra".
            if (key.equals(abschnitt) || key.startsWith(abschnitt + ".")) {
                return true;
            }
        }
        return false;
    }

    /** Files already reported while the server runs, so the notice is not repeated on every reload. */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /**
     * Is this field actually given?
     *
     * <p>
     * <code>contains("currencies")</code> also answers <code>true</code> for
     * <code>currencies:</code> with nothing below it. That empty case carries
     * nothing anyone could lose, so there the defaults are allowed to fill it in.
     */
    private boolean istBelegt(String key) {
        if (!config.contains(key)) {
            return false;
        }

        ConfigurationSection sektion = config.getConfigurationSection(key);

        // A plain value or a list counts as given; a section counts only if it has at least one
        // direct child key.
        return sektion == null || !sektion.getKeys(false).isEmpty();
    }

    /**
     * The user's own sections that actually hold something.
     */
    private Set<String> vorhandeneEigeneAbschnitte() {
        Set<String> vorhanden = new HashSet<>();

        for (String abschnitt : eigeneAbschnitte) {
            if (istBelegt(abschnitt)) {
                vorhanden.add(abschnitt);
            }
        }

        return vorhanden;
    }

    /**
     * Loads the file, creating it from the JAR if needed.
     *
     * @param addMissing true = expand your config with any new values from the Jar (without overwriting your existing values).
     */
    public ConfigFile load(boolean addMissing) {
        // The old root file must be moved first, or the existence check below would create a fresh
        // file from the JAR, and the user's file would never be loaded.
        holeAlteDatei();

        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String quelle = quelle();
            // With no packaged source, nothing is written; the file stays absent, the isFile()
            // guard skips loading and the config stays empty.
            if (quelle != null) {
                schreibe(quelle);
            }
        }

        config = new YamlConfiguration();
        // A file fixed since a broken load is read, expanded and saved again.
        kaputt = false;

        try {
            if (file.isFile()) {
                config.load(file);
            }
        } catch (InvalidConfigurationException e) {
            // Blocks both ergaenze() and save() until the next load, so the file on disk is never
            // overwritten.
            kaputt = true;

            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it. "
                    + "Fix the error and reload.");

            // The plugin shall still start up with the packaged defaults, in memory only.
            // The broken file on the disk is not touched.
            String quelle = quelle();
            if (quelle != null) {
                try (InputStream in = plugin.getResource(quelle)) {
                    if (in != null) {
                        // The packaged defaults live in memory only; nothing from here reaches the
                        // disk.
                        config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                } catch (IOException | InvalidConfigurationException ignored) {
                    // The JAR's default values are unreadable - stay with an empty config.
                }
            }
        } catch (IOException e) {
            // An unreadable file is treated like a broken one: nothing is added and nothing is
            // saved.
            kaputt = true;

            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }

        // A broken file is not expanded - its settings are not missing, just not readable.
        if (addMissing && !kaputt) {
            ergaenze();
        }
        return this;
    }

    /**
     * Which packaged file we read.
     *
     * <ol>
     *   <li>the user's language {@code lang/DE/...} - if it was translated</li>
     *   <li>if that does not exist: English {@code lang/EN/...}, with a warning once</li>
     *   <li>for plugins without language folders, the file in the JAR root.</li>
     * </ol>
     */
    private String quelle() {
        // The user's translation is tried first, then English, then the unlocalized path in the
        // JAR root.
        if (gepackt(plugin, realPath)) {
            return realPath;
        }

        String englisch = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        if (!realPath.equals(englisch) && gepackt(plugin, englisch)) {
           // Keyed by plugin and language, not by file, so the warning appears once per server run
           // even when several files fall back.
           String warnSchluessel = plugin.getName() + "/" + language(plugin);
            if (gewarnt.add(warnSchluessel)) {
                plugin.getLogger().warning("No " + language(plugin) + " translation shipped with this plugin - using English. "
                        + "Set language: " + DEFAULT_LANGUAGE + " in " + TOGGLE + " to silence this.");
            }
            return englisch;
        }

        // Null means no packaged file exists at all: nothing is created and nothing is expanded.
        return gepackt(plugin, path) ? path : null;
    }

    /** Whether the JAR holds this file; the stream opened to find out is closed again. */
    private static boolean gepackt(Plugin plugin, String name) {
        try (InputStream in = plugin.getResource(name)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    private void schreibe(String quelle) {
        if (quelle.equals(realPath)) {
            // The packaged file has the same path as the target, so Bukkit copies it directly.
            plugin.saveResource(realPath, false);
            return;
        }
        // A fallback's content is copied under the user's path, for example lang/EN/settings.yml
        // into lang/DE/settings.yml.
        try (InputStream in = plugin.getResource(quelle)) {
            if (in != null) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    /**
     * Adds new options to the existing file.
     *
     * <p>
     * An option is only taken if it is completely missing in yours and does not
     * lie below one of your own filled sections. Its comments are taken along.
     */
    private void ergaenze() {
        // The user's own source goes first, so a key present in both files takes the translated
        // value; the English pass skips keys that are already contained.
        boolean geaendert = ergaenzeAus(quelle());

        // A translation may lack keys - those are filled from the English file.
        String englisch = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        if (!englisch.equals(quelle())) {
            geaendert |= ergaenzeAus(englisch);
        }

        // Reported and saved only once per plugin and file while the server runs,
        // and only when something was actually added.
        boolean ersteMeldung = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);

        if (geaendert && ersteMeldung) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }


    private boolean ergaenzeAus(String quelle) {
        if (quelle == null) {
            return false;
        }

        InputStream in = plugin.getResource(quelle);
        if (in == null) {
            return false;
        }

        YamlConfiguration standard
                = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));

        boolean geaendert = false;

        Set<String> vorhandeneEigeneAbschnitte = vorhandeneEigeneAbschnitte();

        for (String key : standard.getKeys(true)) {
            // Only leaf values are copied; setting a nested key creates its parent sections. An
            // own section counts as filled only when it holds a child, so an empty one still
            // receives the defaults.
            if (!standard.isConfigurationSection(key) && !config.contains(key)
                    && !gehoertDemKaeufer(key, vorhandeneEigeneAbschnitte)) {
                config.set(key, standard.get(key));
                // And the comments with it - otherwise the file would get more and more incomprehensible over every upgrade.
                config.setComments(key, standard.getComments(key));
                geaendert = true;
            }
        }

        return geaendert;
    }

    /**
     * Moves a file from the plugin's root folder to {@code lang/EN/} -
     * otherwise the settings would get lost on update.
     * <p>
     * An old file that stays in the root folder is no longer read by anyone -
     * so its changes would quietly have no effect.
     */
    private void holeAlteDatei() {
        // Shared files have no language level, so there is no old layout to migrate.
        if (realPath.equals(path)) {
            // Without a language level
            return;
        }

        File alt = new File(plugin.getDataFolder(), path);
        if (!alt.isFile()) {
            return;
        }

        // We have a new and an old one. We will not delete anything.
        // The file left in the plugin folder is reported once per plugin and path.
        File neu = new File(plugin.getDataFolder(), "lang/" + DEFAULT_LANGUAGE + "/" + path);
        if (neu.exists()) {
             if (SCHON_GEMELDET.add(plugin.getName() + "/" + path)) {
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more. Edit " + realPath
                        + " instead - your changes there are ignored.");
            }
            return;
        }

        try {
            neu.getParentFile().mkdirs();
            // If the file system cannot move atomically, the IOException below is logged and the
            // old file stays where it is.
            Files.move(alt.toPath(), neu.toPath(), StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/" + DEFAULT_LANGUAGE + "/" + path
                    + " - that is where anything with text in it lives now.");
            if (!DEFAULT_LANGUAGE.equals(language(plugin))) {
                plugin.getLogger().warning("You run language: " + language(plugin) + ", so " + realPath
                        + " was created fresh from the plugin. Anything you had changed is kept in lang/"
                        + DEFAULT_LANGUAGE + "/" + path + " - copy it across if you need it.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move " + path + ": " + e
                    + " - starting from the packaged defaults.");
        }
    }

    /** Old files already warned about, per plugin and path. */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    public YamlConfiguration yaml() {
        // load() must run before yaml(); until then there is no configuration.
        if (config == null) {
            throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        }
        return config;
    }

    public void save() {
        if (kaputt) {
            // Otherwise the in-memory defaults would overwrite the user's broken file.
            plugin.getLogger().warning("Not writing " + realPath + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            // The folder may have been deleted since loading.
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    public File file() {
        return file;
    }

    /** The path it was called up with - without the language level. */
    public String path() {
        return path;
    }

    /** The path the file actually lives at. */
    public String realPath() {
        return realPath;
    }
}
