// Stand-in for KBeanie MultiPicker's ChosenFile: a picked file, copied to the app's storage
// (originalPath), with its mime type and its extension (with the dot, e.g. ".pdf").
package com.kbeanie.multipicker.api.entity;

public class ChosenFile {
    private String mimeType;
    private String extension;
    private String originalPath;

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }
}
