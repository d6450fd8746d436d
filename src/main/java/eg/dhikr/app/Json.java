/*
 * Parses a flat JSON object into an insertion-ordered map of strings. flat finds each quoted key,
 * skips to its colon, and then reads either a quoted value through str or a bare token up to a
 * comma, brace or line break. num and str then read values from the map with defaults.
 */
package eg.dhikr.app;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Deliberately dependency-free: a small hand-written parser for flat JSON objects.
 */
public class Json {

    /**
     * Parses a flat JSON object, honouring string ESCAPING: a comma or brace INSIDE a
     * quoted value belongs to the value.
     */
    public static Map<String, String> flat(String json) {
        // A repeated key keeps its first position in the order but takes the last value seen.
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (json == null) return out;
        int i = 0, n = json.length();
        while (i < n) {
            // Searching for the next quote skips the opening brace, the commas and the whitespace
            // between pairs.
            i = json.indexOf('"', i);
            if (i < 0) break;
            StringBuilder key = new StringBuilder();
            i = str(json, i, key);
            i = json.indexOf(':', i);
            // A key with no colon after it ends the parse, and the pairs already read are kept.
            if (i < 0) break;
            i++;
            while (i < n && (json.charAt(i) == ' ' || json.charAt(i) == '\n'
                          || json.charAt(i) == '\r' || json.charAt(i) == '\t')) i++;
            if (i < n && json.charAt(i) == '"') {
                StringBuilder val = new StringBuilder();
                i = str(json, i, val);
                out.put(key.toString(), val.toString());
            } else {
                int j = i;
                while (j < n && ",}\n\r".indexOf(json.charAt(j)) < 0) j++;
                out.put(key.toString(), json.substring(i, j).trim());
                // i is left on the terminator, and the next quote search moves past it.
                i = j;
            }
        }
        return out;
    }

    /** Reads one quoted string starting at the opening quote; returns the index after it. */
    private static int str(String s, int i, StringBuilder out) {
        // Skips the opening quote the caller found.
        i++;
        int n = s.length();
        while (i < n) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < n) {
                char e = s.charAt(i + 1);
                if      (e == 'n') out.append('\n');
                else if (e == 't') out.append('\t');
                else if (e == 'r') out.append('\r');
                else if (e == 'u' && i + 5 < n) {
                    int start = i + 2;
                    i += 6;
                    // a malformed \\u escape is dropped
                    try {
                        // i has already moved six places, so an escape that does not parse is
                        // consumed and nothing is appended.
                        out.append((char) Integer.parseInt(s.substring(start, i), 16));
                    } catch (Throwable ignored) {}
                    // continue is used because i has already moved past the escape.
                    continue;
                } else out.append(e); // \" \\ \/ and anything unknown, kept literally
                i += 2;
            } else if (ch == '"') {
                return i + 1;
            } else {
                out.append(ch);
                i++;
            }
        }
        // An unterminated string returns n, so flat's next search finds no colon and stops.
        return i;
    }

    public static int num(Map<String, String> m, String k, int dflt) {
        // A missing key gives null, and parseInt throws on it. That case, like a value such as
        // "3.5", yields dflt.
        try { return Integer.parseInt(m.get(k)); } catch (Throwable t) { return dflt; }
    }

    public static String str(Map<String, String> m, String k) {
        String v = m.get(k);
        // A missing key reads as "".
        return v == null ? "" : v;
    }
}
