/*
 * The fragment version of the signed-in base screens. setViewModel binds the view model's auth
 * error stream to a dialog that logs out on either button. Logout unregisters the push token,
 * removes notifications for the stored user's readers, clears app data and signs out of Facebook
 * and Google. It then opens the auth landing activity and finishes the host activity along with
 * its affinity stack. Call setViewModel once the fragment's view exists, and before logout.
 */
package com.garreno.readability.general

import android.content.DialogInterface
import android.content.Intent

import androidx.fragment.app.Fragment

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

abstract class BaseAndroidAuthFragment : Fragment() {
    private lateinit var viewModel: AuthBaseAndroidViewModel
    abstract fun initViewModel(): AuthBaseAndroidViewModel
    protected fun setViewModel() {
        viewModel = initViewModel()
        // viewLifecycleOwner exists only between view creation and destruction, so the observer is
        // removed together with the view.
        viewModel.authErrorResponse.observe(viewLifecycleOwner, { errorMessage ->
            DialogsBuilder.buildNetworkErrorDialog(
                requireContext(),
                errorMessage,
                object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        logout()
                    }

                    override fun listenNegativeEvent(dialog: DialogInterface?) {
                        logout()
                    }
                }
            )
        })
    }

    internal fun logout() {
        // removeNotifications reads pushToken and UserId, so it runs before clearAppData wipes them.
        removeNotifications()
        ReaderRepository.clearAppData()
        logoutFromSocial()
        startActivity(Intent(context, AuthLandingActivity::class.java))
        // finishAffinity closes the host activity and the activities below it in the same task
        // with the same affinity, so back does not return to signed-in screens.
        activity?.finishAffinity()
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
        // requireActivity throws if the fragment is no longer attached at this point.
        GoogleSignIn.getClient(requireActivity(), gso).signOut()
    }

    private fun removeNotifications() {
        val pushToken = PrefsConfig.getString("pushToken")
        viewModel.unregisterDevice(pushToken)
        ReaderRepository.getReadersFromDatabase(
            requireContext(),
            object: RestApiCallback<ReaderListResponseModel> {
                override fun onResponse(response: ReaderListResponseModel?) {
                    response?.data?.let { readers ->
                        for (reader in readers) {
                            // The readers arrive in a callback, so requireContext here needs the
                            // fragment to still be attached when the callback runs.
                            NotificationHelper.removeNotification(reader!!, requireContext())
                        }
                    }
                }
                override fun onFailure(t: Throwable) {
                }
            },
            PrefsConfig.getLong("UserId")
        )
    }

}
