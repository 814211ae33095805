// Stand-in for the Bukkit API (no registry here serves it): top-level YAML keys and their values,
// read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public String getString(String path) {
        Object value = values.get(path);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path) {
        return values.get(path) instanceof Boolean value && value;
    }

    /**
     * The stored list itself, or null when the key holds no list.
     */
    public List<?> getList(String path) {
        return values.get(path) instanceof List<?> list ? list : null;
    }

    /**
     * A new list of the stored entries as strings; empty when the key holds no list.
     */
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) list.forEach(entry -> strings.add(String.valueOf(entry)));
        return strings;
    }

    /**
     * A copy of the top-level keys in file order.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    /**
     * A null value removes the key.
     */
    public void set(String path, Object value) {
        if (value == null) values.remove(path);
        else values.put(path, value);
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), values.isEmpty() ? "" : new Yaml(options).dump(values));
    }

    void load(File file) throws IOException {
        Object loaded = new Yaml().load(Files.readString(file.toPath()));
        if (loaded instanceof Map<?, ?> map) map.forEach((key, value) -> values.put(String.valueOf(key), value));
    }
}
