/*
 * Image file helpers that read a Uri's byte size from a file path or a content provider, and write
 * a downsampled, EXIF-rotated JPEG copy of an image file. saveResizedImage first decodes only the
 * bounds to pick a power-of-two sample size, then decodes at that size, rotates according to the
 * orientation tag, and compresses the result to the destination.
 */
package app.helper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * Maps the EXIF Orientation tag to clockwise degrees for postRotate; any other value,
     * including a missing tag, yields 0, so no rotation is applied.
     */
    private static int getExifRotation(final String path) throws IOException {
        androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(path);
        String value = exif.getAttribute("Orientation");
        if (value != null) {
            if (value.equals(String.valueOf(6))) {
                return 90;
            }
            if (value.equals(String.valueOf(3))) {
                return 180;
            }
            if (value.equals(String.valueOf(8))) {
                return 270;
            }
        }
        return 0;
    }

    /**
     * Gets the file size for a given Uri
     * @param uri
     * @param context
     * @return size in bytes
     */
    public static long getFileSize(Uri uri, Context context) {
        // The scheme is checked by string prefix. File Uris use File.length and content Uris query
        // the provider's SIZE column. Any other Uri, or a query with no rows, returns 0.
        if (uri.toString().startsWith("file")) {
            File file = new File(uri.getPath());
            return file.length();
        }
        else if (uri.toString().startsWith("content")) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return 0;
    }

    public static boolean saveResizedImage(File source, File destination, int maxDimension) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        FileInputStream boundsIn = new FileInputStream(source);
        try {
            BitmapFactory.decodeStream(boundsIn, null, options);
        } finally {
            boundsIn.close();
        }
        int width = options.outWidth;
        int height = options.outHeight;
        int scale = 1;

        // Each step halves both sides and doubles scale only while both halves stay at or above
        // maxDimension. E.g. 4000x3000 with a limit of 1000 gives 2000x1500 (scale 2), then
        // 1000x750 breaks, so scale stays 2.
        while (true) {
            if ((width /= 2) < maxDimension
                    || (height /= 2) < maxDimension) {
                break;
            }
            scale *= 2;
        }

        // read the rotation from the source's EXIF data
        int rotation = getExifRotation(source.getPath());

        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(source));
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();

        // The destination is written only when decoding produced a bitmap; otherwise false is
        // returned and nothing is written.
        if (bitmap != null) {
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                bitmap = rotated;
            }
            BufferedOutputStream destinationOut = new BufferedOutputStream(new FileOutputStream(destination));
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, destinationOut);
                bitmap.recycle();
                destinationOut.flush();
            } finally {
                destinationOut.close();
            }
            return true;
        }

        return false;
    }
}
