/*
 * Shows a reader's library as a three-column grid of book covers, loads more books as the user
 * scrolls, and opens a book screen on tap. onCreate sets up the grid and scroll listener, reads
 * the reader extra and requests page 1. getBooks marks a load in progress and calls the view
 * model. The libraryBooksResult and errorMessage observers clear that flag and the loader row.
 * initBooksList turns each page into BookReportModel items, passes them to the adapter and updates
 * isLastPage and nextPage, which decide whether scrolling requests another page.
 */
package com.garreno.readability.booklibrary

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.bookhome.BookActivity
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.general.AuthAndroidBaseActivity
import com.garreno.readability.general.AuthBaseAndroidViewModel
import com.garreno.readability.home.bookreport.BookReportModel
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.customviews.CustomTopBar
import com.garreno.readability.ui.customviews.ReadingBackgroundView
import java.io.Serializable
import androidx.lifecycle.ViewModelProvider

class BookLibraryActivity : AuthAndroidBaseActivity(), BooksAdapter.OnBookClickListener {

    private lateinit var viewModel: BookLibraryViewModel
    private lateinit var adapter: BooksAdapter
    /**
     * Set by getBooks and cleared by both observers; while true, scrolling cannot start another
     * request.
     */
    var isLoading = false
    /**
     * Becomes true once the loaded page index equals the page count; after that no more pages are
     * requested.
     */
    var isLastPage = false
    private var booksList: ArrayList<BookReportModel>? = null
    private var fromAtoZ: Boolean = true
    private var reader: Reader? = null
    /**
     * Page the scroll listener requests next; set to the loaded page index plus one.
     */
    var nextPage = 1

    companion object {
        /**
         * Scroll paging starts only once the list holds at least this many items, so a first page
         * shorter than this never triggers another request.
         */
        private const val PAGE_SIZE = 30
    }

    override fun initViewModel(): AuthBaseAndroidViewModel {
        viewModel = ViewModelProvider(this).get(BookLibraryViewModel::class.java)
        return viewModel
    }

    override fun onBookClick(book: BookReportModel) {
        val intent = Intent(this, BookActivity::class.java)
        intent.putExtra("book_id", book.bookId)
        intent.putExtra("book_name", book.bookTitle)
        intent.putExtra("reader", reader as Serializable?)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // booksList is set only after a page has loaded, so no refresh happens before the first
        // result.
        if (booksList != null) {
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_library)
        setViewModel()

        findViewById<CustomTopBar>(R.id.top_bar).setTitle("Library")
        findViewById<CustomTopBar>(R.id.top_bar).setTransparentBackground()
        findViewById<CustomTopBar>(R.id.top_bar).findViewById<ImageView>(R.id.back_button)
            .setOnClickListener { onBackPressed() }

        val gridLayoutManager = GridLayoutManager(this, 3)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Type 0 takes one of the three columns; type 1 spans the full row.
                return when (adapter.getItemViewType(position)) {
                    0 -> 1
                    1 -> gridLayoutManager.spanCount
                    else -> -1
                }
            }
        }
        findViewById<RecyclerView>(R.id.books_list).layoutManager = gridLayoutManager
        // Loads the next page once the end of the list is reached
        val scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = gridLayoutManager.childCount
                val totalItemCount = gridLayoutManager.itemCount
                val firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition()
                // Example: 12 visible children starting at position 20 with 30 items gives 32 >=
                // 30, so the next page is requested; with 25 items nothing happens because 25 <
                // PAGE_SIZE.
                if (!isLoading && !isLastPage) {
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= PAGE_SIZE) {
                        getBooks(nextPage)
                    }
                }
            }
        }
        findViewById<RecyclerView>(R.id.books_list).addOnScrollListener(scrollListener)
        adapter = BooksAdapter(this, this)
        findViewById<RecyclerView>(R.id.books_list).adapter = adapter

        // The first request and everything else that needs a reader runs only when the extra is a
        // Reader; otherwise the list stays empty and the scroll check never passes.
        if (intent.getSerializableExtra("reader") != null && intent.getSerializableExtra("reader") is Reader) {
            reader = intent.getSerializableExtra("reader") as Reader
            findViewById<ReadingBackgroundView>(R.id.background_view).setChildImage(
                reader!!.imageurlv2, reader!!.fullName
            )
            getBooks()
            TrackingHelper.trackEvent("reader_library_view", reader!!.fullName)
        }
        // Any payload that is not a LibraryBooksModel shows the empty state, just as a response
        // with no data does.
        viewModel.libraryBooksResult.observe(this) {
            findViewById<RelativeLayout>(R.id.loading).visibility = View.GONE
            isLoading = false
            adapter.removeLoader()
            if (it is LibraryBooksModel) {
                initBooksList(it)
            } else {
                initBooksList(null)
            }
        }
        // On error the loader is hidden and loading is cleared, but the items already shown stay
        // and nextPage is unchanged, so scrolling requests the same page again.
        viewModel.errorMessage.observe(this) {
            isLoading = false
            adapter.removeLoader()
            findViewById<RelativeLayout>(R.id.loading).visibility = View.GONE
        }
    }

    /**
     * Requires a reader with non-null pid and chid, or the !! calls throw. The loader row is added
     * before the request so that the observers can remove it.
     */
    fun getBooks(page: Int = 1) {
        isLoading = true
        adapter.addLoader()
        val map = HashMap<String, Any>()
        map["pid"] = reader?.pid!!
        map["chid"] = reader?.chid!!
        map["page"] = page
        map["format"] = "epub,book"
        viewModel.getLibraryBooks(map)
    }

    private fun initBooksList(childBooks: LibraryBooksModel?) {

        // A null response or null data hides the grid and shows the no-books view, even when
        // earlier pages are already on screen.
        if (childBooks?.data == null) {
            findViewById<LinearLayout>(R.id.books_container).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.no_books_container).visibility = View.VISIBLE
            return
        }
        // Example: pageIndex 2 of pages 3 gives isLastPage false and nextPage 3; pageIndex 3 of 3
        // stops paging.
        isLastPage = childBooks.data.pageIndex == childBooks.data.pages
        nextPage = childBooks.data.pageIndex + 1
        booksList = ArrayList()
        for (book in childBooks.data.booksList) {
            // Missing text fields become empty strings, and the epub flag is true when the remote
            // URL contains ".epub".
            val item = BookReportModel(
                book.coverImageUrl,
                book.bookId,
                book.title,
                book.startTime ?: "",
                book.duration ?: "",
                book.comprehension ?: "",
                book.bookProgress,
                book.accuracy ?: "",
                book.bookRemoteUrl.contains(".epub"),
                book.ePubBookProgress
            )
            booksList!!.add(item)
        }

        adapter.addItems(booksList!!)
        // One decoration for the grid, not one more for each page.
        if (findViewById<RecyclerView>(R.id.books_list).itemDecorationCount == 0) findViewById<RecyclerView>(R.id.books_list).addItemDecoration(
            GridSpacingItemDecoration(
                3, 5, false
            )
        )

    }

    /**
     * On a fresh start ascending is selected and set in bold. Each tap on either button flips
     * fromAtoZ and moves the selection and the bold font to the tapped button.
     */
    fun setSortingUI(savedInstanceState: Bundle?) {
        val bold = ResourcesCompat.getFont(this, R.font.nunito_bold)
        val light = ResourcesCompat.getFont(this, R.font.nunito_light)
        if (savedInstanceState == null) {
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).isSelected = true
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).setTypeface(bold)
        }
        findViewById<ClickAnimatedButton>(R.id.sort_ascending).setOnClickListener {
            fromAtoZ = !fromAtoZ
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).isSelected = true
            findViewById<ClickAnimatedButton>(R.id.sort_descending).isSelected = false
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).setTypeface(bold)
            findViewById<ClickAnimatedButton>(R.id.sort_descending).setTypeface(light)
        }
        findViewById<ClickAnimatedButton>(R.id.sort_descending).setOnClickListener {
            fromAtoZ = !fromAtoZ
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).isSelected = false
            findViewById<ClickAnimatedButton>(R.id.sort_descending).isSelected = true
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).setTypeface(light)
            findViewById<ClickAnimatedButton>(R.id.sort_descending).setTypeface(bold)
        }
    }
}
