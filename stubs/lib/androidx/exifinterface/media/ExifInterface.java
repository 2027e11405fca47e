// Stand-in for androidx.exifinterface's ExifInterface: reads an image file's EXIF tags with the
// framework ExifInterface.
package androidx.exifinterface.media;

import java.io.IOException;

public class ExifInterface {
    private final android.media.ExifInterface mExif;

    public ExifInterface(String filename) throws IOException {
        mExif = new android.media.ExifInterface(filename);
    }

    public String getAttribute(String tag) {
        return mExif.getAttribute(tag);
    }
}
