/*
 * Picks the app's files directory. It uses app-specific external storage when media is mounted,
 * otherwise the internal filesDir.
 */
package com.garreno.readability.reading.epub.utils

import android.os.Environment
import com.garreno.readability.ui.ReadabilityApplication
import java.io.File

object StorageUtils {
    fun getAppFilesDir(): File? {
        val cacheDir: File? = if (Environment.MEDIA_MOUNTED ==
                Environment.getExternalStorageState()) {
            // getExternalFilesDir can return null, which is why the result is a File?.
            ReadabilityApplication.appInstance!!.applicationContext.getExternalFilesDir(null)

        } else {
            ReadabilityApplication.appInstance!!.applicationContext.filesDir
        }
        return cacheDir
    }
}
