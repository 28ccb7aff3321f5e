/*
 * Shows a child reader's dashboard: up to three readers, a carousel of books in progress, and
 * buttons that open reading, the library, vocabulary and badges. Each onResume loads the readers
 * through ReaderRepository, and onReaderList keeps the first three and gives them to the
 * TopReadersContainer. The updateUIData override maps a selection index to a reader, stores its
 * chid and requests that day's status. In the view model, dayStatusResult is converted into
 * inProgressBooks, which fills the carousel. Carousel picks set the shared bookId, bookTitle and
 * progress bar, and the intents read these fields together with selectedReader.
 */
package com.garreno.readability.childmode

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.addreader.AddReaderActivity
import com.garreno.readability.bookhome.BookActivity
import com.garreno.readability.booklibrary.BookLibraryActivity
import com.garreno.readability.core.data.model.daystatus.DayStatusModel
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.core.data.models.responsemodels.ReaderListResponseModel
import com.garreno.readability.general.BaseAuthFragment
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.home.bookreport.BookReportModel
import com.garreno.readability.home.books.ReadBooksAdapter
import com.garreno.readability.infra.apiservices.callback.RestApiCallback
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.repository.ReaderRepository
import com.garreno.readability.reading.congrats.BookActionResponse
import com.garreno.readability.reading.congrats.BookActionResponseModel
import com.garreno.readability.reading.congrats.CongratsActivity
import com.garreno.readability.reading.congrats.EarnedBadgeModel
import com.garreno.readability.reading.congrats.EarnedStarModel
import com.garreno.readability.starsandbadges.badges.BadgesActivity
import com.garreno.readability.starsandbadges.model.BadgeModel
import com.garreno.readability.starsandbadges.model.BadgeResponseModel
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.customviews.TimeMachineTransformer
import com.garreno.readability.ui.customviews.TopReadersContainer
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.vocabulary.VocabularyActivity
import com.gtomato.android.ui.widget.CarouselView
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Also acts as the TopReadersContainer listener, so reader selection, badge taps and add-reader
 * requests arrive through the override methods below.
 */
class ChildDashboardFragment : BaseAuthFragment(), TopReadersContainer.TopReadersListener {

    companion object {
        /**
         * Pattern for the dayDate request parameter: two-digit month, two-digit day, four-digit
         * year, separated by hyphens.
         */
        private const val DATE_FORMAT = "MM-dd-yyyy"
    }

    private lateinit var viewModel: ChildDashboardViewModel
    private lateinit var loadingView: View
    /**
     * Assigned only in onReaderList. updateUIData reads it, so a reader list must have arrived
     * first, or the lateinit access throws.
     */
    private lateinit var readers: Array<Reader>
    /**
     * Stays 0 until a carousel item is selected or clicked. It is sent as "book_id" to
     * BookActivity.
     */
    var bookId: Long = 0L
    private lateinit var booksCarousel: CarouselView
    /**
     * Null until updateUIData resolves a reader. While it is null, startReading and getDayStatus
     * return without doing anything.
     */
    private var selectedReader: Reader? = null

    /**
     * Created on first access in onCreateView. The first callback only updates bookId, bookTitle
     * and the progress bar; the second also opens the book through startReading.
     */
    private val itemAdapter: ReadBooksAdapter by lazy {
        ReadBooksAdapter(
            { _, item ->
                bookId = item.bookId; bookTitle = item.bookTitle
                // EPUB books report progress in a separate field, so the value shown depends on
                // isEpub.
                val progress = if (item.isEpub) item.epubProgress else item.bookProgress
                ViewUtils.setViewProgress(
                    view?.findViewById<SeekBar>(R.id.book_progress),
                    progress
                )

            },
            { item -> bookId = item.bookId; bookTitle = item.bookTitle; startReading() }
        )
    }

    var bookTitle: String = ""

    override fun initViewModel(): BaseViewModel {
        // Scoped to this fragment, so LiveData values survive configuration changes while the
        // fragment exists.
        viewModel = ViewModelProvider(this).get(ChildDashboardViewModel::class.java)
        return viewModel
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_child_dashboard, container, false)
        setViewModel()

        // Must be assigned here before any showLoader or hideLoader call, because both read it
        // without a check.
        loadingView = view.findViewById<RelativeLayout>(R.id.loading_books)

        // The progress bar is display-only, so all touches are consumed
        val seekBar = view.findViewById<SeekBar>(R.id.book_progress)
        seekBar.setOnTouchListener { _, _ -> true }

        view.findViewById<TopReadersContainer>(R.id.top_readers).setListener(this)
        view.findViewById<TopReadersContainer>(R.id.top_readers).showDailyProgresses()
        view.findViewById<LinearLayout>(R.id.vocabulary_container).setOnClickListener {
            val intent = Intent(requireContext(), VocabularyActivity::class.java)
            // The cast to a nullable Serializable lets the extra be null when no reader is
            // selected yet.
            intent.putExtra("reader", selectedReader as Serializable?)
            startActivity(intent)
        }
        view.findViewById<LinearLayout>(R.id.more_books).setOnClickListener {
            val intent = Intent(activity, BookLibraryActivity::class.java)
            // dayStatusResult can hold values of other types, so the library only receives the
            // book data when it is an actual DayStatusModel.
            if(viewModel.dayStatusResult.value != null && viewModel.dayStatusResult.value is DayStatusModel)
                intent.putExtra("child_books", viewModel.dayStatusResult.value as Serializable)
            intent.putExtra("reader", selectedReader as Serializable?)
            startActivity(intent)
        }
        view.findViewById<ClickAnimatedButton>(R.id.start_reading).setOnClickListener {
            startReading()
        }

        booksCarousel = view.findViewById(R.id.in_progress_books)
        booksCarousel.setTransformer(TimeMachineTransformer())
        booksCarousel.setAdapter(itemAdapter)
        itemAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
        })

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are attached here because viewLifecycleOwner exists only once the view has
        // been created.
        setObservers()
    }

    private fun goToCongratsScreen() {
        val earnedStars: ArrayList<EarnedStarModel> = ArrayList()
        val readBookStar =
            EarnedStarModel(1, 1, "Great Work!", "You have finished reading one more book and earned", "read-book")
        val accuracyStar =
            EarnedStarModel(1, 2, "Great Work!", "You have finished reading one more book with 95% accuracy and earned", "accuracy-bouns")

        val badge = EarnedBadgeModel(1, "", "Sef Badge", 1, true, 5)
        earnedStars.add(readBookStar)
        earnedStars.add(accuracyStar)

        val stars = 5

        val bookActionResponseModel = BookActionResponseModel(stars, earnedStars, listOf(badge))
        val bookActionResponse = BookActionResponse(bookActionResponseModel)

        val intent = Intent(requireContext(), CongratsActivity::class.java)
        intent.putExtra("reader", selectedReader as Serializable?)
        intent.putExtra("action_response", bookActionResponse as Serializable)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the reader list and day status are fetched again each time the
        // fragment comes back to the foreground.
        getReaderList()
    }

    private fun setObservers() {
        // The first link in the chain: a valid day status is converted into the inProgressBooks
        // list observed below.
        viewModel.dayStatusResult.observe(viewLifecycleOwner, { dayStatusModel ->
            if (dayStatusModel is DayStatusModel)
                viewModel.convertToBooksViewModel(dayStatusModel)
        })

        viewModel.inProgressBooks.observe(
            viewLifecycleOwner,
            { books -> setUpperBooksView(books); hideLoader() })
        viewModel.errorMessage.observe(viewLifecycleOwner, { _ -> hideLoader() })

        viewModel.badgeResponse.observe(viewLifecycleOwner, {
            if (it is BadgeResponseModel) {
                // Cleared before the badge screen opens, so a later observer attachment does not
                // receive the same response and open BadgesActivity again.
                viewModel.badgeResponse.postValue(null)
                showBadgeActivity(it.data)
            }
        })
    }

    internal fun startReading() {
        if (selectedReader == null) return
        val intent = Intent(activity, BookActivity::class.java)
        intent.putExtra("book_id", bookId)
        intent.putExtra("book_name", bookTitle)
        intent.putExtra("reader", selectedReader as Serializable?)
        startActivity(intent)
    }

    private fun setUpperBooksView(books: List<BookReportModel>?) {
        // A null or empty list leaves the carousel's previous items unchanged.
        if (books.isNullOrEmpty()) return
        itemAdapter.setItems(books)
        // Starts on the newest entry; with four books, this scrolls to position 3.
        booksCarousel.scrollToPosition(books.lastIndex)

        booksCarousel.setOnItemSelectedListener(object : CarouselView.OnItemSelectedListener {
            override fun onItemSelected(
                carouselView: CarouselView, position: Int,
                adapterPosition: Int, adapter: RecyclerView.Adapter<*>
            ) {

                // Guards the cast so getItem is only called on the expected adapter type.
                if (adapter !is ReadBooksAdapter) return
                val item = adapter.getItem(position)
                bookId = item.bookId
                bookTitle = item.bookTitle
                val progress = if (item.isEpub) item.epubProgress else item.bookProgress
                // Mirrors the adapter's first callback, with the same EPUB rule for choosing the
                // progress value.
                view?.findViewById<SeekBar>(R.id.book_progress)?.progress = progress
            }

            override fun onItemDeselected(
                carouselView: CarouselView, position: Int,
                adapterPosition: Int, adapter: RecyclerView.Adapter<*>
            ) {
            }
        })
    }

    private fun getDayStatus() {
        // Returns before showLoader, so no spinner appears when no reader is selected.
        if(selectedReader == null){
            return
        }
        showLoader()
        val parameterMap: HashMap<String, Any> = HashMap()
        // pid is the stored "UserId" and chid is the selected reader's id. The 0 fallback is not
        // reached here because of the guard above.
        parameterMap["pid"] = PrefsConfig.getLong("UserId")
        parameterMap["chid"] = selectedReader?.chid ?: 0L
        val date = Calendar.getInstance().time
        // Formats today's date as month-day-year in the device's default time zone, with ASCII digits.
        val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.US).format(date)
        parameterMap["dayDate"] = dateFormat
        viewModel.getDayStatusData(parameterMap)
    }


    override fun onBadgeClick() {
        showLoader()
        // The loader is hidden in showBadgeActivity once a BadgeResponseModel arrives. If no
        // reader is selected, chid 0 is sent.
        viewModel.getCurrentBadge(selectedReader?.chid ?: 0L)
    }

    private fun showBadgeActivity(badgesList: List<BadgeModel>) {
        // Takes the order of the last earned badge in the list. If no badge is earned, last throws
        // and the id becomes 0. For example, earned flags true, true, false with orders 1, 2, 3
        // give 2.
        val currentBadgeId: Int = try {
            badgesList.last { it.isEarned }.order
        } catch (e: Exception) {
            0
        }

        val badgesIntent = Intent(requireContext(), BadgesActivity::class.java)
        badgesIntent.putExtra("reader", selectedReader as Serializable?)
        val stars = selectedReader?.readerStars ?: 0
        badgesIntent.putExtra("stars_count", stars)
        badgesIntent.putExtra("current_badge_id", currentBadgeId)
        requireContext().startActivity(badgesIntent)
        hideLoader()
    }

    override fun openAddReaderScreen() {
        startActivity(Intent(activity, AddReaderActivity::class.java))
    }

    override fun updateUIData(selectedChild: Int) {
        // A null result, from an empty readers array, leaves the current selection unchanged.
        val selectedReader = getReaderForSelectedView(selectedChild, readers) ?: return
        this.selectedReader = selectedReader

        TrackingHelper.trackEvent(
            "reader_selected",
           this.selectedReader?.fullName ?: ""
        )

        // The !! cannot fail, since the reader was just assigned a non-null value. Its chid is
        // saved as "SelectedKidId".
        PrefsConfig.setLong("SelectedKidId", this.selectedReader?.chid!!)
        getDayStatus()
        Timber.e("Elapsed time on reader: ${this.selectedReader?.mpda} ${this.selectedReader?.mpdaInSeconds}")
    }

    override fun getReaderList() {
        // activity!! requires the fragment to be attached when this is called.
        ReaderRepository.getReadersFromDatabase(activity!!, object : RestApiCallback<ReaderListResponseModel> {
            override fun onResponse(response: ReaderListResponseModel?) {
                // Switches to the main thread because onReaderList changes views. Its activity
                // null check handles a fragment that has detached by the time this runs.
                CoroutineScope(Dispatchers.Main).launch {
                    onReaderList(response?.data)
                }
            }

            override fun onFailure(t: Throwable?) {}
        }, PrefsConfig.getLong("UserId"), true)

    }

    internal fun onReaderList(data: ArrayList<Reader>?) {
        // Missing data or a detached fragment hides the four action views and stops here.
        if (data == null || activity == null) {
            setViewsVisibility(View.INVISIBLE)
            return
        }

        setViewsVisibility(if (data.isEmpty()) View.INVISIBLE else View.VISIBLE)

        // Requires the host to be HomeActivity; any other host would make this cast throw.
        activity?.let { (it as HomeActivity).setReadersList(data) }
        view?.findViewById<TopReadersContainer>(R.id.top_readers)?.updateContainerAlpha(1f)

        // Keeps at most three readers: five readers give indices 0 to 2, and two readers are both
        // kept.
        readers = data.subList(0, if (data.size < 3) data.size else 3).toTypedArray()
        view?.findViewById<TopReadersContainer>(R.id.top_readers)?.updateReaders(readers)
        // Runs with the previous selectedReader, which is fine because only its chid is used. The
        // loop below then swaps in the refreshed object with the same chid, so fields such as
        // readerStars are current.
        getDayStatus()

        readers.forEach {
            if (selectedReader?.chid == it.chid) {
                selectedReader = it
                // Because forEach is inline, this return leaves onReaderList as soon as the match
                // is found.
                return
            }
        }
    }

    /**
     * Applies the same visibility to the four action views. Any view that is not found is passed
     * as null.
     */
    private fun setViewsVisibility(visibility: Int) {
        val views = arrayOf<View?>(
            view?.findViewById(R.id.more_books),
            view?.findViewById(R.id.vocabulary_container),
            view?.findViewById(R.id.start_reading),
            view?.findViewById(R.id.book_progress)
        )
        ViewUtils.setViewsVisibility(visibility, *views)
    }

    override fun showEditOverlay(showCoachmark: Boolean) {
    }

    /**
     * Maps the container's index to an array position: 0 goes to 1, and any other index n goes to
     * n-1, capped at the last reader. With three readers, 0→1, 1→0, 2→1 and 3→2. With one reader,
     * the result is always index 0.
     */
    private fun getReaderForSelectedView(selectedIndex: Int, readers: Array<Reader>): Reader? {
        if (readers.isEmpty()) return null
        if (readers.size == 1) return readers[0]

        val readerIndex = if (selectedIndex == 0) 1 else selectedIndex - 1

        return if (readerIndex >= readers.size) readers.last() else {
            readers[readerIndex]
        }
    }

    private fun showLoader() {
        // The early return skips the assignment when the view already has the wanted state;
        // hideLoader does the same for GONE.
        if (loadingView.visibility == View.VISIBLE) return
        loadingView.visibility = View.VISIBLE
    }

    private fun hideLoader() {
        if (loadingView.visibility == View.GONE) return
        loadingView.visibility = View.GONE
    }

}
