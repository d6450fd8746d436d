package eg.dhikr.app;

import android.content.Context;

import java.io.File;

/** Voice source keys + helpers — robust against any corrupt value in prefs. */
public class Voice {
    static final String[] KEYS = {
            "alafasy", "minshawy", "abdulbasit", "husary", "tts", "custom", "none"
    };
    static final String[] NAMES = {
            "مشاري العفاسي",
            "محمد صديق المنشاوي",
            "عبدالباسط عبدالصمد",
            "محمود خليل الحصري",
            "صوت النظام لكل الأذكار",
            "التسجيل اللي جبته",
            "تنبيه بس من غير كلام"
    };

    public static String key(Context c) {
        String k = Prefs.get(c).getString("voice", "alafasy");
        for (String x : KEYS) if (x.equals(k)) return k;
        return "alafasy";
    }

    public static void setKey(Context c, String k) {
        for (String x : KEYS) {
            if (x.equals(k)) {
                Prefs.get(c).edit().putString("voice", k).apply();
                return;
            }
        }
    }

    public static String name(String k) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(k)) return NAMES[i];
        return NAMES[0];
    }

    static int res(String k) {
        if ("minshawy".equals(k)) return R.raw.salawat_minshawy;
        if ("abdulbasit".equals(k)) return R.raw.salawat_abdulbasit;
        if ("husary".equals(k)) return R.raw.salawat_husary;
        return R.raw.salawat; // alafasy is the default recording
    }

    public static File custom(Context c) { return new File(c.getFilesDir(), "voice.mp3"); }

    public static boolean hasCustom(Context c) {
        File f = custom(c);
        return f.exists() && f.length() > 8_000;
    }

    /**
     * What to actually play for this zikr: "clip" | "tts" | "none".
     * Clips exist only for salawat, so other adhkar get spoken TTS.
     */
    public static String kind(Context c, String zikr) {
        String k = key(c);
        if ("none".equals(k)) return "none";
        if ("custom".equals(k)) return hasCustom(c) ? "clip" : "tts";
        if ("tts".equals(k)) return "tts";
        // a recorded source: only salawat have recordings
        return Adhkar.isSalawat(zikr) ? "clip" : "tts";
    }

    public static boolean speaks(Context c, String zikr) {
        return !"none".equals(kind(c, zikr));
    }
}
