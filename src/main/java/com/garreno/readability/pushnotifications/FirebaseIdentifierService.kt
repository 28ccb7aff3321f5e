/*
 * Logs the Firebase instance ID token at error level each time it is refreshed, after the base
 * class handles the refresh.
 */
package com.garreno.readability.pushnotifications

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import timber.log.Timber

class FirebaseIdentifierService: FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        super.onTokenRefresh()
        Timber.e("Refreshed token : " + FirebaseInstanceId.getInstance().token )
    }
}
