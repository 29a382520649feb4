// Part of the stand-in for the shop's server: reads the plain data files (stubs/server/data,
// on the class path root).
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Record files: a line "[kind]" starts a record, then "key=value" lines; "#" lines and blank
 * lines are ignored. Table files (regions.txt): one row a line, columns split by "|".
 */
public final class DataFiles {

    private DataFiles() {
    }

    /** One record of a record file. */
    public static final class Rec {
        public final String kind;
        public final Map<String, String> values = new LinkedHashMap<>();

        Rec(String kind) {
            this.kind = kind;
        }

        /** The value, or "". */
        public String s(String key) {
            String v = values.get(key);
            return v == null ? "" : v;
        }

        public String s(String key, String def) {
            String v = values.get(key);
            return v == null || v.isEmpty() ? def : v;
        }

        public int i(String key, int def) {
            try {
                return Integer.parseInt(s(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public double d(String key, double def) {
            try {
                return Double.parseDouble(s(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** A comma-separated list (empty list for an empty value). */
        public List<String> list(String key) {
            String v = s(key).trim();
            if (v.isEmpty()) {
                return new ArrayList<>();
            }
            List<String> out = new ArrayList<>();
            for (String part : v.split(",")) {
                out.add(part.trim());
            }
            return out;
        }
    }

    public static List<Rec> records(String file) {
        List<Rec> out = new ArrayList<>();
        Rec cur = null;
        for (String line : lines(file)) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            if (t.startsWith("[") && t.endsWith("]")) {
                cur = new Rec(t.substring(1, t.length() - 1).trim());
                out.add(cur);
                continue;
            }
            int eq = t.indexOf('=');
            if (cur == null || eq < 0) {
                throw new IllegalStateException(file + ": bad line: " + line);
            }
            cur.values.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
        }
        return out;
    }

    /** Records of one kind. */
    public static List<Rec> records(String file, String kind) {
        List<Rec> out = new ArrayList<>();
        for (Rec r : records(file)) {
            if (r.kind.equals(kind)) {
                out.add(r);
            }
        }
        return out;
    }

    /** The first record of a kind (an empty one when there is none). */
    public static Rec first(String file, String kind) {
        List<Rec> all = records(file, kind);
        return all.isEmpty() ? new Rec(kind) : all.get(0);
    }

    public static List<List<String>> table(String file) {
        List<List<String>> out = new ArrayList<>();
        for (String line : lines(file)) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            out.add(Arrays.asList(t.split("\\|", -1)));
        }
        return out;
    }

    static List<String> lines(String file) {
        InputStream in = DataFiles.class.getResourceAsStream("/" + file);
        if (in == null) {
            throw new IllegalStateException("data file not on the class path: " + file);
        }
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                out.add(line);
            }
        } catch (IOException e) {
            throw new IllegalStateException(file, e);
        }
        return Collections.unmodifiableList(out);
    }
}
