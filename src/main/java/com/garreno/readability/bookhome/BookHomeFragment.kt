/*
 * Shows a book's home screen (reader time, cover, book progress) and sends the user on to a
 * reading screen, or to vocabulary practice. For books with an epub config, the continue button
 * first goes through downloadBook. That method reuses a path stored in PrefsConfig under the book
 * id, or a file already in the app's external Downloads folder. Otherwise it enqueues a
 * DownloadManager request, polls its status on an IO coroutine and registers a completion receiver
 * that opens the reader. The fields downloadId, downloadManager, receiver and isFinished are
 * shared by these steps. isFinished stops the polling loop, and cancelDownload tears down the
 * receiver and the download before running its callback.
 */
package com.garreno.readability.bookhome

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.lifecycle.ViewModelProvider

import com.garreno.readability.R
import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.core.utils.PicassoUtil
import com.garreno.readability.general.AuthBaseAndroidViewModel
import com.garreno.readability.general.BaseAndroidAuthFragment
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.reading.ReadingActivity
import com.garreno.readability.reading.epub.SampleReaderActivity
import com.garreno.readability.storytime.StoryTimeActivity
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.customviews.NewLoader
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.StringFormatUtil
import com.garreno.readability.utils.FirebaseHelper
import com.garreno.readability.vocabulary.VocabularyActivity

import java.io.File
import java.io.Serializable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Must be hosted by BookActivity, because onCreateView casts the host activity and most methods
 * read its reader and book data.
 */
class BookHomeFragment : BaseAndroidAuthFragment() {

    private lateinit var viewModel: BookHomeViewModel
    private var bookResponseModel: BookResponseModel? = null
    private lateinit var activity: BookActivity
    /**
     * Id of the download in progress; it is set back to null once the download has succeeded or
     * been consumed, so cancelDownload then has nothing to cancel.
     */
    var downloadId: Long? = null
    private var downloadManager: DownloadManager? = null
    private var receiver: BroadcastReceiver? = null
    /**
     * Read once, when the fragment is constructed, and attached to every download analytics event.
     */
    private val userId = PrefsConfig.getLong("UserId")
    /**
     * Stop flag for the polling loop in setDownloadProgressUploader; the loop exits on its next
     * check after this becomes true.
     */
    var isFinished = false
    /**
     * IO scope used by the polling loop and by the download removal in cancelDownload.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Assigns the lateinit viewModel as well as returning it, so it must run before anything
     * touches viewModel.
     */
    override fun initViewModel(): AuthBaseAndroidViewModel {
        viewModel = ViewModelProvider(this).get(BookHomeViewModel::class.java)
        return viewModel
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_book_home, container, false)

        initViewModel()
        // The rest of the fragment, including setReaderInfo on the next call, depends on this
        // field being set first.
        activity = getActivity() as BookActivity

        root.setReaderInfo()

        bookResponseModel = activity.bookResponseModel
        root.initViews(bookResponseModel)

        // Returning true consumes every touch, so both seek bars only display progress.
        root.findViewById<SeekBar>(R.id.book_home_progress).setOnTouchListener { _, _ -> true }

        root.findViewById<SeekBar>(R.id.duration_seekbar).setOnTouchListener { _, _ -> true }

        // An epub config means the book must be available as a local file; otherwise the reader
        // opens with an empty path.
        root.findViewById<ClickAnimatedButton>(R.id.btn_continue).setOnClickListener {
            if (bookResponseModel?.book?.epubConfig != null) {
                downloadBook(bookResponseModel?.epub?.url)
            } else {
                goToReadingScreen()
            }
        }

        // Captured once when the view is created and defaults to 0 when the book has no id.
        val bookId = bookResponseModel?.book?.bookId ?: 0L
        root.findViewById<LinearLayout>(R.id.vocab_button).setOnClickListener {
            val intent = Intent(requireContext(), VocabularyActivity::class.java)
            intent.putExtra("reader", activity.reader as Serializable)
            intent.putExtra("book_id", bookId)
            startActivity(intent)
            // Leaving for vocabulary stops polling, cancels any running download and restores the
            // continue button.
            isFinished = true
            cancelDownload {
                handleDownloadState(isDownloading = false)
            }
        }
        root.findViewById<TextView>(R.id.copyright_button).setOnClickListener {
            DialogsBuilder.buildCopyrightImageDialog(
                    requireContext(),
                    bookResponseModel?.book?.copyRightImageUrl ?: ""
            )
        }

        viewModel.deleteExistingDecodingGraphs()

        return root
    }

    /**
     * Uses mpd as the seek bar maximum (0 when null) and mpda as its progress, e.g. mpd 30 and
     * mpda 12 give a bar at 12 of 30 with texts "12" and the formatted 30.
     */
    private fun View.setReaderInfo() {
        val reader = activity.reader
        val totalDuration = reader.mpd ?: 0
        this.findViewById<TextView>(R.id.current_duration_text)?.text = "${reader.mpda}"
        this.findViewById<TextView>(R.id.target_duration_text)?.text = getString(R.string.total_time_format, totalDuration)
        this.findViewById<SeekBar>(R.id.duration_seekbar)?.max = totalDuration
        this.findViewById<SeekBar>(R.id.duration_seekbar)?.progress = reader.mpda!!
    }

    /**
     * Does nothing without a model; the title is spoken only when speakingmode is below 2.
     */
    private fun View.initViews(bookResponseModel: BookResponseModel?) {
        bookResponseModel ?: return
        if (activity.reader.speakingmode!! < 2) {
            activity.speakSentence(bookResponseModel.bookTitleVoice)
        }
        this.setBookImage(bookResponseModel.book?.coverImageUrl)
        // Both counters start at the number of words parseWords finds in the chapter text.
        activity.wordCount =
                StringFormatUtil.parseWords(bookResponseModel.bookChapter.text).size
        activity.wordSkipped =
                StringFormatUtil.parseWords(bookResponseModel.bookChapter.text).size
        // Epub-enabled books show their epub progress, all others their regular book progress.
        if (bookResponseModel.book!!.ePubEnabled) {
            this.findViewById<SeekBar>(R.id.book_home_progress).progress =
                    bookResponseModel.book!!.ePubBookProgress
        } else {
            this.findViewById<SeekBar>(R.id.book_home_progress).progress =
                    bookResponseModel.book!!.bookProgress
        }
    }

    fun goToReadingScreen(path: String = "", fileName: String = "") {
        if (path.isNotEmpty()) {
            val cleanPath = path.removeSuffix("/$fileName")
            val file = File(Uri.parse(cleanPath).path!!, fileName)
            if (!file.exists()) {
                // Redownload the file, it might not be available
                PrefsConfig.setString((bookResponseModel?.book?.bookId ?: 0L).toString(), "")
                downloadBook(activity.bookResponseModel?.epub?.url)
                return
            }
        }
        activity.shouldStopTts = false
        if (activity.reader.speakingmode == 0) {
            FirebaseHelper.logEvent(requireContext(), "enter_reading_screen_beginner_mode")
        }
        // speakingmode 2 always opens StoryTimeActivity; otherwise an empty path opens
        // ReadingActivity and a file path opens SampleReaderActivity.
        val readingIntent =
                Intent(
                        requireContext(),
                        if (activity.reader.speakingmode == 2) StoryTimeActivity::class.java
                        else if (path.isEmpty()) ReadingActivity::class.java
                        else SampleReaderActivity::class.java
                )
        // The epub name and path are stored in preferences as well as passed as extras.
        PrefsConfig.setString("epubName", fileName)
        PrefsConfig.setString("epubPath", path)
        readingIntent.putExtra("epubName", fileName)
        readingIntent.putExtra("bookResponseModel", bookResponseModel as Serializable?)
        readingIntent.putExtra("reader", activity.reader as Serializable)
        readingIntent.putExtra("epubPath", path)
        readingIntent.putExtra(
                "epubConfig",
                bookResponseModel?.epub as Serializable?
        )
        // The host activity is finished before the reading screen starts, so back navigation does
        // not return to this screen.
        activity.finish()
        startActivity(readingIntent)
    }

    @SuppressLint("Range")
    private fun downloadBook(downloadPath: String?) {
        // With no URL there is nothing to fetch, so the non-epub reader opens instead.
        if (downloadPath.isNullOrEmpty()) {
            goToReadingScreen("")
            return
        }
        val bookId = bookResponseModel?.book?.bookId ?: 0L
        val localPath = PrefsConfig.getString(bookId.toString())
        // The file name is the last URL segment, e.g. ".../books/abc.epub" gives "abc.epub".
        val fileName = downloadPath.substringAfterLast("/")
        if (localPath.isNullOrEmpty().not()) {
            goToReadingScreen(path = localPath, fileName = fileName)
        } else {
            val checkPath = requireContext().getExternalFilesDir(
                    Environment.DIRECTORY_DOWNLOADS
            )
            val file = File(checkPath, fileName)
            if (file.exists()) {
                goToReadingScreen(path = checkPath?.absolutePath!!, fileName = fileName)
            } else {
                // Switches the UI to its downloading state before the request is enqueued.
                handleDownloadState()
                downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE)
                        as DownloadManager?
                val uri = Uri.parse(downloadPath)
                val request = DownloadManager.Request(uri)
                request.setTitle("Book is downloading")
                request.setDescription("Downloading")
                request.setNotificationVisibility(0)
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
                downloadId = downloadManager?.enqueue(request)
                // The id is persisted, with 0 standing in when enqueue produced no id.
                PrefsConfig.setLong("download_id", downloadId ?: 0L)
                // Polling only updates the progress label; navigation happens in the receiver
                // registered next.
                setDownloadProgressUploader(downloadId, downloadManager)
                registerDownloadReceiver(downloadId, bookId, fileName)
            }
        }
    }

    @SuppressLint("Range")
    private fun setDownloadProgressUploader(
            downloadId: Long?,
            downloadManager: DownloadManager?
    ) {
        downloadManager ?: return
        isFinished = false
        FirebaseHelper.logEvent(
                requireContext(),
                "download_started",
                Bundle().apply {
                    putLong("book_id", bookResponseModel?.book?.bookId ?: 0L)
                    putLong("user_id", userId)
                }
        )
        // Poll the download status until it finishes, fails or is cancelled
        scope.launch {
            while (!isFinished) {
                val query = DownloadManager.Query().setFilterById(downloadId!!)
                val cursor: Cursor = downloadManager.query(query)
                // A download id with no row leaves the loop spinning until isFinished is set
                // elsewhere.
                if (cursor.moveToFirst()) {
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    when (status) {
                        DownloadManager.STATUS_RUNNING -> {

                            // getProgress returns -1 while the total size is unknown, so only
                            // positive percentages reach the label.
                            val progress = getProgress(cursor)
                            if (progress > 0) {
                                // The loop runs on IO, so view updates are posted to the main
                                // dispatcher.
                                CoroutineScope(Dispatchers.Main).launch {
                                    view?.findViewById<TextView>(R.id.download_label_text)?.text =
                                            " $progress%"
                                }
                            }
                        }
                        // Success only logs and stops polling; opening the book is left to the
                        // completion receiver.
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            FirebaseHelper.logEvent(
                                    requireContext(),
                                    "download_completed",
                                    Bundle().apply {
                                        putLong("book_id", bookResponseModel?.book?.bookId ?: 0L)
                                        putLong("user_id", userId)
                                    }
                            )
                            CoroutineScope(Dispatchers.Main).launch {
                                view?.findViewById<TextView>(R.id.download_label_text)?.text =
                                        " 100%"
                            }
                            // Clearing the id turns a later cancelDownload into a plain callback
                            // call.
                            this@BookHomeFragment.downloadId = null
                            PrefsConfig.setLong("download_id", 0L)
                            isFinished = true
                            cursor.close()
                        }
                        DownloadManager.STATUS_FAILED -> {
                            FirebaseHelper.logEvent(
                                    requireContext(),
                                    "download_failed",
                                    Bundle().apply {
                                        putLong("book_id", bookResponseModel?.book?.bookId ?: 0L)
                                        putLong("user_id", userId)
                                    }
                            )
                            PrefsConfig.setLong("download_id", 0L)
                            isFinished = true
                            cursor.close()
                        }
                    }
                }
                cursor.close()
            }
        }
    }

    /**
     * ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so the receiver acts only when the
     * extra matches this id.
     */
    private fun registerDownloadReceiver(
            downloadId: Long?,
            bookId: Long,
            fileName: String
    ) {
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (downloadId == intent?.getLongExtra(
                                DownloadManager.EXTRA_DOWNLOAD_ID,
                                -1
                        )
                ) {
                    //get the path of the file
                    val path = getFileInfo(bookId.toString(), intent)
                    Timber.e("Download path: $path")
                    // An empty local path means no file was recorded, so the continue button is
                    // shown again instead of opening the reader.
                    if (path.isEmpty()) {
                        handleDownloadState(isDownloading = false)
                    } else {
                        this@BookHomeFragment.downloadId = null
                        goToReadingScreen(path = path, fileName = fileName)
                    }
                }
            }
        }
        // register download complete listener
        activity.registerReceiver(
                receiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
    }

    /**
     * Stops polling first; super.onDestroyView runs through the callback, once any download has
     * been torn down.
     */
    override fun onDestroyView() {
        isFinished = true
        cancelDownload {
            super.onDestroyView()
        }
    }

    /**
     * Runs only the callback when no download is tracked. Otherwise it unregisters the receiver
     * (logging the exception if it was not registered), removes the download and clears its stored
     * id on IO, and logs the cancellation. The callback then runs at once, without waiting for the
     * removal.
     */
    private fun cancelDownload(method: () -> Unit = {}) {
        if (downloadManager == null || downloadId == null) {
            method()
            return
        }
        try {
            activity.unregisterReceiver(receiver)
        } catch (e: Exception) {
            Timber.e(e)
        }
        scope.launch {
            downloadManager?.remove(downloadId!!)
            PrefsConfig.setLong("download_id", 0L)
            downloadManager = null
            receiver = null
            cancel()
        }
        FirebaseHelper.logEvent(
                requireContext(),
                "download_cancelled",
                Bundle().apply {
                    putLong("book_id", bookResponseModel?.book?.bookId ?: 0L)
                    putLong("user_id", userId)
                }
        )
        method()
    }

    /**
     * true hides the continue button and shows the downloading container; false does the reverse
     * and clears the percentage label.
     */
    fun handleDownloadState(isDownloading: Boolean = true) {
        view?.findViewById<ClickAnimatedButton>(R.id.btn_continue)?.isGone =
                isDownloading
        view?.findViewById<LinearLayout>(R.id.downloading_container)?.isInvisible =
                isDownloading.not()
        if (isDownloading.not()) {
            view?.findViewById<TextView>(R.id.download_label_text)?.text = ""
        }
    }

    @SuppressLint("Range")
    fun getFileInfo(bookId: String, intent: Intent?): String {
        intent ?: return ""
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
        val downloadManager =
                activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?

        val query = DownloadManager.Query()
        query.setFilterById(downloadId)
        val cursor = downloadManager?.query(query)!!
        var filePath = ""
        if (cursor.moveToFirst()) {
            filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                    ?: ""
        }
        cursor.close()
        PrefsConfig.setString(bookId, filePath)
        return filePath
    }

    /**
     * Closes the cursor it is given. For example, total_size 2,000,000 and bytes_so_far 500,000
     * give 500,000 * 100 / 2,000,000 = 25; an unknown or zero total gives -1.
     */
    @SuppressLint("Range")
    private fun getProgress(cursor: Cursor): Int {
        var totalSize: Long = -1
        var downloaded: Long = 0
        if (cursor.moveToFirst()) {
            val totalBytes = cursor.getLong(cursor.getColumnIndex("total_size"))
            if (totalBytes > 0) {
                totalSize = cursor.getLong(cursor.getColumnIndex("total_size"))
                downloaded = cursor.getLong(cursor.getColumnIndex("bytes_so_far"))
                cursor.close()
                return (downloaded * 100 / totalSize).toInt()
            }
        }
        cursor.close()
        return -1
    }

    /**
     * Books without a cover URL keep the layout's default image; otherwise the image loads with a
     * transparent placeholder and the loader view.
     */
    private fun View.setBookImage(coverImageUrl: String?) {
        if (coverImageUrl.isNullOrEmpty()) return
        PicassoUtil.populateUrlImage(
            coverImageUrl,
            R.color.transparent,
            this.findViewById<ImageView>(R.id.book_image),
            this.findViewById<NewLoader>(R.id.image_loading_animation)
        )
    }
}
