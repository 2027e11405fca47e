// Stand-in for KBeanie MultiPicker's FilePicker: opens the system's file chooser for the set mime
// type (ACTION_GET_CONTENT, request code 7555); submit copies the picked file to the app's storage
// and hands it to the callback (on the calling thread).
package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.core.PickerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FilePicker extends PickerManager {
    private static final int PICK_FILE = 7555;

    private FilePickerCallback callback;
    private String mimeType = "*/*";

    public FilePicker(Activity activity) {
        super(activity);
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setFilePickerCallback(FilePickerCallback callback) {
        this.callback = callback;
    }

    public void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivity(intent, PICK_FILE);
    }

    public void submit(Intent data) {
        if (callback == null) {
            throw new IllegalStateException("FilePickerCallback is null!!! Please set one.");
        }
        if (data == null || data.getData() == null) {
            callback.onError("No file was chosen");
            return;
        }
        List<ChosenFile> files = new ArrayList<>();
        try {
            files.add(copyToLocal(data.getData(), new ChosenFile(), Environment.DIRECTORY_DOCUMENTS));
        } catch (IOException | RuntimeException e) {
            callback.onError(e.getMessage());
            return;
        }
        callback.onFilesChosen(files);
    }
}
