/*
 * Wraps the Smartlook recording SDK. Setup sends the stored user id, and updateUserIdentifier can
 * send it again after it changes. start and stop check the recording state first, so calling
 * either one twice has no further effect. refresh resets the session and, by default, the user as
 * well.
 */
package com.garreno.readability.utils

import com.garreno.readability.infra.preferences.PrefsConfig
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.analytics.identify.UserProperties

object SmartLookHelper {
  fun initSmartLook() {
    Smartlook.setup("YOUR_SMARTLOOK_API_KEY")
    val userIdData = PrefsConfig.getLong("UserId")
    Smartlook.setUserIdentifier(userIdData.toString())
  }

  fun updateUserIdentifier() {
    val userIdData = PrefsConfig.getLong("UserId")
    Smartlook.setUserIdentifier(userIdData.toString())
  }

  fun start() {
    if (Smartlook.isRecording()) {
      return
    }
    Smartlook.startRecording()
  }

  fun setEmailAndUsername(email: String, userName: String) {
    val userProperties = UserProperties()
    userProperties.putEmail(email)
    userProperties.putName(userName)
    Smartlook.setUserProperties(userProperties)
  }

  fun stop() {
    if (Smartlook.isRecording()) {
      Smartlook.stopRecording()
    }
  }

  fun refresh(resetUser: Boolean = true) = Smartlook.resetSession(resetUser)
}
