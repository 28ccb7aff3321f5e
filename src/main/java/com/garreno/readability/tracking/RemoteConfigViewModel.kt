/*
 * Loads the reading configuration and tells observers when they may go on to check the
 * subscription. checkRemoteConfig is the entry point. If a copy is cached in PrefsConfig under
 * "reading_config", the flow ends at once and Firebase Remote Config is re-checked in the
 * background. Otherwise the repository is asked, with Firebase as a fallback when it returns no
 * data. A config that is found is written to both the repository and prefs. When none is
 * available, the user profile is loaded instead, and a failed profile lookup also ends in the
 * checkSubscription signal.
 */
package com.garreno.readability.tracking

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.RefUserRepository
import com.garreno.readability.infra.refactoredrepo.RemoteConfigRepository
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import kotlinx.coroutines.launch
import timber.log.Timber

open class RemoteConfigViewModel : BaseViewModel() {

    /**
     * Shared by both Firebase paths; each call reapplies its own settings before fetching.
     */
    private val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    val emptyRemoteConfig by lazy { MutableLiveData<Boolean>() }
    val user by lazy { MutableLiveData<Any>() }
    /**
     * Posted true when a flow ends without profile data: config cached or stored, Firebase value
     * blank or unparseable, or user lookup failed.
     */
    val checkSubscription by lazy { MutableLiveData<Boolean>() }

    /**
     * Both success variants publish the profile to user, while Error and any other result post
     * checkSubscription instead, so each call emits exactly one of the two.
     */
    fun getUser(userId: Long) {
        viewModelScope.launch {
            val result = RefUserRepository.getUserProfile(userId)
            when (result) {
                is ResultCallback.Success -> {
                    user.postValue(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    user.postValue(result.data)
                }
                is ResultCallback.Error -> {
                    checkSubscription.postValue(true)
                }
                else -> {
                    checkSubscription.postValue(true)
                }
            }
        }
    }


    /**
     * The background refresh does not delay the signal, so observers proceed using the cached
     * config.
     */
    fun checkRemoteConfig() {
        val config = PrefsConfig.getObject("reading_config")
        if (config != null) {
            checkFirebaseRemoteConfig()
            checkSubscription.postValue(true)
        } else getRemoteConfig()
    }

    /**
     * Can only clear the local copy, never store a new one: clearing happens when the fetch fails
     * or the activated value is blank.
     */
    private fun checkFirebaseRemoteConfig() {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0)
            .build()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        firebaseRemoteConfig.fetch(0)
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    firebaseRemoteConfig.activate()
                        .addOnCompleteListener {
                            val remoteValue: String =
                                firebaseRemoteConfig.getString("readingConfig")
                            if (remoteValue.trim().isEmpty()) deleteRemoteConfig()
                        }
                } else {
                    deleteRemoteConfig()
                }

            }.addOnFailureListener {
                deleteRemoteConfig()
            }
    }

    /**
     * Only a typed Success goes on to parse a config; every other outcome falls back to loading
     * the saved user's profile.
     */
    private fun getRemoteConfig() {
        viewModelScope.launch {
            val result = RemoteConfigRepository.getRemoteConfig()
            when (result) {
                is ResultCallback.Success -> {
                    handleNewRemoteConfig(result.data)
                }
                is ResultCallback.SuccessBase -> {
                    getUser(PrefsConfig.getLong("UserId"))
                }
                is ResultCallback.Error -> {
                    getUser(PrefsConfig.getLong("UserId"))
                }
                else -> {
                    getUser(PrefsConfig.getLong("UserId"))
                }
            }
        }
    }

    /**
     * A null result switches to Firebase. A RemoteConfigModel without readingConfig loads the
     * user. Any other non-null type does nothing.
     */
    fun handleNewRemoteConfig(result: Any?) {
        if (result == null) getFirebaseRemoteConfigData()
        else {
            if (result is RemoteConfigModel) {
                // The safe call sends a null data wrapper down this branch too.
                if (result.data?.readingConfig == null) {
                    getUser(PrefsConfig.getLong("UserId"))
                } else {
                    setRemoteConfig(result)
                    // This prefs entry is what checkRemoteConfig tests on its next call.
                    PrefsConfig.setObject(
                        "reading_config", result.data.readingConfig
                    )
                }
            }
        }

    }

    /**
     * The signal is posted only after the suspending repository write returns.
     */
    private fun setRemoteConfig(remoteConfig: RemoteConfigModel) {
        viewModelScope.launch {
            RemoteConfigRepository.setRemoteConfig(remoteConfig)
            checkSubscription.postValue(true)
        }

    }

    /**
     * Clears both stores so the next checkRemoteConfig takes the repository path again.
     */
    private fun deleteRemoteConfig() {
        viewModelScope.launch {
            PrefsConfig.setObject("reading_config", null)
            RemoteConfigRepository.deleteRemoteConfig()
        }
    }

    /**
     * Reached only when the repository answered with null data, using a zero fetch timeout.
     */
    private fun getFirebaseRemoteConfigData() {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setFetchTimeoutInSeconds(0)
            .build()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        firebaseRemoteConfig.fetch(0)
            .addOnCompleteListener {
                firebaseRemoteConfig.activate()
                    .addOnCompleteListener {
                        val remoteValue: String =
                            firebaseRemoteConfig.getString("readingConfig")
                        if (remoteValue.trim().isEmpty()) checkSubscription.postValue(true)
                        else {
                            val gson = Gson()
                            try {
                                // Gson throws on malformed JSON. The catch below still posts
                                // checkSubscription, so the flow never stalls here.
                                val result: ReadingConfig? =
                                    gson.fromJson(remoteValue, ReadingConfig::class.java)
                                setRemoteConfig(RemoteConfigModel(RemoteConfiguration(result)))
                                PrefsConfig.setObject("reading_config", result)
                                Timber.e("Remote config value ${result} ")
                            } catch (e: Exception) {
                                checkSubscription.postValue(true)
                                Timber.e(e)
                            }

                            Timber.e("Remote config value $remoteValue ")
                        }
                    }
            }
    }
}
