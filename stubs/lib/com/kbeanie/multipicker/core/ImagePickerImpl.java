// Stand-in for KBeanie MultiPicker's ImagePickerImpl, the base of ImagePicker and
// CameraImagePicker: the callback, the photo path kept across a recreated activity, and submit,
// which hands the chosen images to the callback (on the calling thread).
package com.kbeanie.multipicker.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ImagePickerImpl extends PickerManager {
    private ImagePickerCallback callback;
    protected String path;

    protected ImagePickerImpl(Activity activity) {
        super(activity);
    }

    public void setImagePickerCallback(ImagePickerCallback callback) {
        this.callback = callback;
    }

    /** Restores the output path that pickImage returned, after the activity was recreated. */
    public void reinitialize(String path) {
        this.path = path;
    }

    /** This stand-in makes no thumbnails, so there is nothing to switch. */
    public void shouldGenerateThumbnails(boolean generateThumbnails) {
    }

    /** Takes the result of the pick: the picked image (data's uri), else the photo at the path. */
    public void submit(Intent data) {
        if (callback == null) {
            throw new IllegalStateException("ImagePickerCallback is null!!! Please set one.");
        }
        List<ChosenImage> images = new ArrayList<>();
        try {
            if (data != null && data.getData() != null) {
                images.add(copyToLocal(data.getData(), new ChosenImage(), Environment.DIRECTORY_PICTURES));
            } else if (path != null && new File(path).length() > 0) {
                ChosenImage image = new ChosenImage();
                image.setMimeType("image/jpeg");
                image.setExtension(".jpg");
                image.setOriginalPath(path);
                images.add(image);
            } else {
                callback.onError("No image was chosen");
                return;
            }
        } catch (IOException | RuntimeException e) {
            callback.onError(e.getMessage());
            return;
        }
        callback.onImagesChosen(images);
    }
}
