/*
 * Shows a book's home screen for one reader. It reads the book id and reader from the launching
 * intent, asks the view model for book data keyed by user, child and book, and swaps in
 * BookHomeFragment once data arrives. The bookData observer finishes the activity when the result
 * isn't a BookResponseContainerModel or carries no book. The activity also holds internal fields
 * (bookId, reader, bookResponseModel, word counters) visible to the rest of the module, a
 * per-child speech playback speed read from preferences, and a loading overlay with a download
 * progress label.
 */
package com.garreno.readability.bookhome

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.R
import com.garreno.readability.core.data.model.response_model.BookResponseContainerModel
import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.core.view_models.BookHomeViewModel
import com.garreno.readability.general.AuthAndroidBaseActivity
import com.garreno.readability.general.AuthBaseAndroidViewModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.ui.customviews.CustomTopBar
import com.garreno.readability.ui.customviews.ReadingBackgroundView
import timber.log.Timber

class BookActivity : AuthAndroidBaseActivity(){

    /**
     * Assigned in initViewModel, which onCreate calls before any use; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel : BookHomeViewModel

    override fun initViewModel(): AuthBaseAndroidViewModel {
        viewModel = ViewModelProvider(this).get(BookHomeViewModel::class.java)
        return viewModel
    }

    private var historyView: Boolean = false

    private var childId: Long = 0
    internal var bookId: Long = 0
    internal var wordCount = 0
    internal var wordSkipped = 0
    internal lateinit var reader: Reader
    internal var bookResponseModel: BookResponseModel? = null
    /**
     * Default speed for spoken feedback, replaced by a stored per-child Float in
     * getChildPlaybackSpeed.
     */
    private var playbackSpeed: Float = 0.95f
    /**
     * Public so other code can clear it and keep speech running through onPause.
     */
    var shouldStopTts = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book)
        initViewModel()

        // Defaults to 0 when the extra is absent; the id inside the returned book overwrites it
        // later.
        bookId = intent.getLongExtra("book_id", 0)
        // Throws if the "reader" extra is missing or not a Reader.
        reader = intent.getSerializableExtra("reader") as Reader

        findViewById<CustomTopBar>(R.id.top_bar).setTitle(intent.getStringExtra("book_name"))
        // The !! throws when chid is null; childId is needed both for the request map and for the
        // speed preference key.
        childId = reader.chid!!
        findViewById<CustomTopBar>(R.id.top_bar).setTitle(intent.getStringExtra("book_name"))
        findViewById<CustomTopBar>(R.id.top_bar).setTransparentBackground()
        findViewById<CustomTopBar>(R.id.top_bar).findViewById<ImageView>(R.id.back_button).setOnClickListener { onBackPressed() }
        findViewById<ReadingBackgroundView>(R.id.background_view).setChildImage(reader.imageurlv2, reader.fullName)
        // Runs after childId is set, since the preference key includes it.
        getChildPlaybackSpeed()
        viewModel.bookData.observe(this) {
            // The overlay is hidden on every emission, including ones that end in finish().
            findViewById<RelativeLayout>(R.id.loading).visibility = View.GONE
            if (it is BookResponseContainerModel) {
                bookResponseModel = it.data
                if (bookResponseModel?.book == null) {
                    finish()
                    return@observe
                }
                bookResponseModel?.book?.title?.let { title ->
                    findViewById<CustomTopBar>(R.id.top_bar).setTitle(title)
                }
                bookResponseModel?.let { bookResponseModel ->
                    bookResponseModel.book?.let { book ->
                        bookId = book.bookId
                    }
                }

                showBookHomeFragment()
            } else {
                finish()
            }
        }

        viewModel.getBookData(selectedBookData(bookId))
    }

    /**
     * Builds the request map with Long values: for bid 42 it yields pid = stored UserId, chid =
     * childId, bid = 42, bcid = 0, pageid = 0 and attempt = 1. It also resets historyView to false
     * as a side effect.
     */
    private fun selectedBookData(bid : Long = 0): HashMap<String, Any> {
        val data = HashMap<String, Any>()
        historyView = false

        data["pid"] = PrefsConfig.getLong("UserId")
        data["chid"] = childId
        data["bid"] = bid
        data["bcid"] = 0L
        data["pageid"] = 0L
        data["attempt"] = 1L
        return data
    }

    private fun showBookHomeFragment() {
        val bookHomeFragment = BookHomeFragment()
         navigateToFragment(bookHomeFragment, R.id.fragment_container)
    }




    private fun navigateToFragment(fragment: Fragment, containerId: Int, bundle: Bundle? = null) {
        if (bundle != null) {
            fragment.arguments = bundle
        }
        // Replaces the container's content without addToBackStack, so this transaction adds no
        // back stack entry.
        supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
    }

    override fun onBackPressed() {
        // Pops a fragment when the back stack has entries, otherwise falls back to the default
        // back handling.
        if (supportFragmentManager.backStackEntryCount == 0) super.onBackPressed()
        else supportFragmentManager.popBackStackImmediate()
    }


    /**
     * Function to play spoken response and give auditory feedback
     *
     * @param sentence is the response to be spoken
     */
    internal fun speakSentence(sentence: String) {
        Timber.e("speak this : $sentence")
        // Passes the current playbackSpeed, so a stored per-child speed applies to every sentence.
        viewModel.speakWord(sentence, playbackSpeed)
    }


    override fun onPause() {
        super.onPause()
        // Speech is stopped on every pause unless shouldStopTts was cleared beforehand.
        if (shouldStopTts) {
            viewModel.stopTTS()
        }
    }


    private fun getChildPlaybackSpeed() {
        // The key joins a fixed prefix with childId, e.g. childId 7 reads "ttsPlaybackSpeed7"; a
        // missing or non-Float value keeps the 0.95 default.
        val speed = PrefsConfig.getObject("ttsPlaybackSpeed" + childId)
        if (speed != null && speed != 0) {
            if (speed is Float) {
                playbackSpeed = speed
            }
        }
    }

    fun showLoading(){
        findViewById<RelativeLayout>(R.id.loading).visibility = View.VISIBLE
    }

    fun hideLoading(){
        findViewById<RelativeLayout>(R.id.loading).visibility = View.GONE
    }

    fun updateLoadingProgress(progress: Int) {
        // The label shows while progress is below 100 and hides from 100 up, but the text is set
        // either way; e.g. 42 gives "Downloading" and "42%" on two lines.
        findViewById<TextView>(R.id.download_progress_text).visibility =
            if (progress < 100) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.download_progress_text).text = "Downloading \n$progress%"
    }

    interface TtsSttInitializer {
        fun initiateProcess()
    }

}
