/*
 * Shows the user's notification list and turns taps on notifications into navigation. onCreate
 * builds the top bar, gets the view model, requests notifications for the stored user id, clears
 * notifications through NotificationHelper, and then observes two LiveData streams: errors open a
 * network-error dialog, and responses either fill the RecyclerView or close the screen. The
 * adapter calls back into onNotificationClick with the tapped entry's action string. That action
 * either opens a paywall, shows an existing-subscription dialog, or sends the user to
 * HomeActivity.
 */
package com.garreno.readability.notifications

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.general.AuthBaseActivity
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.login.showPaywall
import com.garreno.readability.payless.FreeTrialLastDayActivity
import com.garreno.readability.payless.NewSubscriptionActivity
import com.garreno.readability.pushnotifications.NotificationHelper
import com.garreno.readability.subscription.model.PaylessTrialModel
import com.garreno.readability.subscription.model.PaywallVersionType
import com.garreno.readability.ui.customviews.CustomTopBar
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder

class NotificationsActivity : AuthBaseActivity(), NotificationClickListener {

    /**
     * Assigned only in initViewModel, so that must have run through setViewModel before
     * getNotifications is called in onCreate.
     */
    internal lateinit var viewModel: NotificationsViewModel

    override fun initViewModel(): BaseViewModel {
        viewModel = ViewModelProvider(this).get(NotificationsViewModel::class.java)
        return viewModel
    }

    /**
     * Uses the server list, falling back to locally stored notifications when the server list is
     * empty. If both are empty, it returns early, so the no-notifications placeholder stays
     * visible and no adapter is attached.
     */
    private fun initAdapterAndShowData(responseModel: NotificationsResponseModel) {
        var notificationList = responseModel.data.list
        if (notificationList.isEmpty()) {
            notificationList = NotificationHelper.getStoredNotifications()
        }
        if (notificationList.isEmpty()) return
        findViewById<RelativeLayout>(R.id.no_notifications_container).visibility = View.GONE
        val adapter = NotificationsAdapter(this, notificationList, this)
        findViewById<RecyclerView>(R.id.notification_list).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.notification_list).adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        findViewById<CustomTopBar>(R.id.top_bar).setTitle("Notifications")
        findViewById<CustomTopBar>(R.id.top_bar)
            .findViewById<ImageView>(R.id.back_button)
            .setOnClickListener { onBackPressed() }
        setViewModel()
        viewModel.getNotifications(PrefsConfig.getLong("UserId"))
        NotificationHelper.clearNotifications(this)
        // The positive button dismisses the dialog and finishes the activity. The negative button
        // only dismisses it, which leaves the screen open with whatever it already shows.
        viewModel.errorMessage.observe(this) {
            DialogsBuilder.buildNetworkErrorDialog(this, it, object : AlertDialogBuilder.EventListener {
                override fun listenPositiveEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                    finish()
                }

                override fun listenNegativeEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                }
            })
        }
        // Any emitted value that is not a NotificationsResponseModel closes the screen instead of
        // rendering.
        viewModel.notifications.observe(this) {
            if (it is NotificationsResponseModel) {
                initAdapterAndShowData(it)
            } else {
                finish()
            }
        }
    }

    /**
     * Only two exact action strings are handled. A null or unrecognised action does nothing.
     */
    override fun onNotificationClick(action: String?) {
        if (action == "https://links.example/payless-trial") {
            val paylessModel = PrefsConfig.getObject("payless_model")
            // The paywall opens only when the stored preference object is a PaylessTrialModel with
            // a non-empty version. Otherwise the user gets a dialog with code 100 and the
            // existing-subscription message, and both buttons just dismiss it.
            if (paylessModel is PaylessTrialModel && paylessModel.showPaylessVersion.isNotEmpty()) {
                // start payless/paywall activity
                goToPaylessPaywall(paylessModel)
                return
            }
            DialogsBuilder.buildNetworkErrorDialog(
                this,
                ResponseError(100, getString(R.string.subscription_existing_message)),
                object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }

                    override fun listenNegativeEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }
                }
            )
        } else if (action == "https://links.example/parent-mode") {
            // The preference is written before navigating, so it is already stored when
            // HomeActivity starts.
            PrefsConfig.setString("showLinkScreen", "parent_mode")
            navigateTo(HomeActivity(), true)
        }
    }

    /**
     * VERSION_1 opens FreeTrialLastDayActivity. Any other version opens NewSubscriptionActivity;
     * the caller has already ruled out an empty version.
     */
    private fun goToPaylessPaywall(paylessModel: PaylessTrialModel) {
        when {
            paylessModel.showPaylessVersion == PaywallVersionType.VERSION_1.version -> {
                showPaywall(FreeTrialLastDayActivity(), paylessModel)
            }
            else -> {
                showPaywall(NewSubscriptionActivity(), paylessModel)
            }
        }
    }
}
