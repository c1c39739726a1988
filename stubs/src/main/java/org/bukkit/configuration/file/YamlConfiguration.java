// Stand-in for the Bukkit API (no registry here serves it): only the members SKKillReward calls.
// The YAML work is SnakeYAML's; comments above an entry are read and written with it.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read from and written to YAML. */
public class YamlConfiguration extends MemorySection {

    /** Turns a value node into plain Java values: maps, lists, strings, numbers, booleans. */
    private static final class Values extends SafeConstructor {
        Values(LoaderOptions options) {
            super(options);
        }

        Object of(Node node) {
            return constructDocument(node);
        }
    }

    /** Comments behind a value on its own line, by full path: kept as read. */
    private final Map<String, List<CommentLine>> inlineComments = new LinkedHashMap<>();
    private final LoaderOptions loaderOptions = new LoaderOptions();
    private final DumperOptions dumperOptions = new DumperOptions();

    public YamlConfiguration() {
        // SnakeYAML's default limits on aliases and document size stay in force here; Bukkit
        // raises both to Integer.MAX_VALUE.
        loaderOptions.setProcessComments(true);
        dumperOptions.setProcessComments(true);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        // Lines fold only past 4096 characters here; Bukkit's default width is 80.
        dumperOptions.setWidth(4096);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        Node root;
        // Closed here, as the real API does, so callers may hand in a resource stream.
        try (reader) {
            root = new Yaml(loaderOptions).compose(reader);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        map.clear();
        comments.clear();
        inlineComments.clear();
        if (root == null) return;
        if (!(root instanceof MappingNode mapping)) {
            throw new InvalidConfigurationException("Top level is not a map.", null);
        }
        try {
            read(this, "", mapping, new Values(loaderOptions));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
    }

    private void read(MemorySection section, String prefix, MappingNode mapping, Values values) {
        // Merge keys (<<) are not flattened first here; Bukkit flattens the mapping before reading
        // its entries.
        for (NodeTuple tuple : mapping.getValue()) {
            String key = String.valueOf(values.of(tuple.getKeyNode()));
            List<CommentLine> lines = tuple.getKeyNode().getBlockComments();
            if (lines != null && !lines.isEmpty()) {
                List<String> text = new ArrayList<>();
                for (CommentLine line : lines) {
                    text.add(line.getCommentType() == CommentType.BLANK_LINE ? null : line.getValue());
                }
                comments.put(prefix + key, text);
            }
            if (tuple.getValueNode() instanceof MappingNode child) {
                read((MemorySection) section.createSection(key), prefix + key + ".", child, values);
            } else {
                section.set(key, values.of(tuple.getValueNode()));
                List<CommentLine> inline = tuple.getValueNode().getInLineComments();
                if (inline != null && !inline.isEmpty()) inlineComments.put(prefix + key, inline);
            }
        }
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public String saveToString() {
        Yaml yaml = new Yaml(new Representer(dumperOptions), dumperOptions);
        Node node = yaml.represent(plain(this));
        if (node instanceof MappingNode mapping) attachComments(mapping, "");
        StringWriter out = new StringWriter();
        yaml.serialize(node, out);
        // An empty configuration comes out as "{}" and a line break here; Bukkit returns an empty
        // string for it.
        return out.toString();
    }

    private static Map<String, Object> plain(MemorySection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            out.put(key, value instanceof MemorySection child ? plain(child) : value);
        }
        return out;
    }

    private void attachComments(MappingNode mapping, String prefix) {
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode keyNode)) continue;
            String path = prefix + keyNode.getValue();
            List<String> text = comments.get(path);
            if (text != null) {
                List<CommentLine> lines = new ArrayList<>();
                for (String line : text) {
                    lines.add(line == null
                            ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                            : new CommentLine(null, null, line, CommentType.BLOCK));
                }
                keyNode.setBlockComments(lines);
            }
            if (inlineComments.containsKey(path)) tuple.getValueNode().setInLineComments(inlineComments.get(path));
            if (tuple.getValueNode() instanceof MappingNode child) attachComments(child, path + ".");
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
