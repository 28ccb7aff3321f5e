/*
 * Runs a six-page wizard in a ViewPager that gathers a new reader's profile and then submits it to
 * the backend. The public addParam, getCurrentParam, enableNextButton and setListener methods let
 * other code fill one shared key-value map, toggle the Next button and register as
 * ItemVisibilityListener. Listeners hear about each page change and each Next press, and that
 * press is broadcast before the pager moves or the request is sent. On the last page the map is
 * validated and mapped into an AddReaderRequestModel for APIHelperInitiator.addReaders. After
 * success the user goes straight to AddSuccessActivity, or, when launched before the paywall, a
 * subscription-status lookup first chooses between the success and subscription screens.
 */
package com.garreno.readability.addreader

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.garreno.readability.R
import com.garreno.readability.accountinfo.attachTextChangeAnimator
import com.garreno.readability.addreader.fragment.ComprehensionStepFragment
import com.garreno.readability.addreader.fragment.ConfirmationStepFragment
import com.garreno.readability.addreader.fragment.DailyGoalFragment
import com.garreno.readability.addreader.fragment.GradesStepFragment
import com.garreno.readability.addreader.fragment.NameStepFragment
import com.garreno.readability.addreader.fragment.ReadingDaysFragment
import com.garreno.readability.addreader.model.BaseItem
import com.garreno.readability.addreader.success.AddSuccessActivity
import com.garreno.readability.core.data.models.requestmodels.AddReaderRequestModel
import com.garreno.readability.general.AuthBaseActivity
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.apiservices.apihelperinitiator.APIHelperInitiator
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.garreno.readability.infra.apiservices.callback.RestApiCallback
import com.garreno.readability.infra.apiservices.exception.RequestFailureException
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.ApiHelper
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.subscription.SubscriptionActivity
import com.garreno.readability.subscription.model.AuthenticationStatus
import com.garreno.readability.subscription.model.SubscriptionStatusResponse
import com.garreno.readability.tracking.ReadingConfig
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.utils.SmartLookHelper
import com.github.razir.progressbutton.bindProgressButton
import com.google.firebase.analytics.FirebaseAnalytics

import io.branch.referral.Branch
import io.branch.referral.util.BranchEvent

import kotlinx.android.synthetic.main.activity_add_reader.*

class AddReaderActivity : AuthBaseActivity() {
    // Keys into addReaderParams. areParamsValid and addReader read values back only under these
    // names, so a value stored under any other key is never submitted.
    companion object {
        const val LEVEL = "level"
        const val NAME = "name"
        const val AGE = "age"
        const val GRADE = "grade"
        const val DAILY_GOAL = "daily_goal"
        const val COMPREHENSION = "comprehension"
        const val COMPREHENSION_MODES = "comp_modes"
        const val DAILY_REMINDER_HOUR = "daily_reminder_hour"
        const val DAILY_REMINDER = "daily_reminder"
        const val PHONE_NUMBER = "phone_number"
        const val READING_FORMAT = "reading_format"
        const val READING_DAYS = "reading_days"
    }

    // Values are untyped and are cast in addReader, so each key must hold the type cast there:
    // NAME, READING_DAYS and DAILY_GOAL a String, AGE, GRADE and LEVEL a BaseItem, COMPREHENSION
    // and DAILY_REMINDER a Boolean, READING_FORMAT an Int. Any other type throws
    // ClassCastException on submit.
    private var addReaderParams: HashMap<String, Any?> = hashMapOf()
    private var steps: ArrayList<Fragment> = arrayListOf()
    private lateinit var onPageListener: ViewPager.OnPageChangeListener
    // Mirrors the pager position. onPageSelected sets it, and the Next and Back handlers change it
    // before moving the pager.
    private var currentStep = 0
    // Listeners are appended without a duplicate check, so one registered twice is notified twice
    // per event.
    private val listeners = arrayListOf<ItemVisibilityListener>()
    // Read from the launching intent. It hides Skip, swaps the title and changes where a
    // successful submit leads in goToSuccessScreen.
    private var isBeforePaywall = false
    private lateinit var viewModel: AddReaderViewModel
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    override fun initViewModel(): BaseViewModel {
        viewModel = ViewModelProvider(this).get(AddReaderViewModel::class.java)
        return viewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_reader)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        setViewModel()
        bindProgressButton(next_button)
        next_button.attachTextChangeAnimator()
        isBeforePaywall = intent.getBooleanExtra("isBeforePaywall", false)
        addReaderParams = hashMapOf()

        steps = getFragments()
        onPageListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // With six steps, position 0 hides Back and position 5 relabels Next as "Finish".
            override fun onPageSelected(position: Int) {
                currentStep = position
                onVisibleView(position)
                back_button.visibility = if (position == 0) View.GONE else View.VISIBLE
                next_button.text = if (position == steps.lastIndex) "Finish" else "Next"
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        }

        add_reader_view_pager.adapter =
            AddReaderAdapter2((supportFragmentManager), steps).apply { notifyDataSetChanged() }
        add_reader_view_pager.addOnPageChangeListener(onPageListener)
        (add_reader_view_pager.adapter as AddReaderAdapter2).notifyDataSetChanged()

        // INVISIBLE rather than GONE keeps Skip's space in the layout, so the other views do not
        // shift.
        if (isBeforePaywall) {
            skip.visibility = View.INVISIBLE
            add_reader_flow_title.setText(R.string.add_reader_title_subscription)
        }

        skip.setOnClickListener {
            finish()
        }

        // Listeners get onNextClick before the page changes or addReader validates, so values they
        // store in response are already in the map. For example, on step 2 currentStep becomes 3
        // and the pager scrolls there, and onPageSelected then sets 3 again.
        next_button.setOnClickListener {
            if (currentStep == steps.lastIndex) {
                onNextClick()
                addReader()
            } else {
                onNextClick()
                add_reader_view_pager.setCurrentItem(++currentStep, true)
            }
        }

        back_button.setOnClickListener {
            // Back is hidden on page 0 (see onPageSelected), so this decrement is not reachable
            // from the first page through the visible button.
            add_reader_view_pager.setCurrentItem(--currentStep, true)
        }

        tabDots.setupWithViewPager(add_reader_view_pager, true)
        tabDots.setOnClickListener { }
        // Any error message from the view model sends the user to the subscription screen and
        // closes this activity.
        viewModel.errorMessage.observe(this, { showSubscriptionActivity() })

        // A successful status response first caches the prompt settings, trial end date and trial
        // model in PrefsConfig, then routes on authStatus. Any other response type goes to the
        // subscription screen.
        viewModel.subscriptionStatus.observe(this, {
            when (it) {
                is SubscriptionStatusResponse -> {
                    SmartLookHelper.setEmailAndUsername(
                        it.data.email,
                        "${it.data.firstName} ${it.data.lastName}"
                    )
                    PrefsConfig.setInt("wrongWordsCount", it.data.vttPrompt.wrongWordsPrompt.showAfterCount)
                    PrefsConfig.setTrialEndDate(it.data.trialEndDate)
                    PrefsConfig.setObject("vttPrompts", it.data.vttPrompt)
                    PrefsConfig.setObject("payless_model", it.data.authStatus.paylessTrialModel)
                    handleStatus(it.data.authStatus)
                }
                else -> {
                    showSubscriptionActivity()
                }
            }
        })
    }

    // Only status 1 leads to the success screen. Every other value, including 0 or negative ones,
    // opens the subscription screen.
    private fun handleStatus(authStatus: AuthenticationStatus) {
        when (authStatus.status) {
            1 -> showSuccessScreen()
            else -> showSubscriptionActivity()
        }
    }

    // Sends the user id under "pid". The answer does not come back here; it arrives through the
    // subscriptionStatus observer set up in onCreate.
    private fun checkSubscription(userId: Long) {
        viewModel.getSubscriptionStatus(hashMapOf<String, Any>("pid" to userId))
    }

    // Overwrites any earlier value for the key. Storing null makes the key count as missing in
    // areParamsValid.
    fun addParam(key: String, param: Any?) {
        addReaderParams[key] = param
    }

    fun getCurrentParam(key: String): Any? = addReaderParams[key]

    fun enableNextButton(enabled: Boolean) {
        next_button.isEnabled = enabled
    }

    fun setListener(itemListener: ItemVisibilityListener) {
        listeners.add(itemListener)
    }

    private fun onNextClick() {
        listeners.forEach { it.onNextClick() }
    }

    private fun onVisibleView(position: Int) {
        listeners.forEach { it.onVisibleFragment(position) }
    }

    interface ItemVisibilityListener {
        fun onVisibleFragment(position: Int)
        fun onNextClick()
    }

    // Invalid input shows a dialog with code 100, whose buttons only dismiss it, and the user
    // stays on the last page. Valid input shows progress on the button and sends the request, with
    // the outcome handled in the callback.
    private fun addReader() {
        if (!areParamsValid()) {
            DialogsBuilder.buildNewNetworkErrorDialog(
                this,
                ResponseError(100, "Please make sure you entered all needed data!"),
                object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }

                    override fun listenNegativeEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }
                })
        } else {
            // May be null. It only feeds aiStrictness.
            val config = PrefsConfig.getObject("reading_config") as ReadingConfig?
            val text = next_button.text.toString()
            // The current label is saved first so the error paths can restore it when they hide
            // the progress indicator.
            ApiHelper.showProgressOnButton(next_button)
            // A reminder that is on uses the stored hour or falls back to "14:00 AM"; a reminder
            // that is off sends an empty string. The Boolean cast relies on areParamsValid having
            // rejected a null DAILY_REMINDER.
            val reminderHour =
                if (addReaderParams[DAILY_REMINDER] as Boolean) {
                    addReaderParams[DAILY_REMINDER_HOUR] as String? ?: "14:00 AM"
                } else ""
            // The phone number is optional and becomes an empty string when absent.
            val phoneNumber = (addReaderParams[PHONE_NUMBER] ?: "") as String
            val readingFormat = addReaderParams[READING_FORMAT] as Int
            // Submits the collected values, with GRADE and LEVEL converted by handleReaderValue.
            // aiStrictness is set to config.defaultValue only when readingFormat is 0 and the
            // stored config exists with gopEnabled true; otherwise it is null.
            APIHelperInitiator.addReaders(this, 0, object : RestApiCallback<BaseResponseModel> {
                override fun onResponse(response: BaseResponseModel?) {
                    // A negative statuscode counts as failure, showing the server message or a
                    // generic text and restoring the button. Zero or any positive code counts as
                    // success.
                    if (response!!.statuscode!! < 0) {
                        Toast.makeText(
                            this@AddReaderActivity,
                            if (!response.message.isNullOrEmpty()) response.message else "Something went wrong. Please try again!",
                            Toast.LENGTH_LONG
                        ).show()
                        ApiHelper.hideProgressOnButton(next_button, text)
                    } else {
                        // The phone flag is only ever set to true here, once, when it was not set
                        // before and a non-empty number was submitted.
                        if (!isPhoneNumberSet() && phoneNumber.isNotEmpty()) {
                            PrefsConfig.setBoolean("isPhoneNumberSet", true)
                        }
                        goToSuccessScreen()
                    }
                }

                // Transport errors restore the button and toast the message. A
                // RequestFailureException is also forwarded with its code to authErrorResponse,
                // using a default text when its message is null.
                override fun onFailure(t: Throwable?) {
                    ApiHelper.hideProgressOnButton(next_button, text)
                    Toast.makeText(this@AddReaderActivity, t?.message, Toast.LENGTH_LONG)
                        .show()
                    if (t is RequestFailureException) {
                        viewModel.authErrorResponse.postValue(
                            ResponseError(
                                t.code,
                                t.message ?: "Something went wrong! Please try again later."
                            )
                        )
                    }
                }
            }, 0L, AddReaderRequestModel(
                PrefsConfig.getLong("UserId"),
                0L,
                addReaderParams[NAME] as String,
                "",
                (addReaderParams[AGE] as BaseItem).content,
                handleReaderValue(GRADE),
                addReaderParams[READING_DAYS] as String,
                handleReaderValue(LEVEL),
                "NA",
                0L,
                addReaderParams[DAILY_GOAL] as String,
                addReaderParams[COMPREHENSION] as Boolean,
                addReaderParams[DAILY_REMINDER] as Boolean,
                reminderHour,
                phoneNumber = phoneNumber,
                speakingmode = readingFormat,
                aiStrictness = if (readingFormat == 0 && config != null && config.gopEnabled) config.defaultValue else null
            )
            )
        }

    }

    // Kindergarten is sent as "0" and pre-school grades as "51"
    private fun handleReaderValue(paramKey: String): String {
        val gradeAsItem = addReaderParams[paramKey] as BaseItem
        // Used for both GRADE and LEVEL. "K" must match exactly, while "Pre" is a case-sensitive
        // substring test, so "Pre-K" misses the first branch and becomes "51". A value such as "3"
        // passes through unchanged.
        return when {
            gradeAsItem.content == "K" -> "0"
            gradeAsItem.content.contains("Pre") -> "51"
            else -> gradeAsItem.content
        }
    }

    // Only checks that these eight keys are non-null, not their types or whether strings are
    // empty. PHONE_NUMBER is not required.
    private fun areParamsValid(): Boolean {
        return !(addReaderParams[NAME] == null ||
                addReaderParams[AGE] == null ||
                addReaderParams[READING_DAYS] == null ||
                addReaderParams[GRADE] == null ||
                addReaderParams[LEVEL] == null ||
                addReaderParams[DAILY_GOAL] == null ||
                addReaderParams[COMPREHENSION] == null ||
                addReaderParams[DAILY_REMINDER] == null)
    }

    // Drops the steps, map and listeners and detaches the pager's listener and adapter, so the
    // destroyed activity's fragments and callbacks are no longer referenced from here.
    override fun onDestroy() {
        super.onDestroy()
        steps = arrayListOf()
        addReaderParams = hashMapOf()
        listeners.clear()
        add_reader_view_pager.invalidate()
        add_reader_view_pager.removeOnPageChangeListener(onPageListener)
        add_reader_view_pager.adapter = null
        add_reader_view_pager.removeAllViews()
        add_reader_view_pager.removeAllViewsInLayout()
        Runtime.getRuntime().gc()
    }

    // The order here fixes the page indices 0 to 5 that listeners receive in onVisibleFragment.
    // The last entry is the page where Next submits.
    private fun getFragments(): ArrayList<Fragment> {
        return arrayListOf<Fragment>().apply {
            add(NameStepFragment())
            add(GradesStepFragment())
            add(DailyGoalFragment())
            add(ReadingDaysFragment())
            add(ComprehensionStepFragment())
            add(ConfirmationStepFragment())
        }
    }

    // Before the paywall, the Branch event is logged and the subscription check decides the next
    // screen. Otherwise the success screen opens at once.
    private fun goToSuccessScreen() {
        if (isBeforePaywall) {
            sendSuccessEvent()
            checkSubscription(PrefsConfig.getLong("UserId"))
        } else {
            showSuccessScreen()
        }
    }

    // Sets the Branch identity to the stored user id before logging, so the event is tied to that
    // id.
    private fun sendSuccessEvent() {
        Branch.getInstance().setIdentity("${PrefsConfig.getLong("UserId")}")
        BranchEvent("first_child_added")
            .setCustomerEventAlias("First child added")
            .setDescription("User added first child successfully")
            .logEvent(this)
    }

    fun isPhoneNumberSet() = PrefsConfig.getBoolean("isPhoneNumberSet")

    // Pages are served straight from the given list by index, so the pager shows the same fragment
    // instances built in getFragments. Only the current fragment is resumed.
    private class AddReaderAdapter2(
        fm: FragmentManager,
        private var steps: ArrayList<Fragment>
    ) :
        FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        fun setSteps(newSteps: ArrayList<Fragment>) {
            steps = newSteps
            notifyDataSetChanged()
        }

        override fun getItem(position: Int): Fragment = steps[position]

        override fun getCount(): Int {
            return steps.size
        }
    }

    // Finishes this activity, so Back from the subscription screen does not return to the wizard.
    private fun showSubscriptionActivity() {
        val intent = Intent(this, SubscriptionActivity::class.java)
        startActivity(intent)
        finish()
    }

    // Also finishes this activity after starting the success screen, for the same reason.
    private fun showSuccessScreen() {
        startActivity(Intent(this, AddSuccessActivity::class.java))
        finish()
    }
}
