/*
 * Builds the screen from activity_web_view, makes the top bar's back tap finish the activity and
 * its settings tap do nothing, then loads the intent's URL into a WebView with JavaScript on.
 */
package com.garreno.readability.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.garreno.readability.R
import com.garreno.readability.ui.customviews.CustomTopBar

/**
 * Shows the page given in the "webViewUrl" extra; links open inside the same view, and the top
 * bar's back button closes the screen.
 */
class WebViewActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        findViewById<CustomTopBar>(R.id.top_bar).setListener(object : CustomTopBar.TopBarListener {
            override fun onSettingsClick() {}
            override fun onBackClick() {
                finish()
            }
        })
        val webView = findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        // With no "webViewUrl" extra, the elvis returns from onCreate before loadUrl, so the
        // WebView stays empty under the top bar.
        webView.loadUrl(intent.getStringExtra("webViewUrl") ?: return)
    }
}
