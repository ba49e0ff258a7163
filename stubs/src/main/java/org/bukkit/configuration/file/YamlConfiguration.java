// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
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
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration in YAML (block style, 2-space indent) that keeps comments and its header. */
public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOG = Logger.getLogger(YamlConfiguration.class.getName());
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    /** Reads a file; a missing or broken file is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // A missing file also lands here, since FileNotFoundException is an IOException, and
            // is logged as SEVERE; Bukkit logs only read and parse failures and returns the empty
            // configuration for a missing file without a message.
            LOG.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** Reads a stream of text; broken text is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions dump = new DumperOptions();
        // Comments are always written here and always read in loadFromString; Bukkit does both
        // only while options().parseComments() is true.
        dump.setProcessComments(true);
        // The indent is always 2 here, whereas Bukkit takes the indent and line width from
        // options().
        dump.setIndent(2);
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder out = new StringBuilder();
        for (String line : options.getHeader()) out.append(line == null || line.isEmpty() ? "#" : "# " + line).append('\n');
        if (!out.isEmpty()) out.append('\n');
        if (getKeys(false).isEmpty()) return out.toString();
        Nodes nodes = new Nodes(dump);
        StringWriter text = new StringWriter();
        new Yaml(nodes, dump).serialize(toNode(this, nodes), text);
        return out.append(text).toString();
    }

    private static MappingNode toNode(ConfigurationSection section, Nodes nodes) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            Node k = nodes.represent(key);
            Node v = value instanceof ConfigurationSection s ? toNode(s, nodes) : nodes.represent(value);
            k.setBlockComments(lines(section.getComments(key), CommentType.BLOCK));
            // An inline comment follows a scalar value, or the key of a section or list.
            (v instanceof ScalarNode ? v : k).setInLineComments(lines(section.getInlineComments(key), CommentType.IN_LINE));
            tuples.add(new NodeTuple(k, v));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static List<CommentLine> lines(List<String> comments, CommentType type) {
        List<CommentLine> lines = new ArrayList<>();
        for (String c : comments) {
            lines.add(c == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE) : new CommentLine(null, null, " " + c, type));
        }
        return lines;
    }

    /** Replaces the contents; the header is the top comment block up to the first blank line. */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        // SnakeYAML's default limits on aliases and document size stay in force here; Bukkit
        // raises both to Integer.MAX_VALUE, so a file Bukkit reads can fail to load here.
        LoaderOptions load = new LoaderOptions();
        load.setProcessComments(true);
        Values values = new Values(load);
        try {
            Node root = new Yaml(values).compose(new StringReader(contents));
            if (root != null && !(root instanceof MappingNode)) throw new InvalidConfigurationException("Top level is not a Map.");
            for (String key : getKeys(false)) set(key, null);
            List<String> header = new ArrayList<>();
            if (root instanceof MappingNode map && !map.getValue().isEmpty()) {
                Node first = map.getValue().get(0).getKeyNode();
                List<String> top = comments(first.getBlockComments());
                int blank = top.indexOf(null);
                if (blank > 0) {
                    header.addAll(top.subList(0, blank));
                    first.setBlockComments(first.getBlockComments().subList(blank + 1, top.size()));
                }
                read(map, this, values);
            }
            options.setHeader(header);
        } catch (YAMLException | IllegalArgumentException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    private static void read(MappingNode node, ConfigurationSection section, Values values) {
        for (NodeTuple t : node.getValue()) {
            Node k = t.getKeyNode(), v = t.getValueNode();
            String key = String.valueOf(values.value(k));
            if (v instanceof MappingNode map && !tagged(map)) read(map, section.createSection(key), values);
            else section.set(key, values.value(v));
            section.setComments(key, comments(k.getBlockComments()));
            List<CommentLine> inline = v.getInLineComments();
            section.setInlineComments(key, comments(inline == null || inline.isEmpty() ? k.getInLineComments() : inline));
        }
    }

    private static boolean tagged(MappingNode map) {
        for (NodeTuple t : map.getValue()) {
            if (t.getKeyNode() instanceof ScalarNode s && ConfigurationSerialization.SERIALIZED_TYPE_KEY.equals(s.getValue())) return true;
        }
        return false;
    }

    // Comment lines without the space after '#'; a blank line becomes null.
    private static List<String> comments(List<CommentLine> lines) {
        List<String> out = new ArrayList<>();
        if (lines == null) return out;
        for (CommentLine c : lines) {
            if (c.getCommentType() == CommentType.BLANK_LINE) out.add(null);
            else out.add(c.getValue().startsWith(" ") ? c.getValue().substring(1) : c.getValue());
        }
        return out;
    }

    /** Builds plain values from nodes; maps tagged with "==" become their objects. */
    private static final class Values extends SafeConstructor {
        Values(LoaderOptions options) {
            super(options);
            yamlConstructors.put(Tag.MAP, new ConstructYamlMap() {
                @Override
                public Object construct(Node node) {
                    Object o = super.construct(node);
                    return o instanceof Map<?, ?> m && m.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)
                            ? ConfigurationSerialization.deserializeObject(m) : o;
                }
            });
        }

        Object value(Node node) {
            return constructObject(node);
        }
    }

    /** Builds nodes from values; a ConfigurationSerializable becomes a map tagged with "==". */
    private static final class Nodes extends Representer {
        Nodes(DumperOptions options) {
            super(options);
            multiRepresenters.put(ConfigurationSerializable.class,
                    data -> representData(ConfigurationSerialization.serialize((ConfigurationSerializable) data)));
        }
    }
}
