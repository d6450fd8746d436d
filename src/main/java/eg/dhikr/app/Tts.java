/*
 * Wraps one shared Arabic TextToSpeech engine built on the application context. Engine setup is
 * asynchronous: onInit tries Arabic, then Egyptian Arabic, sets rate, pitch and media audio
 * attributes, and only then sets ready. Text passed to speak before that is held in pending and
 * spoken once ready; a later call overwrites it. If neither locale is usable, ready stays false
 * and held text is never spoken. shutdown clears the singleton, so the next get builds a fresh
 * engine.
 */
package eg.dhikr.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/** Arabic text-to-speech, used for adhkar that have no recording. */
public class Tts implements TextToSpeech.OnInitListener {
    private static Tts inst;
    private TextToSpeech tts;
    /**
     * volatile, so reads from other threads see the value onInit wrote.
     */
    private volatile boolean ready;
    private String pending;

    public static Tts get(Context c) {
        if (inst == null) {
            try { inst = new Tts(c.getApplicationContext()); } catch (Throwable t) { inst = null; }
        }
        return inst;
    }

    public static boolean ready() { return inst != null && inst.ready; }

    /**
     * Passing this as the listener means onInit is called on this instance once the engine
     * finishes starting.
     */
    private Tts(Context c) { tts = new TextToSpeech(c, this); }

    @Override public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS || tts == null) return;
        try {
            int r = tts.setLanguage(new Locale("ar"));
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                r = tts.setLanguage(new Locale("ar", "EG"));
            }
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) return;
            tts.setSpeechRate(0.92f);
            tts.setPitch(1.0f);
            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            ready = true;
            // The pending field is cleared before say, so the same text is not replayed twice.
            if (pending != null) { String p = pending; pending = null; say(p); }
        } catch (Throwable ignore) {}
    }

    public void speak(String text) {
        if (text == null || text.length() == 0) return;
        if (!ready) { pending = text; return; }
        say(text);
    }

    private void say(String text) {
        // QUEUE_FLUSH drops whatever is still being spoken, so each new text interrupts the
        // previous one.
        try { tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "dhikr"); }
        catch (Throwable ignore) {}
    }

    public void shutdown() {
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Throwable ignore) {}
        tts = null; ready = false; inst = null;
    }
}
