// Stands in for the esafirm image picker's return modes (com.esafirm.imagepicker), which no
// registry serves here. The stand-in picks single images from the gallery, which return at once
// in every mode.
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    NONE,
    ALL,
    CAMERA_ONLY,
    GALLERY_ONLY
}
