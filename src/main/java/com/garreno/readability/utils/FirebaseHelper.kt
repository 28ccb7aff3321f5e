/*
 * Logs Firebase Analytics events in a new IO coroutine scope on each call; the call returns at
 * once, and nothing waits for or cancels the work.
 */
package com.garreno.readability.utils

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object FirebaseHelper {
  fun logEvent(context: Context, event: String, params: Bundle? = null) {
    CoroutineScope(Dispatchers.IO).launch {
      FirebaseAnalytics.getInstance(context).logEvent(event, params)
    }
  }
}
