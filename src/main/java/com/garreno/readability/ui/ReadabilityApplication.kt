package com.garreno.readability.ui

import android.app.Application
import com.facebook.FacebookSdk
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.utils.SmartLookHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.orhanobut.hawk.Hawk
import com.talsano.surveys.Talsano
import io.branch.referral.Branch
import timber.log.Timber
import zendesk.chat.Chat
import zendesk.core.Zendesk
import zendesk.support.Support

/**
 * Sets up, once per process, what the screens and repositories take for granted: the
 * preferences, Hawk, logging and the SDKs read through their getInstance().
 */
class ReadabilityApplication : Application() {

    companion object {
        /**
         * Set in onCreate; the repositories and the EPUB code read their context from it.
         */
        var appInstance: ReadabilityApplication? = null
    }

    override fun onCreate() {
        super.onCreate()
        appInstance = this
        PrefsConfig.init(this)
        Hawk.init(this).build()
        Timber.plant(Timber.DebugTree())
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(
                this,
                FirebaseOptions.Builder()
                    .setApplicationId("1:000000000000:android:0000000000000000")
                    .setProjectId("readability")
                    .setApiKey("FIREBASE_API_KEY_PLACEHOLDER")
                    .build()
            )
        }
        FacebookSdk.setApplicationId("FACEBOOK_APP_ID_PLACEHOLDER")
        FacebookSdk.setClientToken("FACEBOOK_CLIENT_TOKEN_PLACEHOLDER")
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)
        Branch.getAutoInstance(this)
        SmartLookHelper.initSmartLook()
        Talsano.init(this)
        Zendesk.INSTANCE.init(this, "ZENDESK_URL_PLACEHOLDER", "ZENDESK_APP_ID_PLACEHOLDER", "ZENDESK_CLIENT_ID_PLACEHOLDER")
        Support.INSTANCE.init(Zendesk.INSTANCE)
        Chat.INSTANCE.init(this, "ZENDESK_CHAT_KEY_PLACEHOLDER")
    }
}
