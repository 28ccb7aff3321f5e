/*
 * Deletes leftover directories from the app's private data directory on an IO coroutine tied to
 * the view model's scope. Only top-level entries whose name contains a fixed marker are chosen,
 * and each one is removed depth first.
 */
package com.garreno.readability.bookhome

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.garreno.readability.general.AuthBaseAndroidViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BookHomeViewModel(application: Application): AuthBaseAndroidViewModel(application) {

  private val mContext: Application = application

  fun deleteExistingDecodingGraphs() {
    viewModelScope.launch(Dispatchers.IO) {
      val rootPath = mContext.applicationInfo.dataDir
      findDirsAndDelete(rootPath)
    }
  }

  private fun findDirsAndDelete(rootPath: String) {
    val rootDir = File(rootPath)
    // listFiles returns null when the path can't be listed, and the safe call below turns that
    // into a no-op.
    val dirs = rootDir.listFiles { file ->
      file.name.contains("-keenAK1mPron3-nnet3chain-en-us")
    }
    dirs?.forEach { deleteRecursive(it) }
  }

  private fun deleteRecursive(fileOrDir: File?) {
    if (null == fileOrDir) {
      return
    }

    if (fileOrDir.isDirectory) {
      // Children go first because File.delete fails on a non-empty directory; when the listing is
      // null, the delete below may fail and its false result is ignored.
      val files = fileOrDir.listFiles()
      if (null != files) {
        for (file in files) {
          deleteRecursive(file)
        }
      }
    }
    fileOrDir.delete()
  }

}
