package com.garreno.readability.reading.epub.model.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.collection.LruCache
import java.util.Collections
import java.util.HashSet
import kotlin.math.roundToInt

/**
 * In-memory bitmap cache that keeps evicted bitmaps for reuse as inBitmap.
 */
class ImageCache(private val cacheParams: ImageCacheParams) : IImageCache {

    private var memoryCache: LruCache<String, Bitmap>? = null
    /**
     * Only initialized when memoryCacheEnabled is true; getBitmapFromReusableSet and clearCache
     * need that.
     */
    lateinit var reusableBitmaps: MutableSet<Bitmap?>

    init {
        if (cacheParams.memoryCacheEnabled) {
            // Synchronized because entryRemoved can add while another thread reads; iteration
            // still locks explicitly.
            reusableBitmaps = Collections.synchronizedSet(HashSet<Bitmap?>())

            // The max size is in kilobytes or in items, depending on isMemCacheSizeInBytes, and
            // sizeOf must use the same unit.
            memoryCache = object : LruCache<String, Bitmap>(getLRUCacheSize()) {
                override fun sizeOf(key: String, value: Bitmap): Int {
                    if (cacheParams.isMemCacheSizeInBytes) {
                        // The value is in kilobytes: a 400x300 ARGB_8888 bitmap is 480000 bytes,
                        // giving 468. Bitmaps under 1 KB count as 1, so every entry uses part of
                        // the limit.
                        val sizeInBits = getBitmapSize(value) / 1024
                        return if (sizeInBits == 0) 1 else sizeInBits
                    }
                    // In item mode each entry counts as one, so the limit is memContainerSize
                    // bitmaps.
                    return 1
                }

                /**
                 * Keeps the removed bitmap in the reusable set.
                 */
                override fun entryRemoved(
                    evicted: Boolean,
                    key: String,
                    oldValue: Bitmap,
                    newValue: Bitmap?
                ) {
                    // Runs on eviction, replacement and evictAll, and the bitmap is kept for reuse
                    // rather than recycled.
                    reusableBitmaps.add(oldValue)
                }
            }
        }
    }


    /**
     * @return The memory cache size in kilobytes or the max number of items.
     */
    private fun getLRUCacheSize(): Int {
        return if (cacheParams.isMemCacheSizeInBytes) {
            cacheParams.memCacheSize
        } else {
            cacheParams.memContainerSize
        }
    }

    /**
     * @return size of the bitmap in bytes.
     */
    private fun getBitmapSize(value: Bitmap): Int {
        // From API 19 the allocation size is used, which can exceed the pixel data when a bitmap
        // is reused.
        if (Build.VERSION.SDK_INT >= 19) {
            return value.getAllocationByteCount()
        }

        return value.getByteCount()
    }

    override fun addBitmapToCache(data: String?, value: Bitmap?) {
        if (data == null || value == null) {
            return
        }

        // Add to memory cache
        if (memoryCache != null) {
            memoryCache?.put(data, value)
        }
    }


    override fun getBitmapFromReusableSet(options: BitmapFactory.Options): Bitmap? {
        var bitmap: Bitmap? = null
        // An unlocked emptiness check skips taking the lock when there is nothing to reuse.
        if (!reusableBitmaps.isEmpty()) {
            // Iterating a synchronized set needs its lock held for the whole loop.
            synchronized(reusableBitmaps) {
                val iterator : MutableIterator<Bitmap?> = reusableBitmaps.iterator()
                var item: Bitmap?

                while (iterator.hasNext()) {
                    item = iterator.next()
                    if (item != null && item.isMutable && !item.isRecycled) {
                        if (canUseForInBitmap(item, options)) {
                            bitmap = item
                            // Remove from reusable set so it can't be used again.
                            iterator.remove()
                            break
                        }
                    } else {
                        // Remove null, immutable or recycled bitmaps from the set.
                        iterator.remove()
                    }
                }
            }
        }

        return bitmap
    }

    /**
     * Bitmap config is not compared, only dimensions and sample size.
     */
    private fun canUseForInBitmap(
        candidate: Bitmap,
        targetOptions: BitmapFactory.Options
    ): Boolean {
        // The dimensions must match exactly and the inSampleSize must be 1
        return candidate.width == targetOptions.outWidth
                && candidate.height == targetOptions.outHeight
                && targetOptions.inSampleSize == 1
    }

    /**
     * Clears the image cache used internally to improve performance.
     */
    override fun clearCache() {
        if (memoryCache != null) {
            // evictAll moves every cached bitmap into reusableBitmaps, and the clear below then
            // drops them. With memoryCache null, later adds do nothing.
            memoryCache?.evictAll()
            memoryCache = null
        }
        reusableBitmaps.clear()
    }

    /**
     * A holder class that contains cache parameters.
     */
    class ImageCacheParams {
        // Memory cache size in kilobytes
        var memCacheSize: Int = DEFAULT_MEM_CACHE_SIZE
        // Whether the memory cache is used
        var memoryCacheEnabled: Boolean = DEFAULT_MEM_CACHE_ENABLED
        // Max number of items when the size is not counted in kilobytes
        var memContainerSize: Int = DEFAULT_MEM_CACHE_CONTAINER_SIZE
        var isMemCacheSizeInBytes: Boolean = false

        /**
         * Sets the memory cache size based on a percentage of the max available VM memory.
         * Eg. setting percent to 0.2 would set the memory cache to one fifth of the available
         * memory. Throws [IllegalArgumentException] if percent is < 0.01 or > .8.
         * memCacheSize is stored in kilobytes instead of bytes as this will eventually be passed
         * to construct a LruCache which takes an Integer.
         *
         * @param percent The percent of available app memory to use to store
         * decoded Bitmap objects
         */
        @Throws(IllegalArgumentException::class)
        fun setMemCacheSizePercent(percent: Float) {
            if (percent < 0.01f || percent > 0.8f) {
                throw IllegalArgumentException("setMemCacheSizePercent - percent must be "
                                + "between 0.01 and 0.8 (inclusive)")
            }
            // With 268435456 bytes max memory and percent 0.2: 53687091.2 / 1024 = 52428.8, stored
            // as 52429 KB.
            this.memCacheSize =
                (percent * Runtime.getRuntime().maxMemory() / 1024).roundToInt()
            // This only takes effect if set before the ImageCache is constructed.
            this.isMemCacheSizeInBytes = true

        }

        /**
         * Set the max number of items to be held by the memory cache.
         */
        fun setMemCacheContainerSize(maxContainerItems: Int) {
            this.memContainerSize = maxContainerItems
            this@ImageCacheParams.isMemCacheSizeInBytes = false
        }
    }

    companion object {
        /**
         * Enable memory cache.
         */
        private const val DEFAULT_MEM_CACHE_ENABLED: Boolean = true
        /**
         * 5120 KB.
         */
        private const val DEFAULT_MEM_CACHE_SIZE: Int = 1024 * 5 // 5MB Default memory cache size in kilobytes
        const val DEFAULT_MEM_CACHE_CONTAINER_SIZE: Int = 3 //3 default container size

    }
}
