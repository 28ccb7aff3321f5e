/*
 * Screen where a user sets a new password. On creation it requests subscription data for the
 * stored user id and caches whatever the view model's user LiveData emits. The button passes that
 * cached response and both typed passwords to the view model's changePassword. Errors come back
 * through LiveData and show a dialog whose buttons only dismiss it, while any non-failing change
 * result closes the screen.
 */
package com.garreno.readability.settings.resetpassword

import android.content.DialogInterface
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.lifecycle.ViewModelProvider

import com.garreno.readability.R
import com.garreno.readability.general.AuthBaseActivity
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.subscription.model.SubscriptionStatusResponse
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.customviews.CustomTopBar
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.ViewUtils
import com.google.android.material.textfield.TextInputEditText

import java.util.HashMap

class ResetPasswordActivity : AuthBaseActivity() {

    /**
     * Stays null until viewModel.user first emits, so a tap before the subscription request
     * finishes passes null to changePassword.
     */
    private var subscriptionStatusResponse: SubscriptionStatusResponse? = null
    /**
     * Reading this before initViewModel assigns it throws, so setViewModel has to run before any
     * use below.
     */
    private lateinit var viewModel: ResetPasswordViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        TrackingHelper.trackEvent("parent_mode_menu_change_password")
        setViewModel()

        findViewById<ImageView>(R.id.back_button).setOnClickListener {
            onBackPressed()
        }

        findViewById<RelativeLayout>(R.id.container).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                ViewUtils.hideKeyboard(v)
            }
        }

        // The request starts before the observers attach, but LiveData delivers its latest value
        // on observe, so an early result is not lost.
        viewModel.getSubscription(getUserMap())

        viewModel.user.observe(this) {
            // Any emitted value that is not a SubscriptionStatusResponse makes this cast throw
            // ClassCastException.
            subscriptionStatusResponse = it as SubscriptionStatusResponse
        }

        viewModel.errorMessage.observe(this) {
            DialogsBuilder.buildNewNetworkErrorDialog(this, it,
                object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }

                    override fun listenNegativeEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }
                }
            )
        }

        viewModel.changeStatus.observe(this, {
            // A negative statuscode, for example -1, becomes a ResponseError whose message is
            // empty when message is null. Zero, a positive code or a value of another type
            // finishes the activity.
            if (it is BaseResponseModel && it.statuscode < 0) {
                DialogsBuilder.buildNewNetworkErrorDialog(
                    this,
                    ResponseError(it.statuscode.toInt(), it.message ?: ""),
                    object : AlertDialogBuilder.EventListener {
                        override fun listenPositiveEvent(dialog: DialogInterface?) {
                            dialog?.dismiss()
                        }

                        override fun listenNegativeEvent(dialog: DialogInterface?) {
                            dialog?.dismiss()
                        }
                    }
                )
            } else {
                finish()
            }
        })

        findViewById<CustomTopBar>(R.id.change_password_toolbar).setTitle(getString(R.string.change_password))

        // The views are looked up on each tap, so the texts sent are whatever is typed at that
        // moment, with no check made here.
        findViewById<ClickAnimatedButton>(R.id.reset_password_bt).setOnClickListener {
            viewModel.changePassword(
                findViewById<ClickAnimatedButton>(R.id.reset_password_bt),
                subscriptionStatusResponse,
                findViewById<TextInputEditText>(R.id.new_password_et).text.toString(),
                findViewById<TextInputEditText>(R.id.confirm_new_password_et).text.toString()
            )
        }
    }

    private fun getUserMap(): HashMap<String, Any> {
        // The stored UserId preference is sent under the key pid.
        return hashMapOf("pid" to PrefsConfig.getLong("UserId"))
    }

    override fun initViewModel(): BaseViewModel {
        // A provider scoped to this activity returns the same instance after a configuration
        // change, so cached LiveData values survive rotation.
        viewModel = ViewModelProvider(this).get(ResetPasswordViewModel::class.java)
        return viewModel
    }
}
