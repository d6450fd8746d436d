/*
 * Self-update flow: fetch reads a small flat JSON manifest into Info, and check runs it at most
 * once per DAY unless manual, on a background thread. If the remote code is newer, check stores
 * the metadata in prefs and calls download. download writes to a .part file, hashing each chunk,
 * then renames it to files/update.apk and marks updReady with that version code.
 * cleanupIfInstalled clears the staged file once the installed version reaches updReady. install
 * hands the file to the system installer through an ApkProvider content URI.
 */
package eg.dhikr.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Self-update. Checks a small version.json over HTTPS, downloads the new APK
 * (verified by SHA-256 when one is given), and hands it to the system installer.
 */
public class Updater {

    public static final String URL =
            "https://updates.example/version.json";

    static final long DAY = 24L * 60 * 60 * 1000;
    static final int CONNECT_TIMEOUT = 6000;
    static final int READ_TIMEOUT = 10000;

    /**
     * Result holder: an empty error means the fetch and manifest checks passed.
     */
    public static class Info {
        public int code;
        public String name = "";
        public String notes = "";
        public String apkUrl = "";
        public String sha256 = "";
        public String error = "";

        public boolean ok() { return error.length() == 0; }
        /**
         * For current = 12, a code of 13 is newer and a code of 12 is not. Any error makes it
         * false regardless of code.
         */
        public boolean newer(int current) { return ok() && code > current; }
    }

    /** Blocking fetch — call off the main thread. */
    public static Info fetch(String url, int currentCode) {
        Info info = new Info();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            // Reading the response code performs the request. Anything but 200 becomes an error
            // such as "http 404", and no body is read.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                info.error = "http " + code;
                return info;
            }
            // Capped near 64 KB, so an oversized response cannot exhaust memory.
            String body = read(conn.getInputStream(), 64 * 1024);
            Map<String, String> m = Json.flat(body);
            info.code = Json.num(m, "versionCode", 0);
            info.name = Json.str(m, "versionName");
            info.notes = Json.str(m, "notes");
            info.apkUrl = Json.str(m, "url");
            info.sha256 = Json.str(m, "sha256");
            // Checked in order: a missing or non-positive versionCode (defaulting to 0) is
            // reported before a missing url.
            if (info.code <= 0) info.error = "no versionCode";
            else if (info.apkUrl.length() == 0) info.error = "no url";
        } catch (Throwable t) {
            // Any exception, such as a timeout or malformed URL, is reported by its simple class
            // name, for example "SocketTimeoutException".
            info.error = t.getClass().getSimpleName();
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignore) {}
        }
        return info;
    }

    /** Download the apk and verify its sha256 (if provided). true = file ready. */
    public static boolean download(String url, String expectedSha, File dest) {
        // Downloads into a sibling .part file, so dest only ever appears whole, via rename within
        // the same directory.
        File part = new File(dest.getParentFile(), dest.getName() + ".part");
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            in = conn.getInputStream();
            out = new FileOutputStream(part);
            byte[] buf = new byte[65536];
            int n;
            // Each chunk is written and hashed together, so the digest covers exactly the bytes on
            // disk.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                md.update(buf, 0, n);
            }
            out.flush();
            String got = hex(md.digest());
            // An empty expectedSha skips the comparison. Otherwise the match ignores case, since
            // the manifest may use upper-case hex.
            if (expectedSha.length() > 0 && !got.equalsIgnoreCase(expectedSha)) {
                part.delete();
                return false;
            }
            // The old file is removed first because renameTo can fail when the target already
            // exists.
            if (dest.exists()) dest.delete();
            if (!part.renameTo(dest)) { part.delete(); return false; }
            // A zero-length download counts as failure even after a successful rename.
            return dest.length() > 0;
        } catch (Throwable t) {
            // Any I/O or digest error discards the partial file so a half-written APK is never
            // left behind.
            try { part.delete(); } catch (Throwable ignore) {}
            return false;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignore) {}
            if (out != null) try { out.close(); } catch (Throwable ignore) {}
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignore) {}
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xff turns a signed byte such as -1 into 255, avoiding sign-extended
            // "ffffff..." output. Single digits are padded: 0x0a gives "0a", so a 32-byte SHA-256
            // becomes 64 characters.
            String h = Integer.toHexString(b[i] & 0xff);
            if (h.length() == 1) sb.append('0');
            sb.append(h);
        }
        return sb.toString();
    }

    static int selfCode(Context c) {
        try {
            // Returns 0 when the lookup fails, so any positive remote code then counts as newer.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Throwable t) { return 0; }
    }

    static File apkFile(Context c) { return new File(c.getFilesDir(), "update.apk"); }

    /** Check (respecting once-a-day), and download in background if newer. */
    public static void check(final Context c, final boolean manual) {
        // Captured before the thread starts, so updLast records when this check began.
        final long now = Clock.now();
        if (!manual) {
            long last = Prefs.get(c).getLong("updLast", 0);
            // Example: a check 11 h after the last one is skipped (under DAY); one 25 h later
            // proceeds. A stored 0 means never checked.
            if (last > 0 && now - last < DAY) return;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    int cur = selfCode(c);
                    // A stored updUrl pref overrides the default manifest URL.
                    Info info = fetch(Prefs.get(c).getString("updUrl", URL), cur);
                    SharedPreferences sp = Prefs.get(c);
                    // updErr is cleared on success, so it always reflects the latest check.
                    sp.edit().putLong("updLast", now)
                            .putString("updErr", info.ok() ? "" : info.error)
                            .apply();
                    if (!info.ok()) return; // check failed — keep any staged apk
                    if (!info.newer(cur)) {
                        // already at/above latest — drop any stale staged apk
                        sp.edit().putInt("updCode", 0)
                                .putInt("updReady", 0).apply();
                        apkFile(c).delete();
                        return;
                    }
                    sp.edit().putInt("updCode", info.code)
                            .putString("updName", info.name)
                            .putString("updNotes", info.notes)
                            .putString("updApkUrl", info.apkUrl)
                            .putString("updSha", info.sha256)
                            .putInt("updReady", 0).apply();
                    if (download(info.apkUrl, info.sha256, apkFile(c))) {
                        // Storing the version code, not a flag, lets cleanupIfInstalled compare it
                        // against the installed version later.
                        sp.edit().putInt("updReady", info.code).apply();
                    } else {
                        sp.edit().putString("updErr", "download").apply();
                    }
                } catch (Throwable ignore) {}
            }
        }).start();
    }

    /** Clean up after a successful update install (staged apk no longer newer). */
    public static void cleanupIfInstalled(Context c) {
        try {
            SharedPreferences sp = Prefs.get(c);
            int ready = sp.getInt("updReady", 0);
            // Example: updReady 13 with installed 13 or higher means the update went in, so the
            // file and markers are cleared.
            if (ready > 0 && selfCode(c) >= ready) {
                apkFile(c).delete();
                sp.edit().putInt("updReady", 0).putInt("updCode", 0).apply();
            }
        } catch (Throwable ignore) {}
    }

    static boolean ready(Context c) {
        SharedPreferences sp = Prefs.get(c);
        // Needs both the pref marker and the file, because either can exist without the other.
        return sp.getInt("updReady", 0) > 0 && apkFile(c).exists();
    }

    /** Install the staged apk; asks for the unknown-sources permission first when needed. */
    public static void install(Context c) {
        File f = apkFile(c);
        if (!f.exists()) return;
        try {
            // From API 26 the app needs the user's unknown-sources grant. This branch only opens
            // that settings page, so install must be called again after the user allows it.
            if (Build.VERSION.SDK_INT >= 26
                    && !c.getPackageManager().canRequestPackageInstalls()) {
                c.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + c.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            Uri uri = Uri.parse("content://" + ApkProvider.AUTH + "/update.apk");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the app-private file through the content URI;
            // NEW_TASK allows starting from a non-activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            c.startActivity(i);
        } catch (Throwable ignore) {}
    }

    static String read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bo.write(buf, 0, n);
            // The cap is checked after each write, so the result can exceed max by up to one 8 KB
            // buffer before the loop stops.
            if (bo.size() > max) break;
        }
        in.close();
        return new String(bo.toByteArray(), "UTF-8");
    }
}
