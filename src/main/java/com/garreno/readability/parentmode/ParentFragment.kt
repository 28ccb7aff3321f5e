/*
 * Shows a parent dashboard of reading statistics for one of up to three readers, plus entry points
 * to edit, settings, reader journey, reading report and support chat. A date interval chosen in
 * the spinner or the range picker, and the reader chosen in the top container, go through
 * getReportData into ParentViewModel. Observers registered in onViewCreated turn the view model's
 * LiveData into chart, stats widget and report updates. The readers array and selectedChild are
 * shared by every action, and each one resolves the reader through getReaderForSelectedView. The
 * chat connection status starts an unread-message counter whose count drives a badge on the chat
 * button.
 */
package com.garreno.readability.parentmode

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.garreno.readability.R
import com.garreno.readability.addreader.AddReaderActivity
import com.garreno.readability.core.data.model.daystatus.DayStatusModel
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.core.data.models.responsemodels.ReaderListResponseModel
import com.garreno.readability.core.utils.PicassoUtil
import com.garreno.readability.editreader.EditReaderActivity
import com.garreno.readability.general.BaseAuthFragment
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.infra.apiservices.callback.RestApiCallback
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.repository.ReaderRepository
import com.garreno.readability.onboarding.dialogonboarding.BaseOnboardingDialog
import com.garreno.readability.parentmode.adapter.TimeIntervalAdapter
import com.garreno.readability.parentmode.model.CustomReportModel
import com.garreno.readability.parentmode.model.ItemReportModel
import com.garreno.readability.readingreport.ReadingReportActivity
import com.garreno.readability.settings.ParentReadingSettingsActivity
import com.garreno.readability.starsandbadges.readerjourney.ReaderJourneyActivity
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.BottomStatsWidget
import com.garreno.readability.ui.customviews.ChartCommandWidget
import com.garreno.readability.ui.customviews.ChildChart
import com.garreno.readability.ui.customviews.TopReadersContainer
import com.garreno.readability.ui.dialogs.InfoTextDialog
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DateUtils
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.onItemSelected
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import com.google.android.material.datepicker.MaterialDatePicker
import com.mikhaellopez.circularimageview.CircularImageView

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

import zendesk.chat.Chat
import zendesk.chat.ChatConfiguration
import zendesk.chat.ChatEngine
import zendesk.chat.ConnectionStatus
import zendesk.chat.ObservationScope
import zendesk.chat.PreChatFormFieldStatus
import zendesk.configurations.Configuration
import zendesk.messaging.MessagingActivity
import zendesk.messaging.MessagingConfiguration

class ParentFragment : BaseAuthFragment(), View.OnClickListener,
    TopReadersContainer.TopReadersListener,
    UnreadMessageCounter.UnreadMessageCounterListener {
    /**
     * Created in initViewModel and observed with the view lifecycle in setObservers, so both must
     * run before any report request.
     */
    private lateinit var parentViewModel: ParentViewModel
    private lateinit var childsContainer: TopReadersContainer
    private lateinit var editReaderOverlay: RelativeLayout
    private lateinit var blurView: BlurView
    private lateinit var currentSelectionText: TextView
    /**
     * Index reported by the readers container, not a direct index into readers;
     * getReaderForSelectedView maps it to a reader.
     */
    private var selectedChild: Int = 0
    /**
     * Holds at most the first three readers, set in onReaderList; null until the first list
     * arrives.
     */
    private var readers: Array<Reader>? = null
    private var spinnerAdapter: TimeIntervalAdapter? = null
    private val dateUtils = DateUtils()
    private var loadingView: View? = null
    /**
     * Last report received; the reading report button does nothing while it is null.
     */
    private var customReportModel: CustomReportModel? = null
    private lateinit var chatView: View
    private lateinit var badgeDrawable: BadgeDrawable
    /**
     * Start and end strings of the last requested range, passed as extras when the reading report
     * opens.
     */
    private var rangeDates: Pair<String, String> = Pair("", "")
    /**
     * Spinner labels whose order matters: index 2 is the default interval, the last index opens
     * the date range picker, and the other indices are handed to DateUtils.getRangeDates.
     */
    private val datesArray = arrayOf(
        "Today",
        "Yesterday",
        "This Week",
        "Last Week",
        "This Month",
        "Last Month",
        "Custom"
    )

    /**
     * Reports unread chat counts back through onUnreadCountUpdated, which updates the badge.
     */
    private val unreadMessageCounter: UnreadMessageCounter =
        UnreadMessageCounter(this)

    /**
     * Scope of the chat connection observer, kept so a rebuilt view or onDestroyView can cancel
     * it.
     */
    private var connectionObservationScope: ObservationScope? = null

    override fun initViewModel(): BaseViewModel {
        parentViewModel = ViewModelProvider(this).get(ParentViewModel::class.java)
        return parentViewModel
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_parent_mode, container, false)
        // Sets up the view model before any listener below can request data.
        setViewModel()
        childsContainer =
            view.findViewById(R.id.reader_selection_container);
        childsContainer.setListener(this)
        blurView = view.findViewById(R.id.blurView);
        editReaderOverlay = view.findViewById(R.id.edit_reader_overlay);
        currentSelectionText = view.findViewById(R.id.spinner_selection)
        view.findViewById<View>(R.id.edit_reader_overlay).setOnClickListener(this);
        view.findViewById<View>(R.id.overlay_edit_btn).setOnClickListener(this);
        view.findViewById<View>(R.id.overlay_settings_btn).setOnClickListener(this);
        view.findViewById<View>(R.id.reader_journey_btn).setOnClickListener(this);
        val intervalSelector = view.findViewById<Spinner>(R.id.time_interval_spinner)
        spinnerAdapter =
            context?.let { TimeIntervalAdapter(it, datesArray.toList()) }
        intervalSelector.adapter = spinnerAdapter
        // Starts on "This Week"; the adapter and the label are set by hand to match, since they
        // track the selection themselves.
        intervalSelector.setSelection(2, false)
        spinnerAdapter?.setSelectedPosition(2)
        spinnerAdapter?.notifyDataSetChanged()
        currentSelectionText.text = datesArray[2]
        // Each pick updates the highlighted row and the label, then loads data; a null position
        // falls back to range index 0.
        intervalSelector.onItemSelected { _, _, position, _ ->

            position?.let {
                spinnerAdapter?.setSelectedPosition(it)
                spinnerAdapter?.notifyDataSetChanged()
                currentSelectionText.text = datesArray[position]
            }
            position?.let {
                // Picking "Custom" does not load anything here; loading happens when the picker's
                // positive button is pressed.
                if (datesArray.lastIndex == it) {
                    showDateRangePicker()
                } else {
                    getReportData(dateUtils.getRangeDates(position))
                }
            } ?: run {
                getReportData(dateUtils.getRangeDates(0))
            }
            // An empty name is tracked when no reader is loaded yet.
            val readerName = getSelectedReader()?.fullName?: ""

            TrackingHelper.trackEvent("parent_mode_date_filter",readerName)

        }
        view.findViewById<ImageView>(R.id.info_button_dashboard)
            ?.setOnClickListener {
                // Returns early when the fragment is detached, so the non-null assertion on the
                // string below only runs with a context.
                context
                    ?: return@setOnClickListener
                InfoTextDialog(
                    requireContext(), context?.getString(R.string.parent_dashboard_dialog)!!
                ).show()
            }
        view.findViewById<RelativeLayout>(R.id.spinner_selection_container)
            .setOnClickListener { intervalSelector.performClick() }

        chatView = view.findViewById(R.id.support_chat_floating_button)
        chatView.setOnClickListener {
            showZendeskChat()
        }
        // Needs chatView, so it must follow the lookup above.
        initBadge()
        val chartCommand = view.findViewById<ChartCommandWidget>(R.id.chart_command)
        chartCommand.setOnClicksListener(object : ChartCommandWidget.ChartCommandListener {
            override fun onChartCommandClick(chartCommand: ChartCommandWidget.ChartCommand) {
                val readerName = getSelectedReader()?.fullName ?: ""
                // Each command passes its own index, 0 to 4, to ChildChart.filterByType and tracks
                // a matching event with the reader's name.
                when (chartCommand) {
                    ChartCommandWidget.ChartCommand.DURATION_CHART -> {
                        view.findViewById<ChildChart>(R.id.child_chart)
                            .filterByType(0)
                        TrackingHelper.trackEvent("parent_mode_kpi_view_duration",readerName)
                    }
                    ChartCommandWidget.ChartCommand.ACCURACY_CHART -> {
                        view.findViewById<ChildChart>(R.id.child_chart)
                            .filterByType(1)
                        TrackingHelper.trackEvent("parent_mode_kpi_view_accuracy",readerName)
                    }
                    ChartCommandWidget.ChartCommand.COMPREHENSION_CHART -> {
                        view.findViewById<ChildChart>(R.id.child_chart)
                            .filterByType(2)
                        TrackingHelper.trackEvent("parent_mode_kpi_view_comprehension",readerName)
                    }
                    ChartCommandWidget.ChartCommand.WORDS_MINUTE_CHART -> {
                        view.findViewById<ChildChart>(R.id.child_chart)
                            .filterByType(3)
                        TrackingHelper.trackEvent("parent_mode_kpi_view_wpm",readerName)
                    }
                    ChartCommandWidget.ChartCommand.STORY_TIME_CHART -> {
                        view.findViewById<ChildChart>(R.id.child_chart)
                            .filterByType(4)
                        TrackingHelper.trackEvent("parent_mode_kpi_view_story_time",readerName)
                    }
                    else -> { /** do nothing */
                    }
                }
            }

            override fun onReadingReportClick() {
                // Opens only once a report has arrived, sending it together with the selected
                // reader and the current rangeDates.
                customReportModel?.let {
                    val intent =
                        Intent(
                            context,
                            ReadingReportActivity::class.java
                        )
                    intent.putExtra("child_report", it as Serializable)
                    intent.putExtra("reader", getSelectedReader() as Serializable?)
                    intent.putExtra("start_date", rangeDates.first)
                    intent.putExtra("end_date", rangeDates.second)
                    startActivity(intent)
                }
            }

        })
        showDashboardOnboarding()
        // Cancels any observer left from an earlier view of this fragment, so a recreated view
        // never has two listeners starting the counter.
        connectionObservationScope?.cancel()
        val observationScope = ObservationScope()
        connectionObservationScope = observationScope
        Chat.INSTANCE.providers()?.connectionProvider()
            ?.observeConnectionStatus(observationScope) { connectionStatus ->
                if (connectionStatus == ConnectionStatus.DISCONNECTED) {
                    unreadMessageCounter.startCounter()
                }
            }
        return view
    }

    /**
     * The badge is made once per fragment instance, but is attached again every call because
     * chatView is a new view after each onCreateView.
     */
    private fun initBadge() {
        if (!::badgeDrawable.isInitialized) {
            // Create the badge if it doesn't exist already.
            badgeDrawable = BadgeDrawable.create(chatView.context)
            badgeDrawable.apply {
                isVisible = false
                backgroundColor = ContextCompat.getColor(
                    chatView.context,
                    R.color.badge_color
                )
                badgeGravity = BadgeDrawable.TOP_END
                // Offsets are in pixels, moving the badge in from the top-end corner of the chat
                // button.
                horizontalOffset = 10
                verticalOffset = 10
            }
        }
        BadgeUtils.attachBadgeDrawable(badgeDrawable, chatView)
    }


    /**
     * A count of 0 hides the badge; any other count is shown as the badge number. Both paths
     * reattach the badge so the change is drawn on chatView.
     */
    private fun showBadge(numberToShow: Int) {
        badgeDrawable.apply {
            if (numberToShow == 0) {
                number = 0
                isVisible = false
                BadgeUtils.attachBadgeDrawable(this, chatView)
                return@apply
            }
            number = numberToShow
            isVisible = true
            BadgeUtils.attachBadgeDrawable(this, chatView)
        }

    }

    /**
     * Shows the onboarding dialog once per user: the key joins "dashboardCoach" with the stored
     * user id, so user id 42 gives "dashboardCoach42". School logins never see it.
     */
    private fun showDashboardOnboarding() {
        val isDashboardOnBoardingWatched: Boolean =
            PrefsConfig.getBoolean("dashboardCoach" + PrefsConfig.getLong("UserId"))
        val isSchoolLogin = PrefsConfig.getBoolean("isSchoolLogin")
        if (isSchoolLogin || isDashboardOnBoardingWatched) return
        // The flag is written before the dialog opens, so it counts as watched even if the dialog
        // is dismissed at once.
        PrefsConfig.setBoolean("dashboardCoach" + PrefsConfig.getLong("UserId"), true)
        BaseOnboardingDialog(true).show(activity?.supportFragmentManager!!, null)
    }

    /**
     * Every observer is bound to viewLifecycleOwner, so it is dropped when the view is destroyed
     * and added again with the next view.
     */
    private fun setObservers() {
        parentViewModel.reportData.observe(
            viewLifecycleOwner
        ) {
            // Other values are ignored; a CustomReportModel is converted by the view model and
            // kept for the reading report.
            if (it is CustomReportModel) {
                parentViewModel.convertToViewModel(it)
                customReportModel = it
            }
        }
        parentViewModel.daysData.observe(viewLifecycleOwner) {
            // Refreshes the chart, then turns on the comprehension command only when the chart has
            // comprehension values.
            requireView().findViewById<ChildChart>(R.id.child_chart)
                .updateChart(it as ArrayList<ItemReportModel>)
            requireView().findViewById<ChartCommandWidget>(R.id.chart_command)
                .enableComprehension(requireView().findViewById<ChildChart>(R.id.child_chart).hasComprehensionValues())
        }

        parentViewModel.weekReportData.observe(
            viewLifecycleOwner, {
                it?.let {
                    val widget = requireView().findViewById<BottomStatsWidget>(R.id.bottom_status_widget)
                    widget.updateStats(it)
                }
            })
        parentViewModel.dayStatusResult.observe(viewLifecycleOwner, {
            if (it is DayStatusModel) {
                parentViewModel.convertToBooksViewModel(it)
            }
        })
        parentViewModel.dayExtraInfoResult.observe(viewLifecycleOwner, {
            if (it is DayStatusModel) {
                parentViewModel.convertToDayViewModel(it)
            }
        })
        // The retry button reloads the reader list; onReaderList does not itself request a new
        // report.
        parentViewModel.errorMessage.observe(viewLifecycleOwner, {
            DialogsBuilder.buildNetworkErrorDialog(
                requireContext(),
                it,
                object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                        getReaderList()
                    }

                    override fun listenNegativeEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }

                })
        })
    }

    /**
     * Shows the readers last handed to HomeActivity.setReadersList at once, then refreshes them
     * through the repository.
     */
    override fun onResume() {
        super.onResume()
        val reader_selection_container =
            requireView().findViewById<TopReadersContainer>(R.id.reader_selection_container)
        reader_selection_container.invalidate()
        onReaderList((activity as HomeActivity).readers)
        getReaderList()
    }

    /**
     * The child id comes from the argument first, then the selected reader, then the stored
     * SelectedKidId. Data is always requested per day between the two range strings, and the range
     * is saved in rangeDates first so the reading report uses the same dates.
     */
    private fun getReportData(datesRange: Pair<String, String>, childId: Long? = null) {
        rangeDates = datesRange
        val params = HashMap<String, Any>()
        params["pid"] = PrefsConfig.getLong("UserId")
        params["chid"] = childId ?: getSelectedReader()?.chid
        ?: PrefsConfig.getLong("SelectedKidId")
        params["startdate"] = datesRange.first
        params["enddate"] = datesRange.second
        params["aggregate"] = "days"
        loadingView?.visibility = View.VISIBLE
        parentViewModel.getReportData(params)
    }

    /**
     * Each overlay button hides the overlay before it acts. Edit, settings and journey resolve the
     * reader from selectedChild and do nothing when none is found.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.overlay_edit_btn -> {
                hideEditOverlay()
                openEditReaderScreen()
            }
            R.id.overlay_settings_btn -> {
                hideEditOverlay()
                val reader = getReaderForSelectedView(selectedChild, readers!!) ?: return
                val intent = Intent(activity, ParentReadingSettingsActivity::class.java)
                intent.putExtra("reader", reader)
                startActivityForResult(
                    intent,
                    ADD_UPDATE_READER_REQUEST_CODE
                )
            }
            R.id.reader_journey_btn -> {
                hideEditOverlay()
                // Takes the container's current selection when it can, and keeps the stored index
                // otherwise.
                selectedChild = view?.findViewById<TopReadersContainer>(R.id.reader_selection_container)?.selectedChild?:selectedChild
                val reader = getReaderForSelectedView(selectedChild, readers!!) ?: return
                val intent = Intent(activity, ReaderJourneyActivity::class.java)
                intent.putExtra("reader", reader)
                startActivity(intent)
            }
            R.id.edit_reader_overlay -> {
                hideEditOverlay()
            }
        }
    }

    /**
     * Called when a reader is picked in the container. Story-time charts show only for
     * speakingmode 2, the child id is saved for later fallbacks, and the interval is reset to
     * "This Week" both in the data request and in the spinner, adapter and label.
     */
    override fun updateUIData(selectedChild: Int) {
        this.selectedChild = selectedChild
        val reader = getReaderForSelectedView(selectedChild, readers!!)?:return
        val storyTimeVisibility = reader.speakingmode?.let {
            it == 2
        }?:false
        requireView().findViewById<ChartCommandWidget>(R.id.chart_command).setStoryTimeVisibility(
            storyTimeVisibility
        )
        PrefsConfig.setLong("SelectedKidId", reader.chid!!)
        getReportData(dateUtils.getRangeDates(2), reader.chid)
        requireView().findViewById<Spinner>(R.id.time_interval_spinner).setSelection(2)
        currentSelectionText.text = datesArray[2]
        spinnerAdapter?.setSelectedPosition(2)
    }

    /**
     * selectedChild controls selected child's index,
     * model readers values are combined with selectedChild to form an object model for edit reader
     */
    override fun showEditOverlay(showCoachmark: Boolean) {
        // Scrolls to the top before building the overlay, because addEditOverlay places the
        // overlay from the container's position on screen.
        scrollToTop({
            addEditOverlay(showCoachmark)
        })
    }

    /**
     * Maps the container's index onto the readers array. With three readers, index 0 gives
     * readers[1], 1 gives readers[0], 2 gives readers[1] and 3 gives readers[2]; index 5 gives 4,
     * which is out of range, so the last reader is returned. One reader is always returned, and an
     * empty array gives null.
     */
    private fun getReaderForSelectedView(selectedIndex: Int, readers: Array<Reader>): Reader? {
        if (readers.isEmpty()) return null
        if (readers.size == 1) {
            return readers[0]
        }
        val index = if (selectedIndex == 0) 1 else selectedIndex - 1
        return if (index >= readers.size) readers.last() else readers[index]
    }

    //used to add a new reader add its data and animate it into container view
    fun onReaderList(data: ArrayList<Reader>?) {
        // Nothing changes while the list is missing or the fragment is detached.
        data ?: return
        activity ?: return
        (activity as HomeActivity).setReadersList(data)
        loadingView?.visibility = View.GONE
        childsContainer.animate().alpha(1f)
        // Keeps at most three readers: a list of five becomes its first three, a list of two stays
        // two.
        val limit = if (data.size < 3) data.size else 3
        readers = data.subList(0, limit).toTypedArray()
        childsContainer.updateReaders(readers!!, true)
        childsContainer.updateContainerAlpha(1f)
    }

    /**
     * Adding, editing and settings share one request code.
     */
    override fun openAddReaderScreen() {
        startActivityForResult(
            Intent(activity, AddReaderActivity::class.java),
            ADD_UPDATE_READER_REQUEST_CODE
        )
    }

    private fun openEditReaderScreen() {
        val reader = getReaderForSelectedView(selectedChild, readers!!) ?: return
        val intent = Intent(activity, EditReaderActivity::class.java)
        intent.putExtra("READER_ID", reader.chid)
        startActivityForResult(
            intent,
            ADD_UPDATE_READER_REQUEST_CODE
        )
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When shown again after being loaded, the data for the spinner's current position is
        // reloaded, defaulting to index 2.
        if (!hidden) {
            if (readers != null) getReportData(
                dateUtils.getRangeDates(
                    spinnerAdapter?.selectedPosition
                        ?: 2
                )
            )
        }
    }

    /**
     * The repository callback may arrive off the main thread, so onReaderList is posted to
     * Dispatchers.Main. On failure nothing changes and the readers on screen stay as they were.
     */
    override fun getReaderList() {
        ReaderRepository.getReadersFromDatabase(
            activity!!,
            object : RestApiCallback<ReaderListResponseModel> {
                override fun onResponse(response: ReaderListResponseModel?) {
                    CoroutineScope(Dispatchers.Main).launch {
                        onReaderList(response?.data)
                    }
                }

                override fun onFailure(t: Throwable) {

                }
            },
            PrefsConfig.getLong("UserId")
        )
    }

    /**
     * The reader shown as selected, mapped from selectedChild as the overlay buttons map it.
     */
    fun getSelectedReader(): Reader? {
        // Null while readers has not been loaded.
        return getReaderForSelectedView(selectedChild, readers ?: return null)
    }

    private fun showDateRangePicker() {
        val builder = MaterialDatePicker.Builder.dateRangePicker()
        builder.setTheme(R.style.ThemeOverlay_MaterialComponents_MaterialCalendar)
        val picker = builder.build()
        activity?.supportFragmentManager?.let { picker.show(it, picker.toString()) }

        picker.addOnNegativeButtonClickListener() {
        }
        // The picker returns the day starts in UTC milliseconds. Adding the negated local offset
        // moves each to local midnight of the same day, so formatting in the default zone keeps
        // the chosen date: at UTC+2 the offset is 7,200,000 ms, so 2 hours are subtracted.
        picker.addOnPositiveButtonClickListener { dateRange ->
            val timeZoneOffset = TimeZone.getDefault()
                .getOffset(Date().time) * (-1)
            val dateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)
            val startDate = Date(dateRange.first + timeZoneOffset)
            val endDate = Date(dateRange.second + timeZoneOffset)
            Timber.e("The selected date range is " + dateFormat.format(startDate) + " - " + dateFormat.format(endDate))
            // show selected Date in the view
            val dateFormat2 = SimpleDateFormat("MMM dd", Locale.US)
            requireView().findViewById<TextView>(R.id.spinner_selection)
                .setText(dateFormat2.format(startDate) + "  - " + dateFormat2.format(endDate))
            val startDateConverted: String = dateFormat
                .format(startDate)
            val endDateConverted: String = dateFormat
                .format(endDate)
            getReportData(Pair(startDateConverted, endDateConverted))
        }
    }

    private fun addEditOverlay(showCoachmark: Boolean) {
        // Needs both a loaded array and a resolved reader, or no overlay is shown.
        val reader = getReaderForSelectedView(selectedChild, readers ?: return) ?: return

        val topView = activity?.window?.decorView!!
        val decorView = topView.findViewById<ViewGroup>(android.R.id.content)
        val windowBackground = topView.background

        val url = reader.imageurlv2
        PicassoUtil.populateUrlImageWithGlide(
            url,
            editReaderOverlay.findViewById<CircularImageView>(R.id.image_reader_edit),
            reader.fullName,
            true
        )
        editReaderOverlay.setAlpha(0f)
        editReaderOverlay.setVisibility(View.VISIBLE)
        val location = IntArray(2)
        requireView().findViewById<TopReadersContainer>(R.id.reader_selection_container)
            .getLocationOnScreen(location)
        // Puts the avatar at the container's vertical screen position, then centres the buttons on
        // it: avatar y 300, height 200 and buttons height 80 give 300 + 100 - 40 = 360.
        editReaderOverlay.findViewById<CircularImageView>(R.id.image_reader_edit).setY(location[1] * 1f)
        editReaderOverlay.findViewById<LinearLayout>(R.id.edit_reader_buttons).setY(
            editReaderOverlay.findViewById<CircularImageView>(R.id.image_reader_edit).getY() +
                    editReaderOverlay.findViewById<CircularImageView>(R.id.image_reader_edit)
                        .getHeight() / 2 -
                    editReaderOverlay.findViewById<LinearLayout>(R.id.edit_reader_buttons)
                        .getHeight() / 2
        )
        val parent = editReaderOverlay.parent
        if (parent !is ViewGroup) return
        // On the first call the overlay still sits in the fragment's own layout, so it is moved to
        // the window content at full size (-1 by -1) and the blur is bound to the content view.
        // Later calls find it already moved and skip this block.
        if (parent.getId() == view?.id) {
            parent.removeViewInLayout(editReaderOverlay)
            activity?.window?.addContentView(
                editReaderOverlay,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams(-1, -1))
            )
            blurView.setupWith(decorView)
                ?.setFrameClearDrawable(windowBackground)
                ?.setBlurAlgorithm(RenderScriptBlur(activity))
                ?.setBlurRadius(20f)
                ?.setBlurAutoUpdate(true)
                ?.setHasFixedTransformationMatrix(true)
        }

        // Fades in over 400 ms from the alpha of 0 set above.
        editReaderOverlay.animate().alpha(1f).setDuration(400)
        // Without a coachmark, any running pulse is cleared and the coachmark hidden; otherwise it
        // pulses with a repeating alpha animation.
        if (!showCoachmark) {
            editReaderOverlay.findViewById<View>(R.id.reader_journey_coachmark).clearAnimation()
            editReaderOverlay.findViewById<View>(R.id.reader_journey_coachmark)
                .setVisibility(View.INVISIBLE)
            return
        }
        val readerJourneyAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.alpha_anim_repeat)
        editReaderOverlay.findViewById<View>(R.id.reader_journey_coachmark)
            .startAnimation(readerJourneyAnimation)

    }

    private fun hideEditOverlay() {
        // Fades out, then sets GONE when the animation ends.
        editReaderOverlay.animate().alpha(0f).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Removes the listener, because the view's animator keeps it; otherwise the next
                // fade-in in addEditOverlay would end by hiding the overlay again.
                editReaderOverlay.animate().setListener(null);
                editReaderOverlay.setVisibility(View.GONE);
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        });

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers need viewLifecycleOwner, which exists only from this point, not in
        // initViewModel.
        setObservers()
    }

    override fun onDestroyView() {
        // Stops chat status callbacks that would otherwise outlive the view.
        connectionObservationScope?.cancel()
        connectionObservationScope = null
        super.onDestroyView()
    }

    /**
     * Animates the scroll view to the origin on both axes together over 150 ms, then runs the
     * callback once; the listeners are removed before it runs.
     */
    private fun scrollToTop(animationEnd: (() -> Unit)) {
        val animation1 = ObjectAnimator.ofInt(
            requireView().findViewById<ScrollView>(R.id.parent_scroll_view),
            "scrollX",
            0
        )
        val animation2 = ObjectAnimator.ofInt(
            requireView().findViewById<ScrollView>(R.id.parent_scroll_view),
            "scrollY",
            0
        )
        val animSetXY = AnimatorSet()
        animSetXY.duration = 150
        animSetXY.interpolator = DecelerateInterpolator()
        animSetXY.playTogether(animation1, animation2)
        animSetXY.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                animSetXY.removeAllListeners()
                animationEnd.invoke()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

        })
        animSetXY.start()
    }

    /**
     * Opening the chat stops the unread counter. The pre-chat form requires a name, makes email
     * and phone optional and hides the department, with transcripts, the offline form and agent
     * availability turned on.
     */
    private fun showZendeskChat() {
        unreadMessageCounter.stopCounter()
        val configuration = ChatConfiguration.builder()
            .withPreChatFormEnabled(true)
            .withOfflineFormEnabled(true)
            .withNameFieldStatus(PreChatFormFieldStatus.REQUIRED)
            .withTranscriptEnabled(true)
            .withEmailFieldStatus(PreChatFormFieldStatus.OPTIONAL)
            .withPhoneFieldStatus(PreChatFormFieldStatus.OPTIONAL)
            .withAgentAvailabilityEnabled(true)
            .withDepartmentFieldStatus(PreChatFormFieldStatus.HIDDEN).build()

        val previewConfig: Configuration = MessagingConfiguration.Builder()
            .withBotLabelString(getString(R.string.chat_bot_name))
            .withMultilineResponseOptionsEnabled(true).config(requireContext())



        MessagingActivity.builder().withEngines(ChatEngine.engine()).withBotLabelString(
            getString(
                R.string.chat_bot_name
            )
        ).show(requireContext(), configuration, previewConfig)

    }

    /**
     * Hands the counter's count to the badge, where 0 hides it.
     */
    override fun onUnreadCountUpdated(unreadCount: Int) {
        showBadge(unreadCount)
    }

    companion object {
        /**
         * Shared by the add, edit and settings screens started from this fragment.
         */
        const val ADD_UPDATE_READER_REQUEST_CODE = 101
    }

    override fun onBadgeClick() {

    }



}
