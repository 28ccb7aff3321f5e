/*
 * Hosts the home screen, which keeps a parent fragment and a child dashboard fragment in one
 * container and switches between them by showing one and hiding the other. At start it reads
 * intent extras to pick the reader list, the starting mode, a survey event and whether to check
 * the subscription, then reacts to the view model's user, subscription and error LiveData.
 * EventBus events swap the bell icon only between onStart and onStop. Each mode switch restarts a
 * one-second handler callback that may show the parent edit overlay once, a result stored in
 * prefs. The fragments must be added before any show or hide transaction runs.
 */
package com.garreno.readability.home

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.ViewStub
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import com.garreno.readability.R
import com.garreno.readability.accountinfo.UserProfile
import com.garreno.readability.childmode.ChildDashboardFragment
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.notifications.NotificationModel
import com.garreno.readability.notifications.NotificationsActivity
import com.garreno.readability.parentmode.ParentFragment
import com.garreno.readability.pushnotifications.NotificationHelper
import com.garreno.readability.settings.SettingsActivity
import com.garreno.readability.subscription.SubscriptionActivity
import com.garreno.readability.subscription.model.SubscriptionStatusResponse
import com.garreno.readability.ui.BaseActivity
import com.garreno.readability.ui.customviews.HeaderBarView
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.utils.SmartLookHelper
import com.garreno.readability.utils.TalsanoHelper
import com.google.firebase.analytics.FirebaseAnalytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.orhanobut.hawk.Hawk
import com.talsano.surveys.Talsano
import com.talsano.surveys.TalsanoAnswer
import com.talsano.surveys.TalsanoEventListener
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Both fragments are created with the activity and reused for its whole life, so switching modes
 * keeps their state instead of recreating them.
 */
class HomeActivity : BaseActivity() {
    companion object {
        private const val PARENT_TAG = "parent"
        private const val CHILD_TAG = "child"
    }

    /**
     * Replaced whole, either by the "readers" intent extra or by setReadersList, and handed to
     * settings wrapped in a ReadersModel.
     */
    var readers: ArrayList<Reader> = arrayListOf()
        private set

    override lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * This default instance is used only until initViewModel swaps in the ViewModelProvider
     * instance, which survives configuration changes.
     */
    private var viewModel: HomeContainerViewModel = HomeContainerViewModel()
    override fun initViewModel(): BaseViewModel {
        viewModel =
            ViewModelProvider(this).get(HomeContainerViewModel::class.java)
        return viewModel
    }

    private var cancelSurveyId: String? = null
    /**
     * Read once from prefs at construction and re-read on each EventBus notification; it picks
     * between the two bell drawables.
     */
    private var hasNewNotifications =
        PrefsConfig.getBoolean("hasNewNotifications")
    private val parentFragment: ParentFragment = ParentFragment()
    private val childDashboardFragment: ChildDashboardFragment = ChildDashboardFragment()
    /**
     * Starts false, so at launch the child guard in manageFragmentTransaction depends only on
     * showedCount.
     */
    private var isParentVisible: Boolean = false
    /**
     * Stays empty until the user profile arrives; the market-fit survey coroutine skips its work
     * while it is empty.
     */
    private var creationDate = ""
    /**
     * Counts how many times the parent fragment has been shown. A value above zero means a mode
     * has already been displayed.
     */
    private var showedCount = 0
    /**
     * Loaded from prefs, so once the overlay has been shown it stays suppressed in later launches.
     */
    private var wasJourneyButtonClicked: Boolean = PrefsConfig.getBoolean("wasJourneyButtonClicked")

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * the callback runs on the main thread and can touch fragments.
     */
    private val speechHandler = Handler()
    private val speechObserver: Runnable

    init {
        // Runs one second after the latest mode switch, as scheduled by resetSpeechObserver. In
        // child mode it does nothing except clear itself.
        speechObserver = Runnable {
            if (isParentVisible) {
                // This code runs when the user has refrained from interacting with the journey button
                handleParentModeFirstShow()
            }
            stopSpeechObserver()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var surveyEventName = ""

        // The stub must get its layout before inflate. The notification button and header bar used
        // below exist only after the inflate.
        findViewById<ViewStub>(R.id.layout_stub).setLayoutResource(R.layout.content_home)
        findViewById<ViewStub>(R.id.layout_stub).inflate()

        // createFragments has to precede the first show or hide, or those transactions would refer
        // to fragments that were never added.
        setViewModel()
        createFragments()
        showEditReaderButton()

        findViewById<ImageView>(R.id.notification_button).setImageResource(
            if (hasNewNotifications) {
                R.drawable.ic_new_notifications
            } else {
                R.drawable.ic_bell_notifications
            }
        )

        cancelSurveyId = intent.getStringExtra("talsanoEvent")
        // When there is no "talsanoEvent" extra, an empty id is passed.
        TalsanoHelper.showSurveyWithTraits(cancelSurveyId ?: "")

        val checkSubscription = intent.getBooleanExtra("checkSubscription", false)
        // With the flag false, permissions are requested at once. With it true, the request waits
        // for the subscription status observer.
        checkSubscription(checkSubscription)

        // The profile that comes back fills creationDate for the market-fit survey and sets
        // per-user analytics and logging preferences.
        viewModel.getUser(userId = PrefsConfig.getLong("UserId"))
        viewModel.user.observe(this) {
            when (it) {

                is UserProfile -> {
                    creationDate = it.data.createdDate
                    Hawk.put("user_email", it.data.email)
                    PrefsConfig.setBoolean("is_logging_enabled", it.data.isLoggingEnabled)
                    Hawk.put("user_email", it.data.email)
                    // Default event parameters are attached to every later analytics event, so
                    // events carry the user id and email.
                    FirebaseAnalytics.getInstance(this).apply {
                        setDefaultEventParameters(Bundle().apply {
                            putLong("user_id", PrefsConfig.getLong("UserId"))
                            putString("user_email", it.data.email)
                        })
                    }
                }
            }
        }

        // surveyEventName is a local of onCreate captured by these callbacks. It is set when a
        // survey is displayed and read when one is answered or completed.
        Talsano.setEventListener(object : TalsanoEventListener() {
            override fun onSurveyDisplayed(surveyId: String) {
                surveyEventName = PrefsConfig.getString("talsano_event")
            }

            override fun onSurveyClosed(surveyId: String) {}

            override fun onQuestionAnswered(
                surveyId: String,
                questId: Long,
                answer: TalsanoAnswer
            ) {
                // Pressing close on any survey other than product-market-fit opens the Play Store
                // review screen.
                if (answer.type == "button_close" && surveyEventName != "product-market-fit") {
                    ViewUtils.showPlayStoreReviewScreen(this@HomeActivity)
                }
            }

            override fun onSurveyCompleted(surveyId: String) {
                if (surveyEventName == "product-market-fit") {
                    // The flag is per user. For example, user id 42 gives the key
                    // "market_fit_was_showed42".
                    PrefsConfig.setBoolean("market_fit_was_showed".plus(PrefsConfig.getLong("UserId")), true)
                }
            }
        })

        SmartLookHelper.stop()

        // Only a ReadersModel replaces the list. Any other non-null extra is ignored here but
        // still counts as present when the mode is chosen below.
        val readersExtra = intent!!.getSerializableExtra("readers")
        when (readersExtra) {
            is ReadersModel -> {
                readers = readersExtra.readers
            }
        }

        val initMode = intent!!.getBooleanExtra("mode", false)

        // Child mode needs three things: a readers extra, a showLinkScreen value other than
        // "parent_mode", and a false "mode" extra. For example, mode=true with readers present
        // still opens parent mode.
        if (readersExtra != null && PrefsConfig.getString("showLinkScreen") != "parent_mode" && !initMode) {
            findViewById<HeaderBarView>(R.id.header_bar_layout).setMode(false)
            showChildDashboardFragment()
        } else {
            findViewById<HeaderBarView>(R.id.header_bar_layout).setMode(true)
            showParentFragment()
        }

        // A status of 1 leads to the permission request. Any other status opens the subscription
        // screen, and finishAffinity closes this task's activities. A response of another type
        // also falls through to permissions.
        viewModel.subscriptionStatus.observe(this) {
            when (it) {
                is SubscriptionStatusResponse -> {
                    val status = it.data.authStatus.status
                    if (status != 1) {
                        this.startActivity(Intent(this, SubscriptionActivity::class.java))
                        finishAffinity()
                    } else {
                        showPermissionsRequest()
                    }
                }

                else -> showPermissionsRequest()
            }
        }

        // Network errors show a dialog whose two buttons both only dismiss it.
        viewModel.errorMessage.observe(this) {
            DialogsBuilder.buildNetworkErrorDialog(
                context = this,
                error = it,
                listener = object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialogInterface: DialogInterface?) {
                        dialogInterface?.dismiss()
                    }

                    override fun listenNegativeEvent(dialogInterface: DialogInterface?) {
                        dialogInterface?.dismiss()
                    }
                }
            )
        }
    }

    /**
     * Delivered on the main thread because the method updates a view. The icon comes from the
     * stored flag, not from the notification payload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewNotificationArrived(notification: NotificationModel) {
        hasNewNotifications =
            PrefsConfig.getBoolean("hasNewNotifications")
        findViewById<ImageView>(R.id.notification_button).setImageResource(
            if (hasNewNotifications) {
                R.drawable.ic_new_notifications
            } else {
                R.drawable.ic_bell_notifications
            }
        )
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started, so events posted while the screen is stopped do not reach
        // onNewNotificationArrived.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    // The overlay check posted for one second later must not run on a destroyed screen (home left for the paywall).
    override fun onDestroy() {
        super.onDestroy()
        stopSpeechObserver()
    }

    /**
     * Only the survey extra is re-read here; readers and mode from the new intent are not applied.
     * The survey is reset and shown only when the extra is present.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        cancelSurveyId = intent?.getStringExtra("talsanoEvent")
        cancelSurveyId?.let {
            TalsanoHelper.reset(this@HomeActivity)
            TalsanoHelper.showSurveyWithTraits(it)
        }
    }

    /**
     * Asks for camera, storage and audio together. The final report is ignored, and only the
     * rationale callback produces UI.
     */
    private fun showPermissionsRequest() {
        Dexter.withContext(this)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
            ).withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {}

                override fun onPermissionRationaleShouldBeShown(
                    p0: MutableList<PermissionRequest>?,
                    p1: PermissionToken?
                ) {
                    p1?.apply { showPermissionRationale(this) }
                }
            }).check()
    }

    /**
     * The Dexter token must be either continued or cancelled. OK continues the request, while
     * Cancel or dismissing the dialog cancels it.
     */
    fun showPermissionRationale(token: PermissionToken) {
        AlertDialog.Builder(this)
            .setTitle(R.string.permission_rationale_title)
            .setMessage(R.string.permission_rationale_message_all)
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog?.dismiss()
                token.cancelPermissionRequest()
            }
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog?.dismiss()
                token.continuePermissionRequest()
            }
            .setOnDismissListener { token.cancelPermissionRequest() }
            .show()
    }

    private fun checkSubscription(checkSubscription: Boolean) {
        if (!checkSubscription) {
            showPermissionsRequest();
            return
        }
        // The request body holds the user id under the key "pid"; the answer arrives through the
        // subscriptionStatus observer.
        val data: HashMap<String, Any> = HashMap()
        data["pid"] = PrefsConfig.getLong("UserId")
        viewModel.getSubscriptionStatus(data)
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    /**
     * true maps to parent mode and false to child mode. Requests for the mode already showing are
     * dropped in manageFragmentTransaction.
     */
    override fun onModeChanged(parentMode: Boolean) {
        if (parentMode) {
            showParentFragment()
        } else {
            showChildDashboardFragment()
        }
    }

    override fun onSettingButtonClicked() {
        navigateToSettings()
    }

    override fun onEditReaderButtonClicked() {
        navigateToSettings()
    }

    /**
     * The selected reader comes from the last ParentFragment found among the attached fragments,
     * or null if there is none. The bell is reset to the plain icon, but the stored flag is not
     * changed here.
     */
    override fun onNotificationsClicked() {
        var reader: Reader? = null
        for (fragment: Fragment in supportFragmentManager.fragments) {
            if (fragment is ParentFragment) {
                reader = fragment.getSelectedReader()
            }
        }

        findViewById<ImageView>(R.id.notification_button).setImageResource(R.drawable.ic_bell_notifications)
        startActivity(with(Intent(this, NotificationsActivity::class.java)) {
            putExtra("reader", reader as Serializable?)
        })
    }

    override fun onHeaderLeftButtonClicked() {}

    override fun onInfoButtonClicked() {}

    override fun onTTSSpeedUpdated(speed: Float) {}

    /**
     * Besides replacing the list, this schedules one notification per reader, so passing the same
     * readers twice schedules them twice.
     */
    fun setReadersList(data: ArrayList<Reader>) {
        this.readers = data
        data.forEach {
            NotificationHelper.scheduleNotification(it, this)
        }
    }

    private fun showChildDashboardFragment() {
        manageFragmentTransaction(CHILD_TAG)
    }

    private fun showParentFragment() {
        manageFragmentTransaction(PARENT_TAG)
    }

    private fun navigateToSettings() {
        startActivity(Intent(this, SettingsActivity::class.java).apply {
            putExtra("readers", ReadersModel(readers))
        })
    }

    /**
     * Only flips state when the other fragment is showing (or, for a child-mode start, before the
     * parent fragment was ever shown), so repeated requests for the current mode do nothing. Each setCustomAnimations call applies to the operations added after it, so
     * show and hide get different animations.
     */
    private fun manageFragmentTransaction(selectedFrag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        if (selectedFrag == CHILD_TAG) {
            // The child show goes ahead only if the parent is visible or nothing has been shown
            // yet. For example, at launch showedCount is 0, so the first child show runs.
            if (!isParentVisible && showedCount > 0) return
            transaction.setCustomAnimations(
                R.anim.slide_in, R.anim.slide_out
            ).show(childDashboardFragment)
            transaction.setCustomAnimations(
                R.anim.pop_in_from_left, R.anim.pop_left
            ).hide(parentFragment)
            transaction.commit()
            isParentVisible = false
            resetSpeechObserver()
        } else if (selectedFrag == PARENT_TAG) {
            if (isParentVisible) return
            // The first parent show makes the count 1 and skips the survey. The second and every
            // later one reach 2 or more and schedule it.
            ++showedCount
            if (showedCount >= 2) {
                // creationDate is checked when the coroutine starts, and the survey is requested
                // two seconds later on the IO dispatcher.
                CoroutineScope(Dispatchers.IO).launch {
                    if (creationDate.isEmpty()) return@launch
                    delay(2000)
                    TalsanoHelper.showMarketFitSurvey(creationDate)
                }
            }
            transaction.setCustomAnimations(
                R.anim.pop_in_from_left, R.anim.pop_left
            ).show(parentFragment)
            transaction.setCustomAnimations(
                R.anim.slide_in, R.anim.slide_out
            ).hide(childDashboardFragment)
            transaction.commit()
            isParentVisible = true
            // Each completed switch restarts the one-second countdown for the overlay check.
            resetSpeechObserver()
        }
    }

    /*
     This code runs when the user has refrained from interacting with the journey button
     */
    private fun handleParentModeFirstShow() {
        // The overlay is shown at most once, since the flag is set here and saved to prefs.
        if (wasJourneyButtonClicked) return
        parentFragment.showEditOverlay(true)
        wasJourneyButtonClicked = true
        PrefsConfig.setBoolean("wasJourneyButtonClicked", true)
    }

    private fun createFragments() {
        // Both fragments share one container and are distinguished by tag. The show and hide
        // transactions committed later in onCreate are queued after this one.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.nav_host_fragment, parentFragment, PARENT_TAG)
        transaction.add(R.id.nav_host_fragment, childDashboardFragment, CHILD_TAG)
        transaction.commit()
    }

    private fun resetSpeechObserver() {
        // Once the overlay has been handled, no timer is posted. Removing before posting keeps at
        // most one pending callback, so rapid switches only push the deadline back.
        if (wasJourneyButtonClicked) return
        stopSpeechObserver()
        speechHandler.postDelayed(speechObserver, 1000)
    }

    private fun stopSpeechObserver() {
        speechHandler.removeCallbacks(speechObserver)
    }
}
