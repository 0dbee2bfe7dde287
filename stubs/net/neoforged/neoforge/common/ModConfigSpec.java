/* Stand-in for NeoForge's ModConfigSpec (net.neoforged.neoforge.common): typed config values with defaults,
   read from a flat TOML file (`[section]` headers, `key = value` lines). */
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Reads only `[section]` headers and flat `key = value` lines, not full TOML through NightConfig
 * as NeoForge does, and values are kept here, filled by load and cleared by reset.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = List.copyOf(values); }

    /** Host: reads the file (values missing, unreadable or out of range keep their default); writes the defaults if absent. */
    public void load(Path file) {
        reset();
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.writeString(file, defaults());
                return;
            }
            Map<String, String> raw = new HashMap<>();
            String section = "";
            for (String line : Files.readAllLines(file)) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[")) {
                    section = line.substring(1, line.indexOf(']')).strip() + ".";
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq > 0) raw.put(section + line.substring(0, eq).strip(), line.substring(eq + 1).strip());
            }
            for (ConfigValue<?> v : values) {
                String s = raw.get(v.key);
                // An out-of-range or unreadable entry keeps its default and the file stays as
                // written, where NeoForge corrects such entries and saves the file.
                if (s != null) v.read(s);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Host: every value back to its default. */
    public void reset() {
        values.forEach(v -> v.value = null);
    }

    private String defaults() {
        StringBuilder b = new StringBuilder();
        String section = null;
        for (ConfigValue<?> v : values) {
            int dot = v.key.lastIndexOf('.');
            String sec = dot < 0 ? "" : v.key.substring(0, dot);
            if (!sec.equals(section)) {
                if (!sec.isEmpty()) b.append(b.isEmpty() ? "" : "\n").append('[').append(sec).append("]\n");
                section = sec;
            }
            if (v.comment != null) b.append("\t#").append(v.comment).append('\n');
            b.append('\t').append(v.key.substring(dot + 1)).append(" = ").append(toToml(v.def)).append('\n');
        }
        return b.toString();
    }

    private static String toToml(Object o) {
        return o instanceof String s ? '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"' : String.valueOf(o);
    }

    /** A TOML value without its trailing comment: quoted strings unquoted, numbers without '_'. */
    private static String text(String s) {
        if (s.startsWith("\"")) {
            StringBuilder b = new StringBuilder();
            for (int i = 1; i < s.length() && s.charAt(i) != '"'; i++) b.append(s.charAt(i) == '\\' ? s.charAt(++i) : s.charAt(i));
            return b.toString();
        }
        int hash = s.indexOf('#');
        return (hash < 0 ? s : s.substring(0, hash)).strip().replace("_", "");
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String section) {
            path.addAll(List.of(section.split("\\.")));
            return this;
        }

        public Builder pop() {
            path.removeLast();
            return this;
        }

        public Builder comment(String text) {
            comment = text;
            return this;
        }

        private <V extends ConfigValue<?>> V add(V v) {
            v.comment = comment;
            comment = null;
            values.add(v);
            return v;
        }

        private String key(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        /**
         * No range line is added to the written comment, where NeoForge's file notes each value's
         * range above it.
         */
        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(key(name), def, Integer::valueOf, x -> x >= min && x <= max));
        }

        public LongValue defineInRange(String name, long def, long min, long max) {
            return add(new LongValue(key(name), def, Long::valueOf, x -> x >= min && x <= max));
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(new DoubleValue(key(name), def, Double::valueOf, x -> x >= min && x <= max));
        }

        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(key(name), def, s -> switch (s) {
                case "true" -> true;
                case "false" -> false;
                default -> throw new IllegalArgumentException(s);
            }, x -> true));
        }

        public ConfigValue<String> define(String name, String def) {
            return add(new ConfigValue<>(key(name), def, s -> s, x -> true));
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    /**
     * Before any load, get gives the default here, where NeoForge's ConfigValue.get throws
     * IllegalStateException.
     */
    public static class ConfigValue<T> implements Supplier<T> {
        final String key;
        final T def;
        private final Function<String, T> parser;
        private final Predicate<T> valid;
        String comment;
        T value;

        ConfigValue(String key, T def, Function<String, T> parser, Predicate<T> valid) {
            this.key = key;
            this.def = def;
            this.parser = parser;
            this.valid = valid;
        }

        void read(String raw) {
            try {
                T v = parser.apply(text(raw));
                if (valid.test(v)) value = v;
            } catch (RuntimeException e) {
                // unreadable: the default stays
            }
        }

        /** The loaded value, or the default before a file is loaded or when it holds none. */
        @Override
        public T get() { return value != null ? value : def; }

    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String k, Integer d, Function<String, Integer> p, Predicate<Integer> v) { super(k, d, p, v); }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(String k, Long d, Function<String, Long> p, Predicate<Long> v) { super(k, d, p, v); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String k, Double d, Function<String, Double> p, Predicate<Double> v) { super(k, d, p, v); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String k, Boolean d, Function<String, Boolean> p, Predicate<Boolean> v) { super(k, d, p, v); }
    }
}
