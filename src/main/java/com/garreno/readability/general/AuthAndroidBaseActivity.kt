/*
 * Gives signed-in activities a shared sign-out path. Subclasses supply a view model, and
 * setViewModel ties its auth error stream to a network-error dialog whose two buttons both call
 * logout. Logout unregisters the push token and removes notifications for the user's stored
 * readers. It then clears app data, signs out of Facebook and Google and moves to the auth landing
 * screen. setViewModel must run before logout.
 */
package com.garreno.readability.general

import android.content.DialogInterface
import android.content.Intent

import com.garreno.readability.core.data.models.responsemodels.ReaderListResponseModel
import com.garreno.readability.infra.apiservices.callback.RestApiCallback
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.repository.ReaderRepository
import com.garreno.readability.login.AuthLandingActivity
import com.garreno.readability.pushnotifications.NotificationHelper
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

abstract class AuthAndroidBaseActivity : GeneralActivity() {
    /**
     * Assigned only in setViewModel; calling logout before that throws
     * UninitializedPropertyAccessException, because removeNotifications reads this field.
     */
    private lateinit var viewModel: AuthBaseAndroidViewModel
    abstract fun initViewModel(): AuthBaseAndroidViewModel
    protected fun setViewModel()
    {
        viewModel = initViewModel()
        // The activity is the lifecycle owner, so the dialog is shown only while the activity is
        // at least started, and either button ends the session.
        viewModel.authErrorResponse.observe(this, { errorMessage ->
            DialogsBuilder.buildNetworkErrorDialog(this, errorMessage, object : AlertDialogBuilder.EventListener {
                override fun listenPositiveEvent(dialog: DialogInterface?) {
                    logout()
                }

                override fun listenNegativeEvent(dialog: DialogInterface?) {
                    logout()
                }
            })
        })
    }

    internal fun logout() {
        // removeNotifications reads pushToken and UserId, so it runs before clearAppData wipes them.
        removeNotifications()
        ReaderRepository.clearAppData()
        logoutFromSocial()
        val intent = Intent(this, AuthLandingActivity::class.java)
        navigateTo(intent, true)
    }

     private fun logoutFromSocial() {
        /**
         * logging out from facebook by sdk
         */
        LoginManager.getInstance().logOut()

        /**
         * logging out from google
         */
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .build()
        GoogleSignIn.getClient(this, gso).signOut()
    }

    private fun removeNotifications() {
        val pushToken = PrefsConfig.getString("pushToken")
        // The view model skips an empty token and runs the unregister call in its own coroutine,
        // so logout does not wait for it.
        viewModel.unregisterDevice(pushToken)
        ReaderRepository.getReadersFromDatabase(
            this,
            object: RestApiCallback<ReaderListResponseModel> {
                override fun onResponse(response: ReaderListResponseModel?) {
                    response?.data?.let { readers ->
                        for (reader in readers) {
                            NotificationHelper.removeNotification(reader!!, this@AuthAndroidBaseActivity)
                        }
                    }
                }
                // A failed reader lookup is ignored, and logout still goes ahead without removing
                // notifications.
                override fun onFailure(t: Throwable) {
                }
            },
            PrefsConfig.getLong("UserId")
        )
    }
}
