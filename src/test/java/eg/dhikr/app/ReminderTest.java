package eg.dhikr.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fires, stop from the note, boot, watchdog and speech, as the system delivers them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager am = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
    final JobScheduler js = (JobScheduler) app.getSystemService(Application.JOB_SCHEDULER_SERVICE);

    void send(String action) {
        app.sendBroadcast(new Intent(action).setClass(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    int fired() { return Prefs.get(app).getInt("fired", 0); }

    Notification banner() {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(
                Application.NOTIFICATION_SERVICE)).getAllNotifications())
            if (!Notifier.CH_KEEP.equals(n.getChannelId())) return n;
        return null;
    }

    /** The phrase id of the last PLAY handed to DhikrService, or null. */
    String played() {
        String id = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (DhikrService.ACT_PLAY.equals(i.getAction())) id = i.getStringExtra("id");
        return id;
    }

    void nearNow(long expected, long actual) {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 5_000);
    }

    @Test public void fireRotatesCountsRearmsAndPostsTheBanner() throws Exception {
        Reminder.start(app, 5);
        Prefs.get(app).edit().putLong("next", Clock.now()).apply();
        shadowOf(am).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, fired());
        assertEquals("subhan", Adhkar.current(app));
        assertEquals("subhan", played());
        nearNow(Clock.now() + 5 * 60_000L, Prefs.next(app));
        assertEquals(Prefs.next(app), shadowOf(am).getNextScheduledAlarm().triggerAtTime);
        assertEquals(Adhkar.text("subhan"),
                banner().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        send("eg.dhikr.app.BACKUP"); // the next fire is 5 minutes away
        assertEquals(1, fired());
        Prefs.get(app).edit().putLong("next", Clock.now() + 10_000L).apply();
        send("eg.dhikr.app.BACKUP");
        assertEquals(2, fired());
        assertEquals("hamd", Adhkar.current(app));

        Reminder.stop(app);
        send("eg.dhikr.app.FIRE");
        assertEquals(2, fired());
        assertEquals(0, Prefs.next(app));
    }

    @Test public void bannerIsSilentWithoutAVoice() {
        Reminder.start(app, 5);
        Voice.setKey(app, "none");
        send("eg.dhikr.app.FIRE");
        assertEquals(Notifier.CH_QUIET, banner().getChannelId());
        assertNull(played());
    }

    @Test public void stopActionOfTheOngoingNoteStopsTheReminder() throws Exception {
        Reminder.start(app, 5);
        Notification note = shadowOf((NotificationManager) app.getSystemService(
                Application.NOTIFICATION_SERVICE)).getNotification(DhikrService.NID);
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        note.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Prefs.running(app));
        assertEquals(0, Prefs.next(app));
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertTrue(js.getAllPendingJobs().isEmpty());
    }

    @Test public void ttsVoiceSpeaksThePhrase() {
        Tts.get(app).shutdown(); // a fresh engine for this application
        Reminder.start(app, 5);
        Voice.setKey(app, "tts");
        Adhkar.setPicked(app, "subhan", false);
        send("eg.dhikr.app.FIRE");

        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(Tts.ready());
        assertEquals(Adhkar.text("hamd"), tts.getLastSpokenText());
    }

    @Test public void bootRearmsWhenOn() {
        Prefs.get(app).edit().putBoolean("running", true).putInt("interval", 5).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        nearNow(Clock.now() + 5 * 60_000L, Prefs.next(app));
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        assertEquals(Watchdog.JOB, js.getAllPendingJobs().get(0).getId());
    }

    @Test public void watchdogRearmsALostOrOverdueAlarm() {
        Reminder.start(app, 5);
        Watchdog job = Robolectric.setupService(Watchdog.class);

        long due = Prefs.next(app);
        job.onStartJob(null); // scheduled and not overdue: left alone
        assertEquals(due, Prefs.next(app));

        Prefs.get(app).edit().putLong("next", Clock.now() - 120_000L).apply();
        job.onStartJob(null);
        nearNow(Clock.now() + 5 * 60_000L, Prefs.next(app));

        Prefs.get(app).edit().putLong("next", 0).apply();
        job.onStartJob(null);
        nearNow(Clock.now() + 5 * 60_000L, Prefs.next(app));
    }
}
