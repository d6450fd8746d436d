package eg.dhikr.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import java.util.Date;

/** The ongoing note that keeps DhikrService up, and the dhikr banner. */
public class Notifier {
    static final int BANNER = 7104;

    static final String CH_KEEP = "keep";
    static final String CH_DHIKR = "dhikr";
    static final String CH_QUIET = "dhikr_quiet";

    /** The quiet, ongoing note: next fire, fires so far, and a stop action. */
    static Notification keepNote(Context c) {
        String next = DateFormat.getTimeFormat(c).format(new Date(Prefs.next(c)));
        int fired = Prefs.get(c).getInt("fired", 0);
        return builder(c, CH_KEEP)
                .setContentTitle(c.getString(R.string.app_name))
                .setContentText(c.getString(R.string.note_next, next, fired))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(Reminder.open(c))
                .addAction(android.R.drawable.ic_media_pause, c.getString(R.string.stop),
                        Reminder.pi(c, 3, "eg.dhikr.app.STOP"))
                .build();
    }

    /** Shows the note again with the new next time. */
    static void keepUpdate(Context c) {
        try { manager(c).notify(DhikrService.NID, keepNote(c)); } catch (Throwable ignore) {}
    }

    /** The dhikr banner; a silent one makes no sound or vibration of its own. */
    static void post(Context c, String text, boolean audible) {
        try {
            Notification.Builder b = builder(c, audible ? CH_DHIKR : CH_QUIET)
                    .setContentTitle(c.getString(R.string.app_name))
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setContentIntent(Reminder.open(c));
            if (Build.VERSION.SDK_INT < 26 && audible) b.setDefaults(Notification.DEFAULT_ALL);
            manager(c).notify(BANNER, b.build());
        } catch (Throwable ignore) {}
    }

    static NotificationManager manager(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification.Builder builder(Context c, String channel) {
        if (Build.VERSION.SDK_INT < 26) {
            return new Notification.Builder(c).setSmallIcon(android.R.drawable.ic_popup_reminder);
        }
        NotificationManager nm = manager(c);
        nm.createNotificationChannel(new NotificationChannel(CH_KEEP,
                c.getString(R.string.ch_keep), NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(CH_DHIKR,
                c.getString(R.string.ch_dhikr), NotificationManager.IMPORTANCE_HIGH));
        NotificationChannel quiet = new NotificationChannel(CH_QUIET,
                c.getString(R.string.ch_quiet), NotificationManager.IMPORTANCE_HIGH);
        quiet.setSound(null, null);
        quiet.enableVibration(false);
        nm.createNotificationChannel(quiet);
        return new Notification.Builder(c, channel).setSmallIcon(android.R.drawable.ic_popup_reminder);
    }
}
