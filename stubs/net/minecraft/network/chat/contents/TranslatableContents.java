/* Stand-in for Minecraft's TranslatableContents (net.minecraft.network.chat.contents): a translation
   key with arguments, resolved against every assets/<ns>/lang/en_us.json on the class path. */
package net.minecraft.network.chat.contents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public record TranslatableContents(String key, Object[] args) implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static Map<String, String> lang;

    public String getKey() { return key; }
    public Object[] getArgs() { return args; }

    @Override public String text() {
        String pattern = translate(key);
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int next = 0, last = 0;
        while (m.find()) {
            out.append(pattern, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) { out.append('%'); continue; }
            // A conversion other than %s or %%, or an index out of range below, is kept verbatim
            // while the rest is still filled in; Minecraft instead drops all substitution and
            // shows the raw translated text.
            if (!m.group(2).equals("s")) { out.append(m.group()); continue; }
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            out.append(i >= 0 && i < args.length ? argText(args[i]) : m.group());
        }
        return out.append(pattern.substring(last)).toString();
    }
    private static String argText(Object a) { return a instanceof Component c ? c.getString() : String.valueOf(a); }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args);
    }
    @Override public int hashCode() { return 31 * key.hashCode() + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }

    /** Host member: the English text of a key, or the key itself. */
    public static String translate(String key) { return lang().getOrDefault(key, key); }

    private static synchronized Map<String, String> lang() {
        if (lang != null) return lang;
        Map<String, String> m = new HashMap<>();
        try {
            Enumeration<URL> roots = TranslatableContents.class.getClassLoader().getResources("assets");
            Set<String> files = new TreeSet<>();
            while (roots.hasMoreElements()) {
                URL u = roots.nextElement();
                if (u.getProtocol().equals("file")) {
                    try (DirectoryStream<Path> dirs = Files.newDirectoryStream(Paths.get(u.toURI()))) {
                        for (Path ns : dirs) files.add("assets/" + ns.getFileName() + "/lang/en_us.json");
                    }
                } else if (u.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) u.openConnection()).getJarFile();
                    jar.stream().map(e -> e.getName()).filter(n -> n.matches("assets/[^/]+/lang/en_us\\.json")).forEach(files::add);
                }
            }
            for (String f : files) {
                Enumeration<URL> all = TranslatableContents.class.getClassLoader().getResources(f);
                while (all.hasMoreElements()) {
                    try (Reader r = new InputStreamReader(all.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : o.entrySet()) m.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the lang files", e);
        }
        return lang = m;
    }
}
