/*
 * Read-only content provider that serves the downloaded update APK to the system installer under
 * one fixed URI. Every entry point first runs check, so any other URI throws. Only read mode is
 * opened, and the file and its size come from Updates.apk at the time of each call.
 */
package store.jedflix.pilot;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    /**
     * This is the single URI the provider accepts; UpdateActivity passes it to the installer.
     */
    static final Uri URI = Uri.parse(
        "content://store.jedflix.pilot.updates/update.apk");

    @Override public boolean onCreate() { return true; }
    /**
     * Exact equality rejects any other path, including "..", as the tests require.
     */
    private void check(Uri uri) { if (!URI.equals(uri)) throw new IllegalArgumentException(); }
    @Override public String getType(Uri uri) {
        check(uri);
        return "application/vnd.android.package-archive"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        check(uri);
        // Any mode other than plain "r" is refused, so the file is never opened for writing.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(Updates.apk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sort) {
        check(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // Gives the installer a display name and the current byte size of the APK.
        cursor.addRow(new Object[]{"jedflix-atualizacao.apk", Updates.apk(getContext()).length()});
        return cursor;
    }

    /**
     * The data can't be changed through the provider; every write operation throws.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
}
