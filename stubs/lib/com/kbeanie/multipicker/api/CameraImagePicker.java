// Stand-in for KBeanie MultiPicker's CameraImagePicker: asks a camera app for a photo
// (ACTION_IMAGE_CAPTURE, request code 4222) written to a new file handed out through the
// FileProvider authority <package>.multipicker.fileprovider; submit delivers that file.
package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.kbeanie.multipicker.core.ImagePickerImpl;

import java.io.File;

public class CameraImagePicker extends ImagePickerImpl {
    private static final int PICK_IMAGE_CAMERA = 4222;

    public CameraImagePicker(Activity activity) {
        super(activity);
    }

    /** Starts the camera and returns the path the photo will be written to. */
    public String pickImage() {
        File file = new File(getDirectory(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
        path = file.getAbsolutePath();
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".multipicker.fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent, PICK_IMAGE_CAMERA);
        return path;
    }
}
