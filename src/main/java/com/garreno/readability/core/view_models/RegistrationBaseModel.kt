/*
 * Validates login and registration form input and publishes the result as a UserFormState. It also
 * gives subclasses shared actions: a login hook reached through postData, one-time device
 * registration, and saving a store purchase to the backend. Each formDataChanged overload and
 * resetErrors writes a whole new state rather than merging into the old one, so observers see only
 * the latest set of field errors. Here postData just forwards to login, which does nothing unless
 * a subclass overrides it. Network calls run in viewModelScope and report through restorePayment
 * or the inherited authErrorResponse.
 */
package com.garreno.readability.core.view_models

import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.garreno.readability.R
import com.garreno.readability.core.data.states.UserFormState
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.garreno.readability.infra.customerrepo.CustomerTrackRepository
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.RefSubscriptionRepository
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.repository.UserRepository
import com.garreno.readability.subscription.model.ProductModel
import com.garreno.readability.subscription.model.SaveTransactionRequestModel
import com.garreno.readability.tracking.CustomerDeviceModel
import com.garreno.readability.tracking.RemoteConfigViewModel
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.google.gson.JsonParser
import kotlinx.coroutines.launch
import timber.log.Timber

open class RegistrationBaseModel : RemoteConfigViewModel() {

    /**
     * Private mutable backing for userFormState; only this class writes it, and every write
     * replaces the previous state.
     */
    private val _loginForm = MutableLiveData<UserFormState>()
    val userFormState: LiveData<UserFormState> = _loginForm
    /**
     * Receives the saveTransaction outcome: the repository data on success, or
     * BaseResponseModel(-1) on Error.
     */
    val restorePayment: MutableLiveData<Any> by lazy {
        MutableLiveData<Any>()
    }

    /**
     * isDataValid becomes true only when the username passes, and a bad password clears it again.
     * For example, a valid email with an empty password gives passwordError invalid_password and
     * isDataValid false.
     */
    fun formDataChanged(username: String, password: String) {
        var isDataValid = false
        var usernameError: Int? = null
        var passwordError: Int? = null
        if (!isUserNameValid(username)) {
            usernameError = R.string.invalid_username
        } else {
            isDataValid = true
        }
        if (!isStringFieldValid(password)) {
            passwordError = R.string.invalid_password
            isDataValid = false
        }
        _loginForm.value = UserFormState(
            usernameError = usernameError,
            passwordError = passwordError,
            isDataValid = isDataValid
        )
    }

    /**
     * Uses the same pattern as the two-field overload, but both fields only need to be non-empty;
     * the class code and pin get no format check.
     */
    fun formSchoolDataChanged(classCode: String, pin: String) {
        var isDataValid = false
        var classCodeError: Int? = null
        var pinError: Int? = null

        if (!isStringFieldValid(classCode)) {
            classCodeError = R.string.invalid_class_code
        } else {
            isDataValid = true
        }
        if (!isStringFieldValid(pin)) {
            pinError = R.string.invalid_pin_code
            isDataValid = false
        }
        // The class code and pin errors reuse the username and password slots of the form state
        _loginForm.value = UserFormState(
            usernameError = classCodeError,
            passwordError = pinError,
            isDataValid = isDataValid
        )
    }

    /**
     * This check tells empty input apart from a malformed address: "" gives username_required and
     * "abc" gives invalid_email_error_text. No other error field is set.
     */
    fun formDataChanged(username: String) {
        if (!isUserNameValid(username)) {
            if (username.isEmpty()) {
                _loginForm.value = UserFormState(usernameError = R.string.username_required)
            } else {
                _loginForm.value = UserFormState(usernameError = R.string.invalid_email_error_text)
            }
        } else {
            _loginForm.value = UserFormState(isDataValid = true)
        }
    }

    /**
     * The first name sets the initial validity, and each later failing field clears it. For
     * example, the password "abc12" is non-empty but shorter than 8 characters, so passwordError
     * becomes invalid_password_rules.
     */
    fun formDataChanged(
        firstName: String,
        lastName: String,
        username: String,
        password: String
    ) {
        var isDataValid = false
        var firstNameError: Int? = null
        var lastNameError: Int? = null
        var usernameError: Int? = null
        var passwordError: Int? = null

        if (!isStringFieldValid(firstName)) {
            firstNameError = R.string.invalid_first_name
        } else {
            isDataValid = true
        }

        if (!isStringFieldValid(lastName)) {
            lastNameError = R.string.invalid_last_name
            isDataValid = false
        }

        // An empty username reports invalid_username before the email pattern is ever checked.
        if (!isStringFieldValid(username)) {
            usernameError = R.string.invalid_username
            isDataValid = false
        } else if (!isUserNameValid(username)) {
            usernameError = R.string.invalid_email_error_text
            isDataValid = false
        }

        if (!isStringFieldValid(password)) {
            passwordError = R.string.invalid_password
            isDataValid = false
        } else if (password.length < 8) {
            passwordError = R.string.invalid_password_rules
            isDataValid = false
        }

        _loginForm.value = UserFormState(
            firstNameError = firstNameError,
            lastNameError = lastNameError,
            usernameError = usernameError,
            passwordError = passwordError,
            isDataValid = isDataValid
        )
    }

    /**
     * Each flagged write is set immediately, but every write replaces the whole state. So the last
     * line always wins, leaving a state whose only explicit value is isDataValid false.
     */
    fun resetErrors(
        username: Boolean,
        password: Boolean = false,
        firstName: Boolean = false,
        lastName: Boolean = false
    ) {
        if (username) {
            _loginForm.value = UserFormState(usernameError = null)
        }

        if (password) {
            _loginForm.value = UserFormState(passwordError = null)
        }

        if (firstName) {
            _loginForm.value = UserFormState(firstNameError = null)
        }

        if (lastName) {
            _loginForm.value = UserFormState(lastNameError = null)
        }

        _loginForm.value = UserFormState(isDataValid = false)
    }

    /**
     * Blank input, or input with no '@', is rejected before it is matched against
     * Patterns.EMAIL_ADDRESS; `and` evaluates both sides, unlike &&.
     */
    private fun isUserNameValid(username: String): Boolean {
        return if (username.isNotBlank() and username.contains('@')) {
            Patterns.EMAIL_ADDRESS.matcher(username).matches()
        } else false
    }

    /**
     * Whitespace counts as filled: " " has length 1 and passes.
     */
    private fun isStringFieldValid(name: String): Boolean {
        return name.length > 0
    }

    /**
     * Entry point for callers; it does nothing unless a subclass overrides login.
     */
    fun postData(user: HashMap<String, Any>, button: ClickAnimatedButton? = null) {
        login(user, button)
    }

    open fun login(userMap: HashMap<String, Any>, button: ClickAnimatedButton? = null) {

    }

    fun cancelJobs() {
        UserRepository.cancelJobs()
    }

    fun registerDevice() {
        val tempToken: String? = PrefsConfig.getString("pushToken")
        val isRegistered = PrefsConfig.getBoolean("isDeviceRegistered")
        // Runs only when a push token is stored and the isDeviceRegistered flag is not set. Error
        // and AuthError results pass with no effect.
        if (!tempToken.isNullOrEmpty() && !isRegistered) {
            viewModelScope.launch {
                when (val callback =
                    CustomerTrackRepository.registerUser(CustomerDeviceModel())) {
                    is ResultCallback.Success -> {
                        Timber.e("Device registered Successfully ${callback.data}")
                    }
                    is ResultCallback.SuccessBase -> {
                        Timber.e("Device registered Successfully")
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Builds the request from the stored user id and the purchase. The first SKU is used for both
     * product id fields. The price string depends on the productId read from the purchase JSON:
     * the one id compared in the if gives "19.99", and any other id gives "139.99".
     */
    fun saveTransaction(purchase: Purchase, skuDetails: SkuDetails) {
        val reqData = HashMap<String, Any>()
        val userId = PrefsConfig.getLong("UserId")
        reqData["pid"] = userId
        val jsonObject = JsonParser.parseString(purchase.originalJson).asJsonObject
        val fromApi = jsonObject["productId"]
        val productModel = ProductModel(
            purchase.skus[0], purchase.skus[0],
            skuDetails.title, purchase.originalJson, "subs"
        )

        val saveTransactionRequestModel = SaveTransactionRequestModel(
            PrefsConfig.getLong("UserId"),
            if (fromApi.asString == "permonth29") "19.99" else "139.99", purchase.purchaseTime.toString(),
            purchase.purchaseToken, "", null, skuDetails.freeTrialPeriod, productModel
        )
        reqData["saveRequestModel"] = saveTransactionRequestModel
        // An Error result becomes BaseResponseModel(-1), so restorePayment observers still receive
        // a value when the call fails; AuthError goes to authErrorResponse instead.
        viewModelScope.launch {
            when (val callback = RefSubscriptionRepository.saveTransaction(reqData)) {
                is ResultCallback.Success -> {
                    restorePayment.postValue(callback.data)
                }
                is ResultCallback.SuccessBase -> {
                    restorePayment.postValue(callback.data)
                }
                is ResultCallback.Error -> {
                    restorePayment.postValue(BaseResponseModel(-1))
                }

                is ResultCallback.AuthError -> authErrorResponse.postValue(callback.error)
            }
        }
    }
}
