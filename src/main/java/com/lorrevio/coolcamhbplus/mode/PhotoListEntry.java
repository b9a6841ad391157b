package com.lorrevio.coolcamhbplus.mode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The snapshot files of one folder, sorted by name, that the photo viewer pages through.
 */
public class PhotoListEntry {

    public static PhotoListEntry photoListEntryInstance;

    public List<File> photoList = new ArrayList<File>();

    /**
     * Makes the shared instance on first use and refills it from the image files in dir.
     */
    public static PhotoListEntry getPhotoListEntryInstance(File dir) {
        if (photoListEntryInstance == null) {
            photoListEntryInstance = new PhotoListEntry();
        }
        photoListEntryInstance.photoList.clear();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                    photoListEntryInstance.photoList.add(file);
                }
            }
        }
        return photoListEntryInstance;
    }

    public int size() {
        return photoList.size();
    }

    public File get(int position) {
        return photoList.get(position);
    }

    public File remove(int position) {
        return photoList.remove(position);
    }
}
