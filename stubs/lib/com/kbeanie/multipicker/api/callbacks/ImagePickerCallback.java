// Stand-in for KBeanie MultiPicker's ImagePickerCallback: receives the images an ImagePicker or
// CameraImagePicker delivers, or the reason it could not.
package com.kbeanie.multipicker.api.callbacks;

import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.util.List;

public interface ImagePickerCallback {
    void onImagesChosen(List<ChosenImage> images);

    void onError(String message);
}
