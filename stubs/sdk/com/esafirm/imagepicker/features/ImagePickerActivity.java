// Stands in for the esafirm image picker's screen (com.esafirm.imagepicker), which no registry
// serves here: lists the device's images (MediaStore), newest first, by folder in folder mode, and
// returns the one tapped. The list is android.R.id.list.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.esafirm.imagepicker.model.Image;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImagePickerActivity extends Activity {
    private final Map<String, List<Image>> folders = new LinkedHashMap<>();
    private final List<Image> all = new ArrayList<>();
    private ListView list;
    private boolean showingFolders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        list.setId(android.R.id.list);
        TextView empty = new TextView(this);
        empty.setText("No images found");
        list.setEmptyView(empty);
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.addView(empty);
        root.addView(list);
        setContentView(root);
        loadImages();
        if (getIntent().getBooleanExtra(ImagePicker.EXTRA_FOLDER_MODE, false)) showFolders();
        else showImages(all);
    }

    /**
     * Unlike the library, this screen never asks the user for read permission, so without it the
     * query throws and the list is empty.
     */
    private void loadImages() {
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
            null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                Image image = new Image(c.getLong(0), c.getString(1), c.getString(2));
                String folder = c.getString(3) == null ? "" : c.getString(3);
                all.add(image);
                List<Image> inFolder = folders.get(folder);
                if (inFolder == null) folders.put(folder, inFolder = new ArrayList<>());
                inFolder.add(image);
            }
        } catch (SecurityException e) {
            // No permission to read the images: the list stays empty.
        }
    }

    private void showFolders() {
        showingFolders = true;
        setTitle(getIntent().getStringExtra(ImagePicker.EXTRA_FOLDER_TITLE));
        List<String> names = new ArrayList<>(folders.keySet());
        List<String> rows = new ArrayList<>();
        for (String name : names) rows.add(name + " (" + folders.get(name).size() + ")");
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> showImages(folders.get(names.get(position))));
    }

    private void showImages(List<Image> images) {
        showingFolders = false;
        setTitle(getIntent().getStringExtra(ImagePicker.EXTRA_IMAGE_TITLE));
        List<String> rows = new ArrayList<>();
        // Rows show file names only, unlike the library's grid of thumbnails.
        for (Image image : images) rows.add(image.getName());
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            ArrayList<Image> picked = new ArrayList<>();
            picked.add(images.get(position));
            setResult(RESULT_OK, new Intent().putExtra(ImagePicker.EXTRA_SELECTED_IMAGES, picked));
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        if (!showingFolders && getIntent().getBooleanExtra(ImagePicker.EXTRA_FOLDER_MODE, false)) showFolders();
        else super.onBackPressed();
    }
}
