package eg.dhikr.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The one screen, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity screen = ctl.get();
    final AlarmManager am = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);

    String state() { return ((TextView) screen.findViewById(R.id.state)).getText().toString(); }

    void click(int id) { screen.findViewById(id).performClick(); }

    @Test public void opensWithStatePhrasesAndVoices() {
        assertEquals(app.getString(R.string.state_off, 0), state());
        LinearLayout phrases = screen.findViewById(R.id.phrases);
        assertEquals(Adhkar.ID.length, phrases.getChildCount());
        assertEquals(Adhkar.TEXT[4], ((CheckBox) phrases.getChildAt(4)).getText().toString());
        assertTrue(((CheckBox) phrases.getChildAt(3)).isChecked());
        assertFalse(((CheckBox) phrases.getChildAt(4)).isChecked());
        RadioGroup voices = screen.findViewById(R.id.voices);
        assertEquals(Voice.KEYS.length, voices.getChildCount());
        RadioButton checked = screen.findViewById(voices.getCheckedRadioButtonId());
        assertEquals(Voice.name("alafasy"), checked.getText().toString());
    }

    @Test public void startArmsAndStopCancels() {
        ((EditText) screen.findViewById(R.id.minutes)).setText("5");
        click(R.id.start);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(2, alarms.size());
        long next = Prefs.next(app);
        assertTrue(Math.abs(next - Clock.now() - 5 * 60_000L) < 5_000);
        assertEquals(next + 60_000L, Math.max(alarms.get(0).triggerAtTime, alarms.get(1).triggerAtTime));
        JobScheduler js = (JobScheduler) app.getSystemService(Application.JOB_SCHEDULER_SERVICE);
        assertEquals(Watchdog.JOB, js.getAllPendingJobs().get(0).getId());
        Intent keep = shadowOf(app).getNextStartedService();
        assertEquals(DhikrService.ACT_KEEP, keep.getAction());
        DhikrService svc = Robolectric.buildService(DhikrService.class, keep).create().startCommand(0, 1).get();
        assertEquals(DhikrService.NID, shadowOf(svc).getLastForegroundNotificationId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.state_on,
                DateFormat.getTimeFormat(app).format(new Date(next)), 0), state());

        click(R.id.stop);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertEquals(0, Prefs.next(app));
        assertTrue(js.getAllPendingJobs().isEmpty());
        assertEquals(DhikrService.ACT_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test public void emptyIntervalIsRefused() {
        click(R.id.start);
        assertEquals(app.getString(R.string.bad_minutes), ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.running(app));
    }

    @Test public void untickedPhraseLeavesTheRotation() {
        ((LinearLayout) screen.findViewById(R.id.phrases)).getChildAt(1).performClick(); // hamd
        assertEquals("subhan", Adhkar.advance(app));
        assertEquals("takbir", Adhkar.advance(app));
        assertEquals("salawat", Adhkar.advance(app));
        assertEquals("subhan", Adhkar.advance(app));
    }

    @Test public void choosingAVoiceStoresIt() {
        ((RadioGroup) screen.findViewById(R.id.voices)).findViewWithTag("tts").performClick();
        assertEquals("tts", Voice.key(app));
    }

    @Test public void pickedRecordingBecomesTheCustomVoice() throws Exception {
        click(R.id.record);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        byte[] audio = new byte[9000];
        audio[0] = 42;
        Uri uri = Uri.parse("content://media/audio/1");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(audio));
        shadowOf(screen).receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(uri));

        assertArrayEquals(audio, Files.readAllBytes(Voice.custom(app).toPath()));
        assertEquals("custom", Voice.key(app));
        assertEquals("clip", Voice.kind(app, "hamd"));
    }

    @Test public void exactAlarmSettingIsOfferedWhileNotAllowed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ctl.pause().resume();
        click(R.id.exact);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.getAction());
        assertEquals("package:eg.dhikr.app", i.getDataString());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ctl.pause().resume();
        assertEquals(View.GONE, screen.findViewById(R.id.exact).getVisibility());
    }
}
