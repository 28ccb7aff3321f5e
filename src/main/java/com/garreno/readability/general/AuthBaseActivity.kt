/*
 * Lets signed-in activities sign the user out when their BaseViewModel reports an auth error.
 * setViewModel ties that error stream to a dialog whose buttons both call logout, which
 * unregisters the push token, removes notifications and app data, signs out of Facebook and Google
 * and opens the landing screen. onCreate also limits display scaling: a density above 480 dpi is
 * capped at 480. A font scale above 1.15 is capped, and density is then derived from the screen's
 * horizontal dpi. setViewModel must run before any logout.
 */
package com.garreno.readability.general

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager

import com.garreno.readability.core.data.models.responsemodels.ReaderListResponseModel
import com.garreno.readability.infra.apiservices.callback.RestApiCallback
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.repository.ReaderRepository
import com.garreno.readability.login.AuthLandingActivity
import com.garreno.readability.pushnotifications.NotificationHelper
import com.garreno.readability.settings.DeletionReasons
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

import kotlin.math.roundToInt

import timber.log.Timber

abstract class AuthBaseActivity : GeneralActivity() {
    /**
     * Set only by setViewModel; a logout before that throws, because removeNotifications uses this
     * field.
     */
    private lateinit var viewModel: BaseViewModel
    abstract fun initViewModel(): BaseViewModel
    protected fun setViewModel()
    {
        viewModel = initViewModel()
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
        viewModel.unregisterDevice(pushToken)
        ReaderRepository.getReadersFromDatabase(
            this,
            object: RestApiCallback<ReaderListResponseModel> {
                override fun onResponse(response: ReaderListResponseModel?) {
                    response?.data?.let { readers ->
                        for (reader in readers) {
                            NotificationHelper.removeNotification(reader!!, this@AuthBaseActivity)
                        }
                    }
                }
                // Lookup failures are ignored, so logout goes on even when notifications cannot be
                // removed.
                override fun onFailure(t: Throwable) {
                }
            },
            PrefsConfig.getLong("UserId")
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception while changing the configuration is logged, and creation goes on with
        // whatever changes were already applied.
        try {
            var configuration = resources.configuration

            // Example: a 560 dpi screen gets a configuration with densityDpi 480 before the
            // resources are updated.
            if (configuration.densityDpi > 480) {
                configuration = resources.configuration
                configuration.densityDpi = 480
                val displayMetrics = resources.displayMetrics
                (getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(
                    displayMetrics
                )
                // Scaled density is worked out again from the current font scale, for example font
                // scale 1.0 with density 3.0 gives 3.0.
                displayMetrics.scaledDensity = configuration.fontScale * displayMetrics.density
                resources.updateConfiguration(configuration, displayMetrics)
            }

            configuration = resources.configuration
            // Font scale is capped at 1.15, so a system setting of 1.3 becomes 1.15, and scaled
            // density becomes 1.15 times the screen density.
            if (configuration.fontScale > 1.15f) {
                configuration.fontScale = 1.15f
                val metrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(metrics)
                metrics.scaledDensity = configuration.fontScale.let { metrics.density.times(it) }
                configuration.densityDpi = when {
                    // Density dpi comes from the horizontal pixels per inch. On a screen at or
                    // below 480 dpi the factor is 1.2, so xdpi 400 gives 480. On a denser screen
                    // the factor is 1.4, so xdpi 420 gives 588.
                    resources.displayMetrics.densityDpi > 480 -> (resources.displayMetrics.xdpi * 1.4).roundToInt()
                    else -> (resources.displayMetrics.xdpi * 1.2).roundToInt()
                }
                // This update goes to the base context's resources and uses the newly measured
                // metrics, not resources.displayMetrics.
                baseContext.resources.updateConfiguration(configuration, metrics)
            }
        }
        catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Collects the reason text of each DeletionReasons entry, in declaration order.
     */
    private fun getReasonsList(): List<String> {
        val list = arrayListOf<String>()
        for (reason in DeletionReasons.values()) {
            list.add(reason.reason)
        }
        return list
    }
}
