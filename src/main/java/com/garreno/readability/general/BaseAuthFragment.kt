/*
 * Logs the user out of fragments whose view model reports an auth error, by showing a network
 * error dialog whose two buttons both trigger logout. A subclass supplies its view model through
 * initViewModel, and setViewModel stores it and starts observing it. Logout unregisters the stored
 * push token and removes notifications for the readers loaded for the stored user. It then clears
 * app data, signs out of Facebook and Google, opens the auth landing screen and finishes the
 * task's activities.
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

abstract class BaseAuthFragment : Fragment() {
    private lateinit var viewModel: BaseViewModel

    abstract fun initViewModel(): BaseViewModel

    /**
     * Call this after the view is created, since viewLifecycleOwner throws before that, and before
     * logout, which reads the lateinit viewModel.
     */
    protected fun setViewModel() {
        viewModel = initViewModel()
        viewModel.authErrorResponse.observe(viewLifecycleOwner) {
            DialogsBuilder.buildNetworkErrorDialog(requireContext(),
                it,
                object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        logout()
                    }
                    override fun listenNegativeEvent(dialog: DialogInterface?) {
                        logout()
                    }
                })
        }
    }

    fun logout() {
        // removeNotifications reads pushToken and UserId, so it runs before clearAppData wipes them.
        removeNotifications()
        ReaderRepository.clearAppData()
        logoutFromSocial()
        startActivity(Intent(context, AuthLandingActivity::class.java))
        // Finishing the affinity removes the signed-in screens below this one, so Back cannot
        // return to them after logout.
        activity?.finishAffinity()
    }

    private fun logoutFromSocial() {
        //Facebook logout
        LoginManager.getInstance().logOut()

        // Google logout
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .build()

        // requireActivity throws if the fragment is detached, and the requireContext calls in
        // removeNotifications have the same requirement, so logout must run while the fragment is
        // attached.
        val mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
        mGoogleSignInClient.signOut()
    }

    private fun removeNotifications() {
        val token = PrefsConfig.getString("pushToken")
        // unregisterDevice returns at once for an empty token, so no request is made when none is
        // stored under that key.
        viewModel.unregisterDevice(token)
        ReaderRepository.getReadersFromDatabase(requireContext(),
            object : RestApiCallback<ReaderListResponseModel> {
                override fun onResponse(response: ReaderListResponseModel?) {
                    response?.data?.let { list ->
                        for (reader in list)
                            NotificationHelper.removeNotification(reader!!,
                                requireContext())
                    }
                }

                // A failed reader lookup is ignored and leaves the existing notifications in
                // place.
                override fun onFailure(t: Throwable) {}
            }, PrefsConfig.getLong("UserId"))
    }
}
