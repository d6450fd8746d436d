/*
 * Schedules the next reminder as a one-shot exact alarm that broadcasts to AlarmReceiver, plus a
 * backup alarm one minute later, and records the planned time under "next" in prefs. start and
 * stop write the interval and running flag first, then call arm, which reads those prefs back and
 * either schedules both alarms or cancels them. The JobScheduler watchdog is started or cancelled
 * alongside. selfHeal re-arms when no time is recorded or the recorded time is more than a minute
 * past.
 */
package eg.dhikr.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** One-shot exact reminders with a backup alarm, plus watchdog and self-heal. */
public class Reminder {

    /**
     * FLAG_UPDATE_CURRENT with a fixed request code yields an equal PendingIntent on each call, so
     * setting it again replaces the earlier alarm instead of adding a second one.
     */
    static PendingIntent pi(Context c, int code, String action) {
        Intent it = new Intent(c, AlarmReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(c, code, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent fire(Context c)   { return pi(c, 1, "eg.dhikr.app.FIRE"); }
    /**
     * Distinct request codes (1 and 2) keep the main and backup alarms separate, so each can be
     * set or cancelled on its own.
     */
    static PendingIntent backup(Context c) { return pi(c, 2, "eg.dhikr.app.BACKUP"); }

    static PendingIntent open(Context c) {
        Intent it = new Intent(c, MainActivity.class);
        return PendingIntent.getActivity(c, 7, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static boolean exactAllowed(Context c) {
        if (Build.VERSION.SDK_INT < 31) return true;
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            return am != null && am.canScheduleExactAlarms();
        } catch (Throwable t) { return false; }
    }

    /**
     * Falls back through the API variants: an alarm clock (with open(c) as its shown intent), then
     * an exact idle-allowed alarm, then an inexact one. Each failure, such as a SecurityException
     * when exact alarms are denied, is swallowed and the next is tried.
     */
    static void set(AlarmManager am, long t, PendingIntent p, Context c) {
        try {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, open(c)), p);
            return;
        } catch (Throwable ignore) {}
        try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, p); return; }
        catch (Throwable ignore) {}
        try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, p); }
        catch (Throwable ignore) {}
    }

    public static void arm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        int min = Prefs.interval(c);
        if (!Prefs.running(c) || min <= 0) {
            try { am.cancel(fire(c)); } catch (Throwable ignore) {}
            try { am.cancel(backup(c)); } catch (Throwable ignore) {}
            Prefs.get(c).edit().putLong("next", 0).apply();
            return;
        }
        // The long literal keeps the multiply in long arithmetic. For min = 30 the main alarm
        // fires 1,800,000 ms from now and the backup at 1,860,000 ms.
        long next = Clock.now() + min * 60_000L;
        set(am, next, fire(c), c);
        set(am, next + 60_000L, backup(c), c);
        Prefs.get(c).edit().putLong("next", next).apply();
        Notifier.keepUpdate(c);
    }

    public static void start(Context c, int minutes) {
        Prefs.get(c).edit()
                .putInt("interval", minutes)
                .putBoolean("running", true)
                .apply();
        arm(c);
        Watchdog.ensure(c, true);
        DhikrService.keep(c);
    }

    public static void stop(Context c) {
        Prefs.get(c).edit()
                .putBoolean("running", false)
                .putLong("next", 0)
                .apply();
        arm(c);
        Watchdog.ensure(c, false);
        DhikrService.stopAll(c);
    }

    /** Re-arms the reminder when none is scheduled or the scheduled one is overdue. */
    public static void selfHeal(Context c) {
        if (!Prefs.on(c)) return;
        long next = Prefs.next(c);
        // The one-minute grace matches the backup offset. Next 30 s in the past is left alone,
        // while next 90 s in the past is re-armed.
        if (next == 0 || next < Clock.now() - 60_000L) arm(c);
    }
}
