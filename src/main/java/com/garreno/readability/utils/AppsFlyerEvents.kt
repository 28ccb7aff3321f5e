/*
 * Sends named events to AppsFlyer with the stored user id and fixed platform and environment
 * values.
 */
package com.garreno.readability.utils

import android.content.Context
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.garreno.readability.infra.preferences.PrefsConfig
import timber.log.Timber

object AppsFlyerEvents {
  const val BOOK_READ_COMPLETE = "book_read_complete"
  const val PURCHASED_SUBSCRIPTION = "purchased_subscription"
  const val CANCEL_SUBSCRIPTION_CLICKED = "cancel_subscription_button_tapped"
  const val SIGN_UP_EMAIL = "sign_up_with_email"

  fun postEvent(eventName: String, context: Context?) {
    // A null context drops the event. Success and failure are both only logged, at error level,
    // through Timber.
    if (context == null) return
    val data = HashMap<String, Any?>()
    data["userId"] = PrefsConfig.getLong("UserId")
    data["platform"] = "Android"
    data["environment"] = "prod"

    AppsFlyerLib.getInstance()
      .logEvent(context, eventName, data, object : AppsFlyerRequestListener {
        override fun onSuccess() {
          Timber.e("success")
        }

        override fun onError(i: Int, s: String) {
          Timber.e("Error $i $s")
        }
      })
  }
}
