/*
 * Hosts a card-payment page in a WebView and uses the URL of the page last started to decide how
 * leaving the screen ends. A "needsRestore" preference is set to true on entry and cleared once
 * payment is seen as done or a restore succeeds. Skip and back both go through checkCurrentState,
 * which either asks before restoring or goes straight to the splash screen. Restore results arrive
 * through CreditCardViewModel's LiveData, and either outcome hides the spinner and navigates to
 * SplashScreenActivity.
 */
package com.garreno.readability.subscription

import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.R
import com.garreno.readability.general.AuthBaseActivity
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.splash.SplashScreenActivity
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.TwoButtonsDialog

class CreditCardWebViewActivity : AuthBaseActivity() {
    /**
     * Holds the URL from the most recent onPageStarted; it is the only input checkCurrentState
     * uses to choose its branch.
     */
    private var currentPage: String? = ""

    override fun initViewModel(): BaseViewModel {
        viewModel = ViewModelProvider(this).get(CreditCardViewModel::class.java)
        return viewModel!!
    }

    private lateinit var viewModel: CreditCardViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_card_web_view)
        setViewModel()
        // Set before anything loads, so the flag stays true if the user leaves before payment is
        // recognised.
        PrefsConfig.setBoolean("needsRestore", true)
        findViewById<ImageView>(R.id.skip).setOnClickListener { checkCurrentState() }
        TrackingHelper.trackEvent("paywall_shown_cc_inapp_android")
        findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true
        // A failed restore ends the same way as a successful one, with the spinner hidden and a
        // move to the splash screen, but needsRestore is not cleared.
        viewModel.restoreError.observe(this) {
            findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            navigateTo(SplashScreenActivity(), true)
        }
        viewModel.restoreStatus.observe(this) {
            PrefsConfig.setBoolean("needsRestore", false)
            findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            navigateTo(SplashScreenActivity(), true)
        }


        findViewById<WebView>(R.id.web_view).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                currentPage = url
                findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
                // Plain substring match on the started URL, so any URL containing "pay-done"
                // clears the flag and shows the confirmation dialog; the negative event only
                // dismisses it and keeps the user on the page.
                if (currentPage?.contains("pay-done") == true) {
                    PrefsConfig.setBoolean("needsRestore", false)

                    DialogsBuilder.buildConfirmationDialog(
                        this@CreditCardWebViewActivity,
                        "Congratulations you have successfully redeemed the offer",
                        object : AlertDialogBuilder.EventListener {
                            override fun listenPositiveEvent(dialog: DialogInterface?) {
                                dialog?.dismiss()
                                navigateTo(SplashScreenActivity(), true)
                            }

                            override fun listenNegativeEvent(dialog: DialogInterface?) {
                                dialog?.dismiss()
                            }
                        }
                    )
                } else super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            }
        }

        // The URL comes from the "webViewUrl" intent extra; if it is missing, the !! throws and
        // creation fails.
        val url = intent.getStringExtra("webViewUrl")
        findViewById<WebView>(R.id.web_view).loadUrl(url!!)
    }

    private fun checkCurrentState() {
        // A URL containing "offerdone" prompts before leaving; any other page, including the
        // initial empty value before the first page starts, exits straight to the splash screen
        // without a restore.
        if (currentPage?.contains("offerdone") == true) {
            TwoButtonsDialog(
                this,
                getString(R.string.credit_card_dialog_offer_text),
                "No",
                "Yes",
                object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(di: DialogInterface?) {
                        di?.dismiss()
                    }

                    override fun listenNegativeEvent(di: DialogInterface?) {
                        di?.dismiss()
                        // The restore uses the stored "UserId"; the spinner shown here is hidden
                        // by whichever restoreStatus or restoreError observer fires.
                        viewModel.restore(PrefsConfig.getLong("UserId"))
                        findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
                    }
                },
                true
            ).show()
        } else {
            navigateTo(SplashScreenActivity(), true)
        }
    }

    /**
     * Back is fully overridden, so leaving always goes through the same choice as the skip button.
     */
    override fun onBackPressed() {
        checkCurrentState()
    }
}
