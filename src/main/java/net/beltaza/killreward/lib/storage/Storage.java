/*
 * Keeps every row as namespace.key.field paths in one YamlConfiguration loaded at construction.
 * readAll rebuilds rows from that tree; write and delete change the tree and set a dirty flag;
 * flush saves the whole file only when that flag is set. All methods synchronize on the instance,
 * so callers on different threads share one consistent tree, but nothing reaches disk until flush
 * or close.
 */
package net.beltaza.killreward.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Rows of text fields, grouped by namespace and key, kept in one YAML file.
 * Changes stay in memory until {@link #flush()}.
 */
public final class Storage {

    private final File file;
    /**
     * The only live copy of the data; readAll reads from it, never from the file.
     */
    private final YamlConfiguration yaml;
    /** Whether there is anything that flush() has to write. */
    private boolean changed;

    Storage(File file) {
        this.file = file;
        // A missing file starts an empty tree, and the file itself is first created by the first
        // flush after a change.
        this.yaml = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
    }

    /** Every row of the namespace: key to its fields. */
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        ConfigurationSection table = yaml.getConfigurationSection(namespace);
        // An unknown namespace yields an empty map, never null.
        if (table == null) return rows;
        for (String key : table.getKeys(false)) {
            ConfigurationSection row = table.getConfigurationSection(key);
            // A key holding a plain value instead of a section is not a row and is skipped.
            if (row == null) continue;
            Map<String, String> fields = new LinkedHashMap<>();
            // Deep leaf keys, so a field name with dots (pair.<uuid>) reads back as written.
            for (String field : row.getKeys(true)) {
                // Section nodes are left out, so only leaves become fields; a stored pair section
                // with one entry abc reads back as the single field "pair.abc".
                if (!row.isConfigurationSection(field)) fields.put(field, row.getString(field));
            }
            rows.put(key, fields);
        }
        return rows;
    }

    /** Replaces the row whole. */
    public synchronized void write(String namespace, String key, Map<String, String> fields) {
        String row = namespace + "." + key;
        // Clearing the row first drops any field missing from the new map; otherwise stale fields
        // would survive the write.
        yaml.set(row, null);
        // A field name with dots becomes nested sections, which readAll's deep key listing joins
        // back into the same dotted name.
        fields.forEach((field, value) -> yaml.set(row + "." + field, value));
        // Set even when the values did not differ, so every write makes the next flush save.
        changed = true;
    }

    public synchronized void delete(String namespace, String key) {
        yaml.set(namespace + "." + key, null);
        changed = true;
    }

    /** Writes the file when anything has changed. */
    public synchronized void flush() {
        if (!changed) return;
        try {
            yaml.save(file);
            // Cleared only after a successful save, so after a failed save the next flush tries
            // again.
            changed = false;
        } catch (IOException e) {
            // Rethrown unchecked, so callers of flush and close need no throws clause but may
            // still see this exception.
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }

    /** Writes what is left; the storage is not used after this. */
    public synchronized void close() {
        flush();
    }
}
