/*
 * A content provider that opens exactly one file read-only: the file Updater.apkFile returns, and
 * only when the URI's last segment is "update.apk". Any other name, a URI with no path, or a file
 * that is not there yields FileNotFoundException. The table operations return null or zero and
 * change nothing.
 */
package eg.dhikr.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded update to the system installer. It hands out exactly one
 * file, the downloaded update, and nothing else.
 */
public class ApkProvider extends ContentProvider {
    static final String AUTH = "eg.dhikr.app.apk";

    /**
     * Nothing is prepared here, because the file is looked up afresh on each openFile call.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Serve ONLY the one file: no arbitrary path can be asked for, so no other
        // private file is reachable through this provider.
        String name = uri.getLastPathSegment();
        // Only the last segment is compared, so every URI ending in update.apk opens the same
        // file, whatever segments come before it.
        if (name == null || !"update.apk".equals(name)) {
            throw new FileNotFoundException("no");
        }
        // The location comes from Updater, not from the URI, so the requested name is never turned
        // into a path.
        File f = Updater.apkFile(getContext());
        if (!f.exists()) throw new FileNotFoundException("no file");
        // The file is only ever handed out for reading.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        // The same package-archive MIME type is reported for any URI.
        return "application/vnd.android.package-archive";
    }

    /**
     * No table data is served. query and insert return null; delete and update report zero rows.
     */
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    public Uri insert(Uri u, ContentValues v) { return null; }
    public int delete(Uri u, String s, String[] a) { return 0; }
    public int update(Uri u, ContentValues c, String s, String[] a) { return 0; }
}
