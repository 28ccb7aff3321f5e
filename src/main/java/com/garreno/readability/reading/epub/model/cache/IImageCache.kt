package com.garreno.readability.reading.epub.model.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Interface for an in-memory bitmap cache.
 */
interface IImageCache {

    /**
     * Add a bitmap to the memory cache.
     *
     * @param data     A unique identifier for the bitmap to store.
     * @param value The bitmap to store.
     */
    fun addBitmapToCache(data: String?, value: Bitmap?)

    /**
     * @param options - BitmapFactory.Options with out* options populated (for example, by calling
     * BitmapFactory.decodeFile(String, BitmapFactory.Options)).
     * @return Bitmap that can be used for inBitmap.
     */
    fun getBitmapFromReusableSet(options: BitmapFactory.Options): Bitmap?

    /**
     * Clears all bitmap from the memory cache.
     */
    fun clearCache()
}
