/*
 * Shows the free-trial screen for a user whose trial is nearly over or has ended, and lets them
 * ask the server for more days. onCreate reads the PaylessTrialModel from the launching intent,
 * draws the days-left headline and wires the buttons. The purchase button hands the saved user id
 * and the loading overlay to FreeTrialViewModel.extendFreeTrial. The result comes back through the
 * view model's LiveData, which this activity observes to choose a success or contact-support
 * dialog. The close button and the success dialog both leave through onBackPressed to
 * HomeActivity.
 */
package com.garreno.readability.payless

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.R
import com.garreno.readability.general.AuthBaseActivity
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.settings.howtouse.HowToUseActivity
import com.garreno.readability.subscription.model.PaylessTrialModel
import com.garreno.readability.support.SupportActivity
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder

class FreeTrialLastDayActivity : AuthBaseActivity() {

	/**
	 * Set only in initViewModel; because it is lateinit, any read before that call throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var viewModel: FreeTrialViewModel

	override fun initViewModel(): BaseViewModel {
		// ViewModelProvider keyed on this activity returns the same FreeTrialViewModel after a
		// configuration change, so a pending extension request survives rotation.
		viewModel = ViewModelProvider(this).get(FreeTrialViewModel::class.java)
		return viewModel
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_free_trial_last_day)
		setViewModel()
		val paylessModel = intent?.getSerializableExtra("paylessModel") as PaylessTrialModel
		// Runs on every onCreate, so a recreated screen logs the event again.
		TrackingHelper.trackEvent("paylesstrial_paywall_V1")
		setRemainingDaysMessage(
			remainingDays = paylessModel.daysLeft
		)
		findViewById<ClickAnimatedButton>(R.id.purchase_btn).setOnClickListener {
			// The id is read at tap time, not cached when the screen opens.
			val userId = PrefsConfig.getLong("UserId")
			val loadingView = findViewById<RelativeLayout>(R.id.loading)
			viewModel.extendFreeTrial(userId, loadingView)
		}

		// The ResponseError itself is never shown; any error leads to the same support dialog.
		viewModel.errorMessage.observe(this@FreeTrialLastDayActivity) {
			//handle error
			showContactSupportMessage()
		}
		// A BaseResponseModel with statuscode 0 or above counts as success. For example, 0 shows
		// the success dialog, while -1 shows the support dialog, as does a payload of any other
		// type.
		viewModel.extendResult.observe(this@FreeTrialLastDayActivity) {
			if (it is BaseResponseModel) {
				if (it.statuscode >= 0L)
					showSuccessMessage()
				else
					showContactSupportMessage()
			}else {
				showContactSupportMessage()
			}
		}

		// Closing goes home through onBackPressed rather than finishing back to the caller.
		findViewById<ClickAnimatedButton>(R.id.close_image).setOnClickListener { onBackPressed() }

		findViewById<ClickAnimatedButton>(R.id.how_to_videos_button).setOnClickListener {
			startActivity(Intent(this@FreeTrialLastDayActivity,HowToUseActivity::class.java))
		}

		findViewById<ClickAnimatedButton>(R.id.contact_support_button).setOnClickListener {
			startActivity(Intent(this@FreeTrialLastDayActivity,SupportActivity::class.java))
		}

	}

	private fun showContactSupportMessage() {
		// Only the positive button acts, dismissing the dialog and leaving the user on this screen
		// to retry or contact support.
		DialogsBuilder.buildConfirmationDialog(
			context = this@FreeTrialLastDayActivity,
			message = "Please contact customer support",
			listener = object : AlertDialogBuilder.EventListener {
				override fun listenPositiveEvent(dialog: DialogInterface?) {
					dialog?.dismiss()
				}

				override fun listenNegativeEvent(dialog: DialogInterface?) {

				}
			}
		)
	}

	private fun showSuccessMessage() {
		DialogsBuilder.buildConfirmationDialog(
			context = this@FreeTrialLastDayActivity,
			message = "Your trial has been extended",
			listener = object : AlertDialogBuilder.EventListener {
				override fun listenPositiveEvent(dialog: DialogInterface?) {
					dialog?.dismiss()
					// After a successful extension, leaves by the same home route as back.
					onBackPressed()
				}

				override fun listenNegativeEvent(dialog: DialogInterface?) {

				}
			}
		)
	}

	/**
	 * Back never returns to the previous screen; it always navigates to HomeActivity, which checks
	 * the subscription first ("checkSubscription"), so an ended trial meets the paywall there.
	 */
	override fun onBackPressed() {
		navigateTo(Intent(this, HomeActivity::class.java).putExtra("checkSubscription", true),true)
	}

	private fun setRemainingDaysMessage(remainingDays: Int = 3) {
		// Zero or negative days means the trial is over. INVISIBLE hides the close button but
		// keeps its space; back leads home, whose subscription check sends on to the paywall.
		if(remainingDays <1){
			findViewById<TextView>(R.id.days_left_top_title).text = getString(R.string.free_trial_ended)
			findViewById<ClickAnimatedButton>(R.id.close_image).visibility = View.INVISIBLE
			return
		}
		// Reached only with one or more days left; the count fills the string resource's format
		// argument.
		val message = getString(R.string.only_x_days_left_text, remainingDays)
		val spannable = SpannableString(message)
		// Emphasize the days-left part, which ends where "until your" begins
		val start =
			5
		val end = message.indexOf("until your")
		// All three spans cover the same range, and EXCLUSIVE_EXCLUSIVE keeps text inserted at
		// either edge from picking up the styling.
		spannable.setSpan(RelativeSizeSpan(1.5f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
		spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
		spannable.setSpan(
			ForegroundColorSpan(getColor(R.color.vibrant_blue)),
			start,
			end,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		)
		findViewById<TextView>(R.id.days_left_top_title).text = spannable
	}
}
