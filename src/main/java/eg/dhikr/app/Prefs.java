package eg.dhikr.app;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's one settings file, and the reminder values read from it. */
public class Prefs {

    public static SharedPreferences get(Context c) {
        return c.getSharedPreferences("dhikr", Context.MODE_PRIVATE);
    }

    /** The flag Reminder.start sets and Reminder.stop clears. */
    public static boolean running(Context c) { return get(c).getBoolean("running", false); }

    /** Whether the user has the reminder switched on. */
    public static boolean on(Context c) { return running(c); }

    /** Minutes between two fires. */
    public static int interval(Context c) { return get(c).getInt("interval", 0); }

    /** When the next fire is due (0 when none is). */
    public static long next(Context c) { return get(c).getLong("next", 0); }

    /** Counts one fire; returns the count so far. */
    public static int fired(Context c) {
        int n = get(c).getInt("fired", 0) + 1;
        get(c).edit().putInt("fired", n).apply();
        return n;
    }
}
