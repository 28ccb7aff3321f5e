/*
 * Shows six notification switches for the stored user, fills them from the settings view model,
 * and sends them back when the user leaves the screen. onCreate sets up the layout and hides four
 * rows for school logins. It then asks for the settings and observes the notifications and
 * errorMessage fields. updateView sets the switches and marks them as loaded. onBackPressed turns
 * the switch states into a model and passes it to saveSettings. The settingsLoaded flag stops the
 * layout's default switch states from being sent before the server values have arrived.
 */
package com.garreno.readability.notifications.settings

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.R
import com.garreno.readability.general.AuthBaseActivity
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.CustomTopBar
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.ViewUtils
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * Switch states load from the server on open and are saved on back press once they have loaded.
 */
class NotificationSettingsActivity : AuthBaseActivity() {
    /**
     * Assigned in initViewModel; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var viewModel: NotificationsSettingsViewModel

    /**
     * Read once when the activity is constructed, so a later change to the preference is not seen
     * by this screen.
     */
    private var isSchoolLogin: Boolean = PrefsConfig.getBoolean("isSchoolLogin")

    /**
     * Stays false until a non-null model arrives, so backing out early or after a null payload
     * saves nothing.
     */
    private var settingsLoaded = false

    override fun initViewModel(): BaseViewModel {
        viewModel = ViewModelProvider(this).get(NotificationsSettingsViewModel::class.java)
        return viewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)

        // The email and text switches inside the hidden rows still exist, and their states are
        // still included in the saved model.
        if (isSchoolLogin) {
            ViewUtils.setViewsVisibility(
                View.GONE,
                findViewById<RelativeLayout>(R.id.activity_email_notification),
                findViewById<RelativeLayout>(R.id.activity_text_notification),
                findViewById<RelativeLayout>(R.id.reading_email_notification),
                findViewById<RelativeLayout>(R.id.reading_text_notification)
            )
        }

        //Tracking
        TrackingHelper.trackEvent("parent_mode_menu_notifications")

        setViewModel()

        findViewById<CustomTopBar>(R.id.top_bar).setTitle("Notifications")
        findViewById<CustomTopBar>(R.id.top_bar).findViewById<ImageView>(R.id.back_button).setOnClickListener {
            onBackPressed()
        }

        // The request starts before the observers attach; LiveData gives the latest value to an
        // observer when it becomes active, so an early result is not lost.
        viewModel.getNotificationSettings(PrefsConfig.getLong("UserId"))
        viewModel.notifications.observe(this, Observer {
            // Any other payload closes the screen, and settingsLoaded is still false, so nothing
            // is saved.
            when (it) {
                is NotificationSettingsResponse -> updateView(it.data)
                else -> finish()
            }
        })

        // The positive button dismisses the dialog and closes the screen; the negative button only
        // dismisses it, which leaves unloaded switches that will not be saved.
        viewModel.errorMessage.observe(this, Observer<ResponseError> { networkResponseError ->
            DialogsBuilder.buildNetworkErrorDialog(this, networkResponseError, object : AlertDialogBuilder.EventListener {
                override fun listenPositiveEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                    finish()
                }

                override fun listenNegativeEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                }
            })
        })
    }

    private fun updateView(settingsModel: NotificationSettingsModel?) {
        settingsModel ?: return
        settingsLoaded = true
        findViewById<SwitchMaterial>(R.id.push_sw).isChecked = settingsModel.aapush
        findViewById<SwitchMaterial>(R.id.text_sw).isChecked = settingsModel.aatext
        findViewById<SwitchMaterial>(R.id.email_sw).isChecked = settingsModel.aaemail
        findViewById<SwitchMaterial>(R.id.reading_push_sw).isChecked = settingsModel.rrpush
        findViewById<SwitchMaterial>(R.id.reading_text_sw).isChecked = settingsModel.rrtext
        findViewById<SwitchMaterial>(R.id.reading_email_sw).isChecked = settingsModel.rremail
    }

    override fun onBackPressed() {
        // The switches are read while the views still exist, before super.onBackPressed finishes
        // the activity.
        if (settingsLoaded) viewModel.saveSettings(createNotificationModel())
        super.onBackPressed()
    }

    private fun createNotificationModel(): NotificationSettingsModel {
        return NotificationSettingsModel(
            aaemail = findViewById<SwitchMaterial>(R.id.email_sw).isChecked,
            aapush = findViewById<SwitchMaterial>(R.id.push_sw).isChecked,
            aatext = findViewById<SwitchMaterial>(R.id.text_sw).isChecked,
            agentid = PrefsConfig.getLong("UserId").toInt(),
            rremail = findViewById<SwitchMaterial>(R.id.reading_email_sw).isChecked,
            rrpush = findViewById<SwitchMaterial>(R.id.reading_push_sw).isChecked,
            rrtext = findViewById<SwitchMaterial>(R.id.reading_text_sw).isChecked
        )
    }
}
