package eg.dhikr.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DhikrService PLAY and STOP: the clip or the own recording, or a silent banner. */
@RunWith(RobolectricTestRunner.class)
public class DhikrServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    ShadowMediaPlayer player;

    @Before public void setUp() {
        Reminder.start(app, 5);
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = shadow);
    }

    static void playable(Uri uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    ServiceController<DhikrService> play(String id) {
        return Robolectric.buildService(DhikrService.class, new Intent(DhikrService.ACT_PLAY)
                .putExtra("id", id).putExtra("text", Adhkar.text(id))).create().startCommand(0, 1);
    }

    NotificationManager notes() {
        return (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    @Test public void reciterPlaysItsSalawatClipAndStopFreesAll() {
        Voice.setKey(app, "husary");
        Uri clip = Uri.parse("android.resource://eg.dhikr.app/" + R.raw.salawat_husary);
        playable(clip);
        ServiceController<DhikrService> svc = play("salawat");

        assertEquals(DataSource.toDataSource(app, clip), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE))
                .getLastAudioFocusRequest());
        assertNotNull(shadowOf(svc.get()).getLastForegroundNotification());
        assertNull(shadowOf(notes()).getNotification(Notifier.BANNER));

        svc.withIntent(new Intent(DhikrService.ACT_STOP)).startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE))
                .getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    }

    @Test public void customPlaysTheOwnRecordingForEveryPhrase() throws Exception {
        try (FileOutputStream out = new FileOutputStream(Voice.custom(app))) {
            out.write(new byte[9000]);
        }
        Voice.setKey(app, "custom");
        Uri own = Uri.fromFile(Voice.custom(app));
        playable(own);
        play("hamd");
        assertEquals(DataSource.toDataSource(app, own), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test public void nothingToPlayGivesASilentBanner() {
        Voice.setKey(app, "alafasy");
        play("hamd"); // reciters have clips of salawat only
        assertNull(player);
        assertEquals(Notifier.CH_QUIET,
                shadowOf(notes()).getNotification(Notifier.BANNER).getChannelId());
    }
}
