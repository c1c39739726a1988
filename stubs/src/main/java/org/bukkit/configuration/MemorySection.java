// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory: its entries in order, nested sections for nested paths. */
public class MemorySection implements ConfigurationSection {

    /** The entries of this section; a nested section is a MemorySection. */
    protected final Map<String, Object> map = new LinkedHashMap<>();
    /** Comments of the whole tree, by full path; kept by the root only. */
    protected final Map<String, List<String>> comments;
    private final MemorySection root;
    private final String fullPath;

    /** A root section. */
    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
        this.comments = new LinkedHashMap<>();
    }

    private MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
        this.comments = null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) {
                for (String child : section.getKeys(true)) keys.add(key + "." + child);
            }
        });
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        // An empty path looks up the key "" here, while Bukkit returns the section itself.
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof MemorySection section
                ? section.get(path.substring(dot + 1)) : null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        // Removing below a missing section changes nothing.
        MemorySection parent = dot < 0 ? this : parent(path.substring(0, dot), value != null);
        if (parent == null) return;
        String key = path.substring(dot + 1);
        // Comments stored for the path stay in the root's map after removal, so a key set again
        // gets them back; Bukkit drops an entry's comments with the entry.
        if (value == null) parent.map.remove(key);
        else parent.map.put(key, value);
    }

    /** The section at this path, made with any missing one on the way. */
    public ConfigurationSection createSection(String path) {
        return parent(path, true);
    }

    /** The section at this path; with create, missing or plain entries on the way become sections. */
    private MemorySection parent(String path, boolean create) {
        MemorySection section = this;
        for (String key : path.split("\\.")) {
            Object child = section.map.get(key);
            if (!(child instanceof MemorySection)) {
                if (!create) return null;
                child = new MemorySection(section, key);
                section.map.put(key, child);
            }
            section = (MemorySection) child;
        }
        return section;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean flag ? flag : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                // Plain values read as text; maps and lists inside the list are left out.
                if (item != null && !(item instanceof Map) && !(item instanceof List)) out.add(item.toString());
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> entry) out.add(entry);
            }
        }
        return out;
    }

    @Override
    public List<String> getComments(String path) {
        List<String> lines = root.comments.get(absolute(path));
        // A copy, since a null line (a blank one) is allowed.
        return lines == null ? new ArrayList<>() : new ArrayList<>(lines);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        // Comments are stored here even for a path that holds no entry; Bukkit's setComments does
        // nothing for such a path.
        if (lines == null || lines.isEmpty()) root.comments.remove(absolute(path));
        else root.comments.put(absolute(path), new ArrayList<>(lines));
    }

    private String absolute(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }
}
