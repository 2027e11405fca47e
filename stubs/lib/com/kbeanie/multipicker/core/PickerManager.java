// Stand-in for KBeanie MultiPicker's PickerManager, the base of its pickers: the activity that
// starts the pick, where chosen files are kept (the cache location and folder name), and the copy
// of picked content into a file there.
package com.kbeanie.multipicker.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.kbeanie.multipicker.api.entity.ChosenFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public abstract class PickerManager {
    // Cache locations (the library's CacheLocation values).
    private static final int EXTERNAL_STORAGE_PUBLIC_DIR = 100;
    private static final int EXTERNAL_STORAGE_APP_DIR = 200;
    private static final int EXTERNAL_CACHE_DIR = 300;

    protected final Activity activity;
    private int cacheLocation = EXTERNAL_STORAGE_APP_DIR;
    private String folderName;

    protected PickerManager(Activity activity) {
        this.activity = activity;
    }

    public void setCacheLocation(int cacheLocation) {
        this.cacheLocation = cacheLocation;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    protected void startActivity(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /** The folder for new files of the given type (an Environment.DIRECTORY_* name). */
    protected File getDirectory(String type) {
        File base;
        if (cacheLocation == EXTERNAL_STORAGE_PUBLIC_DIR) {
            base = Environment.getExternalStoragePublicDirectory(type);
        } else if (cacheLocation == EXTERNAL_STORAGE_APP_DIR) {
            base = activity.getExternalFilesDir(type);
        } else if (cacheLocation == EXTERNAL_CACHE_DIR) {
            base = activity.getExternalCacheDir();
        } else {
            base = new File(activity.getFilesDir(), type);
        }
        if (base == null) {
            base = new File(activity.getFilesDir(), type);
        }
        File dir = folderName != null ? new File(base, folderName) : base;
        dir.mkdirs();
        return dir;
    }

    /** Copies the content at uri into a new file of the given type's folder and describes it. */
    protected <F extends ChosenFile> F copyToLocal(Uri uri, F file, String type) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        String name = uri.getLastPathSegment();
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // No query on this uri (a file uri, say): its last path segment names it.
        }
        String mimeType = resolver.getType(uri);
        String extension = name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : null;
        if (mimeType == null && extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase());
        }
        if (extension == null && mimeType != null) {
            String guess = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            extension = guess != null ? "." + guess : null;
        }
        File out = new File(getDirectory(type), UUID.randomUUID() + (extension != null ? extension : ""));
        try (InputStream in = resolver.openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                throw new IOException("Could not open " + uri);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                os.write(buffer, 0, n);
            }
        }
        file.setMimeType(mimeType != null ? mimeType : "file");
        file.setExtension(extension);
        file.setOriginalPath(out.getAbsolutePath());
        return file;
    }
}
