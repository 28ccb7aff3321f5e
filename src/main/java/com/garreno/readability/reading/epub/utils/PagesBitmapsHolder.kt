/*
 * Groups the bitmaps of the previous, current and next page, and any of the three may be null.
 */
package com.garreno.readability.reading.epub.utils

import android.graphics.Bitmap

data class PagesBitmapsHolder(val previousPageBitmap: Bitmap?, val currentPageBitmap: Bitmap?, val nextPageBitmap: Bitmap?) {
}
