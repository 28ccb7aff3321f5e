/*
 * Shows a paged list of the books a reader has read between two dates passed in the intent,
 * sortable in either order. onCreate reads the extras, sets up the top bar and reader background,
 * and wires the sort buttons. It then requests the first page from ReadingReportViewModel and
 * observes readBooksResult. Later pages are requested from a scroll listener. The isLoading and
 * isLastPage flags, shared by that listener and the observer, stop it from sending a request while
 * one is pending or once the adapter holds totalCount books.
 */
package com.garreno.readability.readingreport

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.home.bookreport.BookReportAdapter
import com.garreno.readability.parentmode.model.CustomReportModel
import com.garreno.readability.starsandbadges.model.ReadBooksResponseModel
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.customviews.CustomTopBar
import com.garreno.readability.ui.customviews.ReadingBackgroundView
import com.garreno.readability.utils.TalsanoHelper
import java.io.Serializable

class ReadingReportActivity : AppCompatActivity() {

    private lateinit var viewModel: ReadingReportViewModel
    /**
     * Current sort order, true for ascending; it is passed to every getReadBooks call, so the view
     * model's own copy follows it.
     */
    private var fromAtoZ = true
    private lateinit var booksReportAdapter: BookReportAdapter
    /**
     * True from the moment a request is sent until the observer receives a value; the scroll
     * listener sends nothing while it is set.
     */
    private var isLoading = false
    /**
     * Set by the observer once the adapter's list size equals the server's totalCount.
     */
    private var isLastPage = false
    /**
     * Both dates come from intent extras and may be null; the view model turns null into an empty
     * string.
     */
    private var startDate: String? = ""
    private var endDate: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reading_report)

        viewModel = ViewModelProvider(this).get(ReadingReportViewModel::class.java)

        startDate = intent.getStringExtra("start_date")
        endDate = intent.getStringExtra("end_date")
        val intentExtra = intent.getSerializableExtra("child_report")

        setReaderData()

        findViewById<CustomTopBar>(R.id.top_bar).setTitle(getString(R.string.reading_report_title))
        findViewById<CustomTopBar>(R.id.top_bar).setListener(object : CustomTopBar.TopBarListener {
            override fun onBackClick() {
                onBackPressed()
            }

            override fun onSettingsClick() {
            }
        })

        // With a CustomReportModel extra, the chart title is shown as the interval. Any other
        // value, or none, hides the interval text and replaces the title set above.
        if (intentExtra is CustomReportModel) {
            findViewById<TextView>(R.id.time_interval_text).text =
                intentExtra.data?.summary?.chartTitle
        } else {
            findViewById<TextView>(R.id.time_interval_text).visibility = View.GONE
            findViewById<CustomTopBar>(R.id.top_bar).setTitle(getString(R.string.book_read_text))
        }

        initUI(savedInstanceState)

        booksReportAdapter = BookReportAdapter(this)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.read_books_list).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.read_books_list).addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            ).apply {
                setDrawable(ContextCompat.getDrawable(this@ReadingReportActivity,R.drawable.simple_item_decoration)!!)
            }
        )
        findViewById<RecyclerView>(R.id.read_books_list).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                if (!isLoading && !isLastPage) {
                    // Fires when the last child reaches the end of the list. For example, 4
                    // visible rows starting at position 6 of 10 gives 4 + 6 = 10 >= 10, so the
                    // next page loads. A first page with fewer than 10 items never triggers
                    // paging, and position -1 (no rows laid out) is excluded.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= 10) {
                        isLoading = true
                        booksReportAdapter.addLoader() // update the list object in the Adapter
                        viewModel.getReadBooks(
                            startDate,
                            endDate,
                            fromAtoZ
                        ) // this will change the live data list and trigger observer
                    }
                }
            }
        })
        findViewById<RecyclerView>(R.id.read_books_list).adapter = booksReportAdapter
        // Set before the first request so a scroll event during the initial load does not start a
        // second one.
        isLoading = true
        booksReportAdapter.addLoader() // update the list object in the Adapter
        // isFirstPage makes the view model restart at page 1, even when a view model that outlived
        // a recreated screen has already advanced nextPage.
        viewModel.getReadBooks(
            startDate,
            endDate,
            fromAtoZ,
            isFirstPage = true
        ) // this will change the live data list and trigger observer

        // Values that are not ReadBooksResponseModel end the request and remove the loader row.
        viewModel.readBooksResult.observe(this@ReadingReportActivity) {
            if (it !is ReadBooksResponseModel) {
                isLoading = false
                booksReportAdapter.removeLoader()
            } else {
                isLoading = false
                booksReportAdapter.removeLoader()

                // Page 1 replaces the list (first load or after a sort change); later pages are
                // appended.
                if (it.data.pageIndex == 1) {
                    booksReportAdapter.setBooksList(it.data.recordList)
                } else {
                    booksReportAdapter.addNewBooks(it.data.recordList)
                }
                // Checked after removeLoader and the list update. For example, 20 shown of
                // totalCount 35 keeps paging, while 35 of 35 stops it.
                isLastPage = booksReportAdapter.getListSize() == it.data.totalCount
            }
        }

    }

    /**
     * Acts only when the "reader" extra is a Reader: it records the view event with the reader's
     * full name and passes the image and name to the background view.
     */
    private fun setReaderData(){
        val reader: Serializable? = intent.getSerializableExtra("reader")
        if (reader is Reader){
            TrackingHelper.trackEvent("parent_mode_reading_report_view",reader.fullName)
            findViewById<ReadingBackgroundView>(R.id.background_container)
                .setChildImage(reader.imageurlv2,reader.fullName)
        }
    }

    /**
     * Wires the two sort buttons as a toggle pair. On a fresh start, ascending is marked selected
     * with the fontRegular typeface; after recreation this initial styling is skipped.
     */
    private fun initUI(savedInstanceState: Bundle?) {
        val fontRegular = ResourcesCompat.getFont(this, R.font.nunito_bold)
        val fontLight = ResourcesCompat.getFont(this, R.font.nunito_light)
        if (savedInstanceState == null) {
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).isSelected = true
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).setTypeface(fontRegular)
        }
        findViewById<ClickAnimatedButton>(R.id.sort_ascending).setOnClickListener {
            // A tap on the order already active returns early, so no request is sent and the
            // styling stays. Otherwise the view model sees the changed order and restarts at page
            // 1, whose result replaces the list.
            if(!fromAtoZ) {
                fromAtoZ = true
                viewModel.getReadBooks(startDate, endDate, fromAtoZ)
            }else return@setOnClickListener
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).isSelected = true
            findViewById<ClickAnimatedButton>(R.id.sort_descending).isSelected = false

            findViewById<ClickAnimatedButton>(R.id.sort_ascending).setTypeface(fontRegular)
            findViewById<ClickAnimatedButton>(R.id.sort_descending).setTypeface(fontLight)
        }
        findViewById<ClickAnimatedButton>(R.id.sort_descending).setOnClickListener {
            if(fromAtoZ){
                // The call runs before fromAtoZ is cleared; the view model compares against its
                // own stored order, so it still resets to page 1.
                viewModel.getReadBooks(startDate, endDate, false)
            fromAtoZ = false
            }else return@setOnClickListener
            findViewById<ClickAnimatedButton>(R.id.sort_ascending).isSelected = false
            findViewById<ClickAnimatedButton>(R.id.sort_descending).isSelected = true

            findViewById<ClickAnimatedButton>(R.id.sort_ascending).setTypeface(fontLight)
            findViewById<ClickAnimatedButton>(R.id.sort_descending).setTypeface(fontRegular)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The survey is requested after the default back handling has run.
        TalsanoHelper.showSurveyWithTraits("reportreadsurvey")
    }

}
