/*
 * When the app is on after a restart, it schedules the next fire with Reminder.arm and then
 * re-arms the watchdog.
 */
package eg.dhikr.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** After the phone restarts, put the alarms back. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Prefs.on(context)) return;
        Reminder.arm(context);
        Watchdog.ensure(context, true);
    }
}
