/*
 * Shows the account settings screen, sends each button to its own screen, and signs the user out.
 * For school logins, four account buttons are hidden. Tapping sign out asks SettingsViewModel to
 * unregister the push token, clears each reader's notifications and logs out of Facebook and
 * Google. The screen only leaves when the view model posts to unregisterData or errorMessage,
 * which both call signOut. A result code from any screen started for a result is kept and checked
 * when back is pressed.
 */
package com.garreno.readability.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.R
import com.garreno.readability.accountinfo.PersonalDetailsActivity
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.general.AuthBaseActivity
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.home.ReadersModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.repository.ReaderRepository
import com.garreno.readability.login.AuthLandingActivity
import com.garreno.readability.login.showPaywall
import com.garreno.readability.notifications.settings.NotificationSettingsActivity
import com.garreno.readability.payless.FreeTrialLastDayActivity
import com.garreno.readability.payless.NewSubscriptionActivity
import com.garreno.readability.pushnotifications.NotificationHelper
import com.garreno.readability.settings.faq.FaqActivity
import com.garreno.readability.settings.howtouse.HowToUseActivity
import com.garreno.readability.settings.privacypolicy.PrivacyPolicyActivity
import com.garreno.readability.settings.resetpassword.ResetPasswordActivity
import com.garreno.readability.settings.subscription.SubscriptionSettingsActivity
import com.garreno.readability.settings.termsandconditions.TermsAndConditionsActivity
import com.garreno.readability.subscription.model.PaylessTrialModel
import com.garreno.readability.subscription.model.PaywallVersionType
import com.garreno.readability.support.SupportActivity
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.utils.SmartLookHelper
import com.garreno.readability.utils.SocialMediaHelper
import com.garreno.readability.utils.TalsanoHelper
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : AuthBaseActivity() {

    private lateinit var viewModel: SettingsViewModel
    private lateinit var readers: ArrayList<Reader>
    // Read once, when the activity is constructed; a change to the preference during this screen's
    // life is not seen.
    private var isSchoolLogin = PrefsConfig.getBoolean("isSchoolLogin")
    // Typed as Any? because the stored object is only checked for PaylessTrialModel when the
    // subscription button is tapped.
    private var paylessTrialModel: Any? = PrefsConfig.getObject("payless_model")
    // May be empty, in which case the view model posts an error at once and sign-out still
    // proceeds.
    private val token = PrefsConfig.getString("pushToken")
    // Holds the result code of the most recent activity result, so a later result overwrites an
    // earlier 101.
    var resultCode = 0

    override fun initViewModel(): BaseViewModel {
        // Assigns the lateinit field, which must be set before onCreate registers the observers
        // below, or accessing it throws.
        viewModel = ViewModelProvider(this).get(SettingsViewModel::class.java)
        return viewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setViewModel()

        // The cast to a non-null type throws if the "readers" extra is missing or of another type,
        // so every caller must supply a ReadersModel.
        val readersData = intent.getSerializableExtra("readers") as ReadersModel
        readers = readersData.readers

        if (isSchoolLogin) {
            ViewUtils.setViewsVisibility(
                View.GONE, personal_details_button, subscription_button,
                change_password_button, data_management_button
            )
        }

        // Success and failure both end in signOut, so a failed unregister never blocks leaving the
        // account.
        viewModel.unregisterData.observe(this) {
            signOut()
        }
        viewModel.errorMessage.observe(this) {
            signOut()
        }

        // The social logouts run at once, while the unregister finishes asynchronously; the screen
        // changes only when one of the LiveData observers above fires.
        sign_out_button.setOnClickListener {
            TalsanoHelper.reset(this)
            removeNotifications()
            SmartLookHelper.refresh()
            TrackingHelper.trackEvent("parent_mode_menu_logout")
            logoutFromSocial()
        }

        //Back_button
        back_button.setOnClickListener {
            onBackPressed()
        }
        //faq_button
        faq_button.setOnClickListener {
            startActivity(Intent(this, FaqActivity::class.java))
        }
        //personal_details_button
        personal_details_button.setOnClickListener {
            // Request code 101 is passed here, but onBackPressed checks the returned result code
            // for 101, not this request code.
            startActivityForResult(Intent(this, PersonalDetailsActivity::class.java), 101)
        }

        //data_management_button
        data_management_button.setOnClickListener {
            startActivity(Intent(this, DataManagementActivity::class.java))
        }
        //subscription_button
        subscription_button.setOnClickListener {
            // A stored payless model sends the user to a paywall; with none, or an object of
            // another type, the plain subscription settings screen opens.
            if (paylessTrialModel != null && paylessTrialModel is PaylessTrialModel) {
                goToPaylessPaywall(paylessTrialModel as PaylessTrialModel)
            } else {
                startActivity(Intent(this, SubscriptionSettingsActivity::class.java))
            }
        }
        //rate_us
        rate_us_button.setOnClickListener {
            ViewUtils.showStoreRatingPopup(this)
        }
        //change_password_button
        change_password_button.setOnClickListener {
            startActivity(Intent(this, ResetPasswordActivity::class.java))
        }

        //Privacy_Policy
        privacy_policy_button.setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }

        //Terms_and_Conditions
        terms_and_condition_button.setOnClickListener {
            startActivity(Intent(this, TermsAndConditionsActivity::class.java))
        }

        //Notifications
        notifications_button.setOnClickListener {
            startActivity(Intent(this, NotificationSettingsActivity::class.java))
        }
        how_to_use_button.setOnClickListener {
            startActivity(Intent(this, HowToUseActivity::class.java))
        }

        contact_button.setOnClickListener {
            startActivity(Intent(this, SupportActivity::class.java))
        }
        readability_info_button.setOnClickListener {
            startActivity(Intent(this, AboutUsActivity::class.java))
        }

        follow_facebook.setOnClickListener {
            SocialMediaHelper.showFacebookPage(this)
        }
        follow_insta.setOnClickListener {
            SocialMediaHelper.showInstaPage(this)
        }
        follow_pinterest.setOnClickListener {
            SocialMediaHelper.showPinterestPage(this)
        }
        follow_twitter.setOnClickListener {
            SocialMediaHelper.showTwitterPage(this)
        }
    }

    private fun logoutFromSocial() {
        LoginManager.getInstance().logOut()

        val googleSignInOptions = GoogleSignInOptions.Builder(
            GoogleSignInOptions.DEFAULT_SIGN_IN
        ).build()
        GoogleSignIn.getClient(this, googleSignInOptions).signOut()
    }

    private fun removeNotifications() {
        viewModel.unregisterDeviceToken(token)
        // Walks the readers passed in the intent, so only those readers' notifications are
        // removed.
        for (reader: Reader in readers) {
            NotificationHelper.removeNotification(reader, this)
        }
    }

    private fun goToPaylessPaywall(paylessModel: PaylessTrialModel) {
        // An empty version string is treated the same as VERSION_1; any other value opens
        // NewSubscriptionActivity.
        if (paylessModel.showPaylessVersion == PaywallVersionType.VERSION_1.version || paylessModel.showPaylessVersion == "") {
            showPaywall(FreeTrialLastDayActivity(), paylessModel)
        } else {
            showPaywall(NewSubscriptionActivity(), paylessModel)
        }
    }

    private fun signOut() {
        // App data is cleared before the landing screen starts, and finishAffinity then closes
        // this task's activities below, so back cannot return into the signed-out account.
        ReaderRepository.clearAppData()
        startActivity(Intent(this, AuthLandingActivity::class.java))
        finishAffinity()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Stored for every request code, not only 101 from the personal details screen.
        this.resultCode = resultCode
    }

    override fun onBackPressed() {
        // 101 returned from the personal details screen restarts the home screen
        if (resultCode == 101) {
            // finishAffinity clears the existing stack, so HomeActivity is rebuilt fresh rather
            // than resumed.
            startActivity(Intent(this, HomeActivity::class.java))
            finishAffinity()
        } else {
            finish()
        }
    }
}
