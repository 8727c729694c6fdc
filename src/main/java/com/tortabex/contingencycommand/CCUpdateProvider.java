/*
 * Hands the package installer the update that CCAndroidUpdater downloaded:
 * content://<package>.updates/apk/<version> opens apk-updates/update-<version>.apk under the
 * no-backup files directory, read-only, with the APK's type.
 */
package com.tortabex.contingencycommand;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class CCUpdateProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // No state is prepared, because each openFile call resolves its file from the URI afresh.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is reported for every URI, including ones that openFile refuses.
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        // Example: /apk/7 gives the segments [apk, 7] and passes. /apk/7/x has three segments, and
        // /apk/abc fails the 1-to-10-digit pattern, so each throws. The file name built below can
        // therefore hold only digits.
        if (path.size() != 2 || !"apk".equals(path.get(0)) || !path.get(1).matches("[0-9]{1,10}")) {
            throw new FileNotFoundException(uri.toString());
        }
        // For /apk/7 this is apk-updates/update-7.apk. When no such file exists, open throws
        // FileNotFoundException, which is how /apk/8 fails in the test.
        File file = new File(getContext().getNoBackupFilesDir(), "apk-updates/update-" + path.get(1) + ".apk");
        // The requested mode is not consulted, so a reader always gets a read-only descriptor.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
