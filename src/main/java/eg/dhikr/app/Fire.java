/*
 * Runs one fire while Prefs.on is true. It advances the rotation, optionally records the fire with
 * Prefs.fired, and schedules the next one with Reminder.arm. Unless Voice.kind is "none", it asks
 * DhikrService to play the phrase, a "tts" phrase is also spoken through Tts, and in every case it
 * posts the banner. The banner is audible
 * only when the service start did not throw and the kind is "clip", or the kind is "tts" and
 * Tts.ready is true.
 */
package eg.dhikr.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * One place that decides what a fire does: it advances the rotation, records the
 * fire, re-arms the reminder, starts the voice and posts the banner.
 */
public class Fire {

    /**
     * @param countsAsFire true when this fire is recorded via {@link Prefs#fired}
     */
    public static void now(Context c, boolean countsAsFire) {
        if (!Prefs.on(c)) return;
        // advance stores the new cursor at once, so each call moves one phrase on even if a later
        // step fails.
        String id = Adhkar.advance(c);
        String text = Adhkar.text(id);

        // arm FIRST and unconditionally: even if a voice call below throws, the next
        // fire must already be scheduled
        if (countsAsFire) Prefs.fired(c);
        Reminder.arm(c);

        String kind = Voice.kind(c, id);
        boolean spoken = false;
        Tts tts = Tts.get(c); // warm up the read-aloud voice
        if ("tts".equals(kind) && tts != null) tts.speak(text); // said once the engine is ready
        if (!"none".equals(kind)) {
            try {
                Intent svc = new Intent(c, DhikrService.class)
                        .setAction(DhikrService.ACT_PLAY).putExtra("id", id)
                        .putExtra("text", text);
                if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(svc);
                else c.startService(svc);
                // This only means the start call did not throw. If playback later fails,
                // DhikrService posts its own silent banner.
                spoken = true;
            } catch (Throwable ignored) {}
        }
        // the banner is silent unless a voice is actually going to play
        boolean audible = spoken && ("clip".equals(kind) || ("tts".equals(kind) && Tts.ready()));
        // For example, kind "tts" with Tts.ready false gives a silent banner even after the
        // service was started.
        Notifier.post(c, text, audible);
    }
}
