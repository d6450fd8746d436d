/*
 * A foreground service with three actions. KEEP only holds the foreground notification, PLAY plays
 * the voice for one phrase, and STOP tears everything down. The player, the audio focus request
 * and the wake lock live in fields and are freed by release(). Every path goes through release():
 * completion, error, the 45 s cutoff, a new phrase, stop and destroy. done() ends one playback and
 * stops the service once Prefs.running is false.
 */
package eg.dhikr.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Plays the dhikr voice from a foreground service. When playback cannot start, the
 * dhikr is posted as a silent banner instead.
 */
public class DhikrService extends Service {
    static final String ACT_PLAY = "eg.dhikr.app.PLAY";
    static final String ACT_KEEP = "eg.dhikr.app.KEEP";
    static final String ACT_STOP = "eg.dhikr.app.STOP";

    static final int NID = 7103;

    /** The longest one phrase may play before it is cut off. */
    static final long MAX_MS = 45_000;

    /**
     * The handler runs on the main looper, so the cutoff runnable runs on the main thread. Each
     * teardown clears it with removeCallbacksAndMessages(null).
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wl;
    private MediaPlayer mp;
    private AudioFocusRequest focus;

    /** Starts the service in the foreground without playing anything. */
    static void keep(Context ctx) {
        try {
            Intent i = new Intent(ctx, DhikrService.class).setAction(ACT_KEEP);
            // From API 26 the start must go through startForegroundService, which requires
            // startForeground to follow; onStartCommand meets this through goForeground. Any
            // failure to start is swallowed.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Throwable ignored) {}
    }

    static void stopAll(Context ctx) {
        // A plain startService is enough for STOP, because that branch never enters the
        // foreground.
        try { ctx.startService(new Intent(ctx, DhikrService.class).setAction(ACT_STOP)); }
        catch (Throwable ignored) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as in a restart after START_STICKY, is treated as KEEP, so the service
        // only goes back into the foreground.
        String act = intent == null ? ACT_KEEP : intent.getAction();

        if (ACT_STOP.equals(act)) {
            // Pending cutoffs are removed first, so none can call done() after the teardown.
            h.removeCallbacksAndMessages(null);
            release();
            try { stopForeground(true); } catch (Throwable ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }

        // without the foreground notification the service cannot stay up
        if (!goForeground()) {
            // If startForeground throws, the service stops, a PLAY request does nothing, and no
            // banner is posted.
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACT_PLAY.equals(act)) {
            String text = intent.getStringExtra("text");
            // A missing text extra becomes "", so the fallback banner never gets null.
            if (text == null) text = "";
            // playback failed: show the dhikr as a silent banner instead
            if (!play(intent.getStringExtra("id"))) Notifier.post(this, text, false);
        }

        return START_STICKY;
    }

    private boolean goForeground() {
        try {
            // From API 29 the foreground type is declared as media playback.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NID, Notifier.keepNote(this),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NID, Notifier.keepNote(this));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private boolean play(String wantId) {
        // When Prefs.running is false, nothing plays and onStartCommand posts the silent banner.
        if (!Prefs.running(this)) return false;
        // Without an id extra, the current phrase is used and the rotation does not advance.
        String id = wantId != null ? wantId : Adhkar.current(this);

        String voice = Voice.key(this);
        Uri uri = null;
        try {
            // A custom recording, when chosen and present, is used for every phrase. A bundled
            // clip is used only for salawat and only when the voice is not "none". Any other case
            // leaves uri null; for example, voice "none" with id "hamd" returns false.
            if ("custom".equals(voice) && Voice.hasCustom(this)) {
                uri = Uri.fromFile(Voice.custom(this));
            } else if (!"none".equals(voice) && Adhkar.isSalawat(id)) {
                uri = Uri.parse("android.resource://" + getPackageName() + "/" + Voice.res(voice));
            }
        } catch (Throwable ignored) {
            return false;
        }
        if (uri == null) return false; // nothing recorded to play for this phrase

        // The old player, focus and wake lock are freed before the fields are reassigned, so none
        // of them is still held when it is overwritten.
        release(); // a fresh phrase interrupts a finishing one

        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            boolean granted;
            if (Build.VERSION.SDK_INT >= 26) {
                // Transient focus that may duck lets other audio lower its volume instead of
                // stopping.
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs).build();
                granted = am.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            } else {
                granted = am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
            // When focus is refused, nothing has been acquired yet, so returning false needs no
            // cleanup and the caller posts the banner.
            if (!granted) return false;

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dhikr:voice");
            // The 50 s wake-lock timeout outlasts the 45 s MAX_MS cutoff, so the device stays
            // awake for a whole phrase, and the lock lapses on its own if release never runs.
            wl.acquire(50_000);

            mp = new MediaPlayer();
            mp.setAudioAttributes(attrs);
            mp.setDataSource(this, uri);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer p) { done(); }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener; both paths lead to done().
                @Override public boolean onError(MediaPlayer p, int what, int extra) { done(); return true; }
            });
            // prepare() is synchronous and blocks the main thread until the source is ready.
            mp.prepare();
            mp.start();
            // After MAX_MS, done() cuts off a phrase that is still playing. If playback ends
            // first, done() removes this pending runnable.
            h.postDelayed(new Runnable() {
                @Override public void run() { done(); }
            }, MAX_MS);
            return true;
        } catch (Throwable t) {
            // Any failure after the focus request frees whatever was already acquired, and
            // returning false makes the caller post the silent banner.
            release();
            return false;
        }
    }

    private void done() {
        // Completion, error and the cutoff can all reach done(). Clearing the handler first keeps
        // the cutoff from calling it a second time.
        h.removeCallbacksAndMessages(null);
        release();
        // once the app is no longer running, the service has nothing left to do
        if (!Prefs.running(this)) {
            // While the app is running, the service stays in the foreground, ready for the next
            // PLAY.
            try { stopForeground(true); } catch (Throwable ignored) {}
            stopSelf();
        }
    }

    private void release() {
        // Each resource has its own try, so a failure freeing one does not skip the others, and
        // every field is set to null either way.
        try { if (mp != null) { if (mp.isPlaying()) mp.stop(); mp.release(); } }
        catch (Throwable ignored) {}
        mp = null;
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                if (focus != null) am.abandonAudioFocusRequest(focus);
            } else am.abandonAudioFocus(null);
        } catch (Throwable ignored) {}
        focus = null;
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Throwable ignored) {}
        wl = null;
    }

    @Override public void onDestroy() {
        // Runs the same teardown as STOP, so a destroyed service holds no player, focus or wake
        // lock.
        h.removeCallbacksAndMessages(null);
        release();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
