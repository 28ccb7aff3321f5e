/*
 * Presenter that prepares one EPUB book for the reader. onCreatingView works out the book's local
 * File, copies the book from app assets if that file is missing, and only then runs the base setup
 * and sets the reader theme. The epub manager opens documentFile by its absolute path, so this
 * order puts the file in place before the base setup runs.
 */
package com.garreno.readability.reading.epub

import android.net.Uri
import android.os.Bundle
import com.garreno.readability.R
import com.garreno.readability.reading.epub.epub.SampleEpubManager
import com.garreno.readability.reading.epub.model.epub.IBaseEpubManager
import com.garreno.readability.reading.epub.presenter.reader.BaseReaderPresenter
import com.garreno.readability.reading.epub.presenter.reader.IBaseReaderPresenter
import com.garreno.readability.reading.epub.view.base.IBaseView
import com.garreno.readability.reading.epub.view.reader.IBaseReaderView
import java.io.File
import org.apache.commons.io.FileUtils

open class SampleReaderPresenter(private var bookName: String? = "alice",
                            private var bookPath: String = ""
) : BaseReaderPresenter<IBaseReaderView, IBaseEpubManager>(), IBaseReaderPresenter {

    companion object {
        private const val DOCUMENT_FILE_NAME: String = "alice.epub"
    }

    override fun onCreatingView(view: IBaseView, savedInstanceState: Bundle?) {
        // Strips a trailing "/bookName" to get the folder: "/books/alice" with the name "alice"
        // gives "/books".
        val bookDirectory = bookPath.removeSuffix("/$bookName")
        // A null or empty name falls back to the bundled "alice.epub" asset.
        bookName = if (bookName.isNullOrEmpty()) DOCUMENT_FILE_NAME else bookName.toString()
        // An empty bookPath puts the book in the app cache directory; otherwise the file sits in
        // the path part of the folder URI.
        documentFile = if (bookPath.length == 0) File(getAppContext().cacheDir, bookName!!) else File(Uri.parse(bookDirectory).path!!, bookName!!)
        copySdkDocumentationFromAssetsIfNeed()

        super.onCreatingView(view, savedInstanceState)

        val readerView = view as IBaseReaderView
        readerView.setReaderTheme(R.style.AppTheme_Base)
        this.readerView = readerView
    }


    private fun copySdkDocumentationFromAssetsIfNeed() { // region Private methods

        // Copies only when the file is known to be missing; a null documentFile skips the copy.
        // The asset is opened by bookName, so that name must match an asset file.
        if (documentFile?.exists() == false) {
            val assetManager = getAppContext().assets
            val inputStream = assetManager.open(bookName!!)

            // Copy the book from the assets directory to the document file.
            FileUtils.copyInputStreamToFile(inputStream, documentFile)
        }
    } // endregion

    override fun createEpubManager(): SampleEpubManager {
        return SampleEpubManager(documentFile?.absolutePath, BaseEpubManagerEventsImpl(), getAppContext())
    }
}
