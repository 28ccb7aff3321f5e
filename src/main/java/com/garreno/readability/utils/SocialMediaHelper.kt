/*
 * Each public function maps to one fixed home-page address and goes through openPage, which fires
 * an implicit ACTION_VIEW intent from the given activity.
 */
package com.garreno.readability.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * The settings' follow-us rows: each opens the social network's site in the browser.
 */
object SocialMediaHelper {
    private const val FACEBOOK_URL = "https://www.facebook.com/"
    private const val INSTAGRAM_URL = "https://www.instagram.com/"
    private const val PINTEREST_URL = "https://www.pinterest.com/"
    private const val TWITTER_URL = "https://twitter.com/"

    fun showFacebookPage(activity: Activity) = openPage(activity, FACEBOOK_URL)

    fun showInstaPage(activity: Activity) = openPage(activity, INSTAGRAM_URL)

    fun showPinterestPage(activity: Activity) = openPage(activity, PINTEREST_URL)

    fun showTwitterPage(activity: Activity) = openPage(activity, TWITTER_URL)

    private fun openPage(activity: Activity, url: String) {
        // Any app that handles the https link may open it. With none installed, startActivity
        // throws ActivityNotFoundException, which is not caught here.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
