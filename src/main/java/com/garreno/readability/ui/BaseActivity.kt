/*
 * Provides a shared home frame for activities. onCreate installs the activity_home layout with its
 * header bar and buttons, and the overridden setContentView drops each subclass's own layout into
 * that frame's ViewStub. Header button clicks go through one listener: the help button opens
 * HelpActivity directly, and the others call abstract hooks that subclasses implement. Subclasses
 * must call super.onCreate before their own setContentView, or the stub lookup finds nothing.
 */
package com.garreno.readability.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.navigation.ui.AppBarConfiguration
import com.garreno.readability.R
import com.garreno.readability.general.AuthBaseActivity
import com.garreno.readability.login.AuthLandingActivity
import com.garreno.readability.settings.HelpActivity
import com.garreno.readability.ui.customviews.HeaderBarView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.warkiz.widget.IndicatorSeekBar
import timber.log.Timber

abstract class BaseActivity : AuthBaseActivity(),
    HeaderBarView.ModeListener {
    open lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var settingsDialog: AlertDialog
    private lateinit var ttsSpeedSeekbar: IndicatorSeekBar
    /**
     * The speed passed to onTTSSpeedUpdated, replaced whenever the OK branch of the click listener
     * runs.
     */
    protected var playbackSpeed: Float = 0.95f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This calls the superclass version on purpose, because this class's own setContentView
        // would try to inflate into a stub that does not exist yet.
        super.setContentView(R.layout.activity_home)
        findViewById<ImageView>(R.id.edit_reader).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.notification_button).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.help_button).setOnClickListener(onClickListener)
        // The activity itself receives the header bar's mode callbacks as its
        // HeaderBarView.ModeListener.
        findViewById<HeaderBarView>(R.id.header_bar_layout).setListener(this)
    }

    private val onClickListener = View.OnClickListener {
        when (it.id) {
            R.id.edit_reader -> onEditReaderButtonClicked()
            R.id.notification_button -> onNotificationsClicked()
            R.id.help_button -> {
                val intent = Intent(this, HelpActivity::class.java)
                startActivity(intent)
            }
            R.id.info_button -> {
                onInfoButtonClicked()
            }
            R.id.okButton -> {
                if (settingsDialog.isShowing) {
                    settingsDialog.dismiss()
                }
                val progress = ttsSpeedSeekbar.progress
                // Rounds the seekbar value down to a multiple of 5 and scales it to a fraction, so
                // progress 87 becomes 85 and then a speed of 0.85.
                playbackSpeed = (progress - ttsSpeedSeekbar.progress % 5).toFloat() / 100f
                Timber.d("PlaybackSPeed: $playbackSpeed")
                onTTSSpeedUpdated(playbackSpeed)
            }
            R.id.cancelButton -> {
                if (settingsDialog.isShowing) {
                    settingsDialog.dismiss()
                }
            }
        }
    }


    private fun logoutFromGoogle() {
        val gso: GoogleSignInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()


        val googleSignInClient = GoogleSignIn.getClient(this, gso)
        googleSignInClient.signOut()
            .addOnCompleteListener {
                startActivity(Intent(this, AuthLandingActivity::class.java))
                // Clears the whole task, so back navigation cannot return to signed-in screens
                // after sign-out.
                finishAffinity()
            }

    }

    abstract fun onSettingButtonClicked()


    fun navigateToFragment(fragment: Fragment, containerId: Int, bundle: Bundle? = null) {
        if (bundle != null) {
            fragment.arguments = bundle
        }
        // Replaces whatever fragment is in the container. commit is asynchronous, so the new
        // fragment is not yet attached when this returns.
        supportFragmentManager.beginTransaction()
            .replace(containerId, fragment)
            .commit()
    }

    override fun setContentView(
        layoutResID: Int
    ) {
        // Inflating replaces the ViewStub in the hierarchy, so this works once per activity; a
        // second call would not find the stub.
        findViewById<ViewStub>(R.id.layout_stub).layoutResource = layoutResID
        findViewById<ViewStub>(R.id.layout_stub).inflate()
    }

    fun showEditReaderButton() {
        findViewById<ImageView>(R.id.edit_reader).visibility = View.VISIBLE
    }
    open fun setPlaybackSpeedAndStore(playbackSpeed: Float) {
    }

    abstract fun onEditReaderButtonClicked()
    abstract fun onNotificationsClicked()
    abstract fun onHeaderLeftButtonClicked()
    abstract fun onInfoButtonClicked()
    abstract fun onTTSSpeedUpdated(playbackSpeed: Float)

}
