/*
 * Runs the splash screen: a one-second timer posts the state that moves the screen on, while
 * methods called by the screen query subscription and record status, resend stored reading logs,
 * restore purchases, register for push and save a Play Billing purchase. Each network method
 * launches in viewModelScope, awaits a repository call that returns a ResultCallback, and posts
 * the result to one of the lazy LiveData fields. AuthError results go to the inherited
 * authErrorResponse. Other errors go to a field that depends on the method, or are dropped.
 */
package com.garreno.readability.splash

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.garreno.readability.infra.customerrepo.CustomerTrackRepository
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.RefComprehensionRepository
import com.garreno.readability.infra.refactoredrepo.RefSubscriptionRepository
import com.garreno.readability.infra.refactoredrepo.RefUserRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.reading.model.ReadingLogModel
import com.garreno.readability.subscription.model.ProductModel
import com.garreno.readability.subscription.model.SaveTransactionRequestModel
import com.garreno.readability.tracking.CustomerDeviceModel
import com.garreno.readability.tracking.RemoteConfigViewModel
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.HashMap

class SplashViewModel : RemoteConfigViewModel() {

    companion object {
        /**
         * Splash delay in milliseconds, read only by the init timer.
         */
        private const val SPLASH_TIME = 1000L
    }

    private val mutableLiveData = MutableLiveData<SplashState>()
    val liveData: LiveData<SplashState> = mutableLiveData
    /**
     * Typed Any because both success variants post their own data unchanged; the field is created
     * on first access.
     */
    val subscriptionStatus by lazy {
        MutableLiveData<Any>()
    }

    val recordStatus by lazy {
        MutableLiveData<Any>()
    }

    val errorMessage by lazy {
        MutableLiveData<ResponseError>()
    }

    val restoreStatus by lazy {
        MutableLiveData<Any>()
    }

    val restoreError by lazy {
        MutableLiveData<Any>()
    }

    val restorePayment by lazy {
        MutableLiveData<Any>()
    }

    init {
        // Move on to the main screen once the splash delay has elapsed
        CoroutineScope(Dispatchers.Main).launch {
            // This is launched in a new CoroutineScope on the main dispatcher rather than in
            // viewModelScope, so clearing the ViewModel does not cancel this timer.
            delay(SPLASH_TIME)
            mutableLiveData.postValue(SplashState.MainActivity)
        }
    }

    /**
     * Both success variants post to subscriptionStatus, so observers cannot tell which variant
     * arrived.
     */
    fun getSubscriptionStatus(requestMap: HashMap<String, Any>) {
        viewModelScope.launch {
            when (val response = RefSubscriptionRepository.getSubscriptionStatus(requestMap)) {
                is ResultCallback.Success -> {
                    subscriptionStatus.postValue(response.data)
                }
                is ResultCallback.SuccessBase -> {
                    subscriptionStatus.postValue(response.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(response.exception)
                }
                is ResultCallback.AuthError -> {
                    // authErrorResponse comes from RemoteConfigViewModel; every method here sends
                    // AuthError results to it.
                    authErrorResponse.postValue(response.error)
                }
            }
        }
    }

    /**
     * A launch happens only when "reading_logs" holds a ReadingLogModel; otherwise nothing is
     * sent.
     */
    fun sendLogs() {
        var log = PrefsConfig.getObject("reading_logs")
        if (log != null && log is ReadingLogModel) {
            viewModelScope.launch {
                val response = RefComprehensionRepository.postReadingLogs(log)
                when (response) {
                    is ResultCallback.Success -> {
                        // The stored log is cleared only after a successful upload; on Error or
                        // AuthError it stays, so the next call sends it again.
                        PrefsConfig.setObject("reading_logs", null)
                    }
                    is ResultCallback.SuccessBase -> {
                        PrefsConfig.setObject("reading_logs", null)
                    }
                    else -> {}
                }
            }
        }
    }

    fun restore(pid: Long) {
        viewModelScope.launch {
            when (val response = RefSubscriptionRepository.restore(pid)) {
                is ResultCallback.Success -> {
                    restoreStatus.postValue(response.data)
                }
                is ResultCallback.SuccessBase -> {
                    restoreStatus.postValue(response.data)
                }
                is ResultCallback.Error -> {
                    // Unlike getSubscriptionStatus, plain errors go to restoreError rather than
                    // errorMessage.
                    restoreError.postValue(response.exception)
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(response.error)
                }
            }
        }
    }

    /**
     * An Error result here is dropped, so neither recordStatus nor any error field receives a
     * value.
     */
    fun getRecordStatus(userId: Long) {
        viewModelScope.launch {
            when (val response = RefUserRepository.getRecordStatus(userId)) {
                is ResultCallback.Success -> {
                    recordStatus.postValue(response.data)
                }
                is ResultCallback.SuccessBase -> {
                    recordStatus.postValue(response.data)
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(response.error)
                }
                else -> {}
            }
        }
    }

    fun registerDeviceForPush() {
        val token: String? = PrefsConfig.getString("pushToken")
        val isDeviceRegistered: Boolean = PrefsConfig.getBoolean("isDeviceRegistered")
        // Runs only when a push token is stored and isDeviceRegistered is false; this method never
        // sets that flag itself.
        if (!token.isNullOrEmpty() && !isDeviceRegistered) {
            viewModelScope.launch {

                // The body comes from the default constructor; the token read above serves only as
                // the guard.
                var model = CustomerDeviceModel()
                when (val response = CustomerTrackRepository.registerUser(model)) {
                    is ResultCallback.Success -> {
                        Timber.e("Device registered Successfully " + response.data)
                    }
                    is ResultCallback.SuccessBase -> {
                        Timber.e("Device registered Successfully " + response.data)
                    }
                    is ResultCallback.AuthError -> {
                        authErrorResponse.postValue(response.error)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Builds a save-transaction request from a completed purchase and posts the server reply to
     * restorePayment.
     */
    fun saveTransaction(purchase: Purchase, skuDetails: SkuDetails) {
        var body = HashMap<String, Any>()
        body["pid"] = PrefsConfig.getLong("UserId")

        // The product id is read from the purchase's raw JSON and only selects the price below.
        val productId =
            JsonParser.parseString(purchase.originalJson).asJsonObject.get("productId");
        // The first SKU fills both leading fields, followed by the title, the raw JSON and the
        // literal "subs".
        var productModel: ProductModel?
        productModel = ProductModel(
            purchase.skus[0],
            purchase.skus[0],
            skuDetails.title,
            purchase.originalJson,
            "subs"
        )
        // With productId "permonth29" the price sent is "19.99"; with any other id it is "139.99".
        var price = "139.99"
        if (productId.asString == "permonth29") {
            price = "19.99"
        }

        var request = SaveTransactionRequestModel(
            PrefsConfig.getLong("UserId"),
            price,
            purchase.purchaseTime.toString(),
            purchase.purchaseToken,
            "",
            null,
            "",
            productModel
        )

        // The user id travels twice, as "pid" and inside the request model.
        body["saveRequestModel"] = request
        viewModelScope.launch {
            when (val response = RefSubscriptionRepository.saveTransaction(body)) {
                is ResultCallback.Success -> {
                    restorePayment.postValue(response.data)
                }
                is ResultCallback.SuccessBase -> {
                    restorePayment.postValue(response.data)
                }
                is ResultCallback.Error -> {
                    // A failure posts a BaseResponseModel built with -1L to restorePayment, so
                    // observers tell failure from success by that value.
                    restorePayment.postValue(BaseResponseModel(-1L))
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(response.error)
                }
            }
        }
    }
}
