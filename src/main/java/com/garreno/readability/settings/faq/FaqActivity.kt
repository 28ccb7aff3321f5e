/*
 * Shows a list of FAQ entries fetched from a Zendesk Help Center section. onCreate loads the
 * layout, logs a tracking event and wires the top bar's back button, then calls getArticles.
 * getArticles sets an anonymous identity and then asks the help center provider for the articles.
 * On success the articles become FaqItem rows in FaqAdapter and the loading overlay fades out. On
 * error a toast is shown and the screen closes.
 */
package com.garreno.readability.settings.faq

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.CustomTopBar
import com.garreno.readability.ui.utils.toast
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk
import zendesk.support.Article
import zendesk.support.Support

class FaqActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_faq)
        TrackingHelper.trackEvent("parent_mode_menu_faq")

        findViewById<CustomTopBar>(R.id.top_bar).setTitle("FAQs")
        findViewById<CustomTopBar>(R.id.top_bar).findViewById<ImageView>(R.id.back_button).setOnClickListener {
            onBackPressed()
        }

        getArticles()
    }

    private fun getArticles() {
        val identity = AnonymousIdentity.Builder()
                .withNameIdentifier("Generic")
                .build()
        Zendesk.INSTANCE.setIdentity(identity)

        // If Support has no provider, the null-safe chain means no request is made, so the loading
        // overlay stays visible and no error is shown.
        val helpCenterProvider = Support.INSTANCE.provider()?.helpCenterProvider()

        // Help Center section holding the FAQ articles
        helpCenterProvider?.getArticles(360005237774, object : ZendeskCallback<List<Article>>() {

            override fun onSuccess(articles: List<Article>?) {

                showArticles(articles)
                // Only the alpha is animated to zero; the overlay stays in the layout and is never
                // set to gone.
                findViewById<RelativeLayout>(R.id.loading).animate().alpha(0f)
            }

            override fun onError(errorResponse: ErrorResponse?) {
                toast("Something went wrong. Please try again later!")
                finish()
            }
        })
    }

    private fun showArticles(articles: List<Article>?) {
        // A null list closes the screen with no message, while an empty list leaves an empty list
        // on screen.
        if (articles == null) {
            finish()
            return
        }
        val list = mutableListOf<FaqItem>()

        articles.forEach {
            // Each article must have a title and a body, because a null in either throws a
            // NullPointerException here.
            list.add(FaqItem(it.title!!, it.body!!))
        }

        val adapter = FaqAdapter(this, list)
        // The list scrolls vertically and is not reversed, so articles keep the order the provider
        // returned.
        findViewById<RecyclerView>(R.id.faq_list).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.faq_list).adapter = adapter
    }
}
