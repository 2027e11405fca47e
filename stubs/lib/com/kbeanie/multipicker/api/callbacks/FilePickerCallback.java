// Stand-in for KBeanie MultiPicker's FilePickerCallback: receives the files a FilePicker delivers,
// or the reason it could not.
package com.kbeanie.multipicker.api.callbacks;

import com.kbeanie.multipicker.api.entity.ChosenFile;

import java.util.List;

public interface FilePickerCallback {
    void onFilesChosen(List<ChosenFile> files);

    void onError(String message);
}
