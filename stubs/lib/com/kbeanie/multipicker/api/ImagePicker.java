// Stand-in for KBeanie MultiPicker's ImagePicker: opens the system's image chooser
// (ACTION_GET_CONTENT, request code 3111); submit copies the picked image to the app's storage.
package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.core.ImagePickerImpl;

public class ImagePicker extends ImagePickerImpl {
    private static final int PICK_IMAGE_DEVICE = 3111;

    public ImagePicker(Activity activity) {
        super(activity);
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivity(intent, PICK_IMAGE_DEVICE);
    }
}
