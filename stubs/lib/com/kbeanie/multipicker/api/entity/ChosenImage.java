// Stand-in for KBeanie MultiPicker's ChosenImage: a picked or photographed image (a ChosenFile).
package com.kbeanie.multipicker.api.entity;

public class ChosenImage extends ChosenFile {
}
