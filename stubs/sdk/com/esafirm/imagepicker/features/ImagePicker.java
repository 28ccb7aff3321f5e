// Stands in for the esafirm image picker (com.esafirm.imagepicker), which no registry serves here:
// opens ImagePickerActivity (declared in the app's manifest) for a result, and reads the picked
// images from that result. The stand-in picks from the device's images only: it has no camera, so
// the capture directory is taken and not used, and no toolbar to colour.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;
import com.esafirm.imagepicker.model.Image;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    static final int RC_IMAGE_PICKER = 553;
    static final String EXTRA_SELECTED_IMAGES = "selectedImages";
    static final String EXTRA_FOLDER_MODE = "folderMode";
    static final String EXTRA_FOLDER_TITLE = "folderTitle";
    static final String EXTRA_IMAGE_TITLE = "imageTitle";

    private final Activity activity;
    private boolean folderMode;
    private String folderTitle = "Folder";
    private String imageTitle = "Tap to select";

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    /**
     * The mode is ignored here, while the library uses it to decide when a pick returns to the
     * caller.
     */
    public ImagePicker returnMode(ReturnMode returnMode) {
        return this;
    }

    public ImagePicker folderMode(boolean folderMode) {
        this.folderMode = folderMode;
        return this;
    }

    public ImagePicker toolbarFolderTitle(String title) {
        folderTitle = title;
        return this;
    }

    public ImagePicker toolbarImageTitle(String title) {
        imageTitle = title;
        return this;
    }

    public ImagePicker toolbarArrowColor(int color) {
        return this;
    }

    public ImagePicker single() {
        return this;
    }

    public ImagePicker imageDirectory(String directory) {
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, ImagePickerActivity.class)
            .putExtra(EXTRA_FOLDER_MODE, folderMode)
            .putExtra(EXTRA_FOLDER_TITLE, folderTitle)
            .putExtra(EXTRA_IMAGE_TITLE, imageTitle);
        activity.startActivityForResult(intent, RC_IMAGE_PICKER);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    @SuppressWarnings("unchecked")
    private static List<Image> getImages(Intent data) {
        if (data == null) return null;
        return (ArrayList<Image>) data.getSerializableExtra(EXTRA_SELECTED_IMAGES);
    }

    public static Image getFirstImageOrNull(Intent data) {
        List<Image> images = getImages(data);
        return images == null || images.isEmpty() ? null : images.get(0);
    }
}
