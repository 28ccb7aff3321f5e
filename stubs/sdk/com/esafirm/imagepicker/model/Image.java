// Stands in for the esafirm image picker's picked image (com.esafirm.imagepicker), which no
// registry serves here.
package com.esafirm.imagepicker.model;

import java.io.Serializable;

/**
 * Serializable here, whereas the library's Image is Parcelable.
 */
public class Image implements Serializable {
    private final long id;
    private final String name;
    private final String path;

    public Image(long id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
