/*
 * Handles alarm broadcasts. The STOP action ends the reminder. Any other action, while Prefs.on is
 * true, re-arms the watchdog and fires a dhikr through Fire.now, which both advances the rotation
 * and counts the fire.
 */
package eg.dhikr.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wakes on the reminder alarms. A stop request stops the reminder; otherwise, while
 * the app is on, it re-arms the watchdog and fires a dhikr.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A null intent or a null action fails both equals checks below and takes the regular
        // path.
        String action = intent == null ? "" : intent.getAction();
        if ("eg.dhikr.app.STOP".equals(action)) {
            Reminder.stop(context);
            return;
        }
        if (!Prefs.on(context)) return; // the user turned it off — stay dead
        // re-arm first: whatever happens below, the next probe is already scheduled
        Watchdog.ensure(context, true);
        // a backup alarm is skipped while the next fire is still more than 30 s away
        if ("eg.dhikr.app.BACKUP".equals(action)
                && Prefs.next(context) > Clock.now() + 30_000L) return;
        // A backup alarm gets here only when Prefs.next is within 30 s of Clock.now. A fire due 20
        // s from now is fired; one due 60 s away returned above.
        Fire.now(context, true);
    }
}
