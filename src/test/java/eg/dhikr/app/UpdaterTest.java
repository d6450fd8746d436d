package eg.dhikr.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The update job against the stand-in server: check, stage, install, clean up. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences sp = Prefs.get(app);
    final File staged = Updater.apkFile(app);
    final byte[] apk = new byte[20_000];
    UpdateServer server;

    { Arrays.fill(apk, (byte) 7); }

    @After public void tearDown() { if (server != null) server.stop(); }

    /** Serves apk as versionCode code; version.json is asked at path. */
    File serve(int code, String path) throws Exception {
        File f = File.createTempFile("dhikr", ".apk");
        Files.write(f.toPath(), apk);
        server = new UpdateServer(f, code, 0);
        sp.edit().putString("updUrl", server.url(path)).apply();
        return f;
    }

    void stage(int code) throws IOException {
        Files.write(staged.toPath(), apk);
        sp.edit().putInt("updReady", code).putLong("updLast", Clock.now()).apply();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(done.getAsBoolean());
    }

    @Test public void newerVersionIsStagedAndShownOnceADay() throws Exception {
        File f = serve(2, "/version.json");
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> Updater.ready(app));
        assertEquals(2, sp.getInt("updReady", 0));
        assertArrayEquals(apk, Files.readAllBytes(staged.toPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.upd_ready, "2", f.getName()),
                ((TextView) screen.findViewById(R.id.update)).getText().toString());
        assertTrue(screen.findViewById(R.id.install).isShown());

        sp.edit().putString("updUrl", server.url("/missing.json")).apply();
        Updater.check(app, false); // within a day: nothing is asked
        Thread.sleep(300);
        assertEquals("", sp.getString("updErr", "?"));
        Updater.check(app, true);
        await(() -> "http 404".equals(sp.getString("updErr", "")));
    }

    @Test public void shaMismatchStagesNothing() throws Exception {
        File f = serve(2, "/version.json");
        Files.write(f.toPath(), new byte[20_000]); // no longer what version.json vouches for
        Updater.check(app, true);
        await(() -> "download".equals(sp.getString("updErr", "")));
        assertFalse(Updater.ready(app));
        assertFalse(staged.exists());
    }

    @Test public void failedCheckKeepsTheStagedApkAndNotNewerDropsIt() throws Exception {
        stage(2);
        serve(1, "/missing.json");
        Updater.check(app, true);
        await(() -> "http 404".equals(sp.getString("updErr", "")));
        Thread.sleep(100);
        assertTrue(Updater.ready(app));

        sp.edit().putString("updUrl", server.url("/version.json")).apply();
        Updater.check(app, true);
        await(() -> !staged.exists());
        assertEquals(0, sp.getInt("updReady", -1));
    }

    @Test public void installHandsTheInstallerTheStagedApkOnly() throws Exception {
        stage(2);
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.findViewById(R.id.install).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        screen.findViewById(R.id.install).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("content://eg.dhikr.app.apk/update.apk", i.getData().toString());

        try (ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(i.getData(), "r")) {
            assertArrayEquals(apk, new FileInputStream(pfd.getFileDescriptor()).readAllBytes());
            try {
                new FileOutputStream(pfd.getFileDescriptor()).write(1);
                fail("the staged apk is served read-only");
            } catch (IOException expected) {}
        }
        try {
            app.getContentResolver().openFileDescriptor(
                    Uri.parse("content://eg.dhikr.app.apk/shared_prefs"), "r");
            fail("only update.apk is served");
        } catch (FileNotFoundException expected) {}
    }

    @Test public void openingTheScreenRemovesAnInstalledUpdate() throws Exception {
        stage(1); // the app's own versionCode
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(staged.exists());
        assertEquals(0, sp.getInt("updReady", -1));
    }
}
