/*
 * Keeps the phrase ids and their texts in parallel arrays, a stored comma-joined list of picked
 * ids, and a stored rotation cursor over that list. picked reads the raw list, selected splits it
 * and drops empty entries, and current and advance index the result with the "cursor" value.
 * setPicked rebuilds the list in ID order but leaves the cursor alone, so after the pool changes
 * the cursor may point past its end: current falls back to index 0, while advance wraps with a
 * modulo.
 */
package eg.dhikr.app;

import android.content.Context;

/**
 * The dhikr phrases and the rotation over them. The rotation covers ONLY the phrases
 * picked for the dhikr pool (subhan / hamd / takbir / salawat by default).
 */
public class Adhkar {
    /**
     * ID and TEXT must stay the same length and order, because text() returns TEXT[i] for the
     * index i where ID[i] matched.
     */
    public static final String[] ID = {
        "subhan", "hamd", "takbir", "salawat",
        "tahlil", "istighfar", "hawqala", "tasbih_long",
    };

    public static final String[] TEXT = {
        "سُبْحَانَ اللَّهِ",
        "الْحَمْدُ لِلَّهِ",
        "اللَّهُ أَكْبَرُ",
        "اللَّهُمَّ صَلِّ عَلَى سَيِّدِنَا مُحَمَّدٍ",
        "لَا إِلَهَ إِلَّا اللَّهُ وَحْدَهُ لَا شَرِيكَ لَهُ، لَهُ الْمُلْكُ وَلَهُ الْحَمْدُ، وَهُوَ عَلَى كُلِّ شَيْءٍ قَدِيرٌ",
        "أَسْتَغْفِرُ اللَّهَ الْعَظِيمَ وَأَتُوبُ إِلَيْهِ",
        "لَا حَوْلَ وَلَا قُوَّةَ إِلَّا بِاللَّهِ",
        "سُبْحَانَ اللَّهِ وَبِحَمْدِهِ، سُبْحَانَ اللَّهِ الْعَظِيمِ",
    };

    public static boolean isSalawat(String id) { return "salawat".equals(id); }

    /** The dhikr text for an id (the first phrase for an unknown id). */
    public static String text(String id) {
        // equals is called on the array element, so a null id matches nothing and falls through to
        // TEXT[0].
        for (int i = 0; i < ID.length; i++) if (ID[i].equals(id)) return TEXT[i];
        return TEXT[0];
    }

    // ---- which phrases are picked ---------------------------------------------------

    static final String DEFAULT_PICKED = "subhan,hamd,takbir,salawat";

    /** The comma-joined ids of the picked phrases ({@link #DEFAULT_PICKED} by default). */
    public static String picked(Context c) {
        String v = Prefs.get(c).getString("picked", DEFAULT_PICKED);
        // Callers never get null here, so they can call length() and split() directly.
        return v != null ? v : DEFAULT_PICKED;
    }

    public static boolean isPicked(Context c, String id) {
        String p = picked(c);
        // split(",") on an empty string would give one empty element, so an empty list is answered
        // early.
        if (p.length() == 0) return false;
        for (String s : p.split(",")) if (s.equals(id)) return true;
        return false;
    }

    public static int pickedCount(Context c) { return selected(c).length; }

    /** Stores the picked ids in the fixed list order (so toggling one doesn't reorder the rest). */
    public static void setPicked(Context c, String id, boolean on) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ID.length; i++) {
            // The toggled id takes the new state and every other id keeps its stored state. All
            // these reads see the old list, because the write happens only after the loop. For
            // example, "hamd,salawat" with subhan switched on becomes "subhan,hamd,salawat".
            boolean keep = ID[i].equals(id) ? on : isPicked(c, ID[i]);
            if (!keep) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(ID[i]);
        }
        Prefs.get(c).edit().putString("picked", sb.toString()).apply();
    }

    /** The phrase currently due, without advancing the rotation. */
    public static String current(Context c) {
        String[] sel = selected(c);
        // An empty pool answers the first phrase and does not touch the cursor.
        if (sel.length == 0) return ID[0];
        int i = Prefs.get(c).getInt("cursor", 0);
        // A cursor left out of range, for example 3 after the pool shrank to 2 phrases, reads as
        // index 0.
        return sel[(i < 0 || i >= sel.length) ? 0 : i];
    }

    /**
     * Moves the rotation on to the next picked phrase, persists the new position and
     * returns its id (never null).
     */
    public static String advance(Context c) {
        String[] sel = selected(c);
        if (sel.length == 0) return ID[0];
        // The default of -1 puts the first call on index 0. With 4 picked and a stored cursor of
        // 3, (3 + 1) % 4 gives 0.
        int i = (Prefs.get(c).getInt("cursor", -1) + 1) % sel.length;
        Prefs.get(c).edit().putInt("cursor", i).apply();
        return sel[i];
    }

    /** The picked phrase ids, in the order they are stored. */
    static String[] selected(Context c) {
        String p = picked(c);
        if (p == null || p.length() == 0) return new String[0];
        String[] raw = p.split(",");
        int n = 0;
        // One pass counts the non-empty entries so the array can be sized, and a second pass fills
        // it. Leading, trailing or doubled commas therefore yield no empty ids.
        for (String s : raw) if (s.length() > 0) n++;
        String[] out = new String[n];
        int k = 0;
        for (String s : raw) if (s.length() > 0) out[k++] = s;
        return out;
    }
}
