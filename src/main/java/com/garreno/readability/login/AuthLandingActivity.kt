/*
 * Shows a landing screen that switches between sign-up and sign-in modes and sends the user to
 * email, child ID, Google, Facebook or Apple authentication. Each social path collects an id, a
 * token and name parts, then calls startSocialLogin, which builds a parameter map for
 * viewModel.loginWithSocial. The mode lives in isSignUpFlow, and the referrer extra feeds both the
 * email screens and the social parameters. Google results return through onActivityResult under
 * RC_SIGN_IN, and any other request code goes to the Facebook callbackManager, so
 * setFacebookLoginCallback must run in onCreate before a result can arrive. Apple sign-in has two
 * routes: the library button's callback, and a WebView dialog that catches the redirect URL.
 */
package com.garreno.readability.login

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi

import com.garreno.readability.R
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.login.model.SocialMediaModel
import com.garreno.readability.signup.SignUpActivity
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.dialogs.AccountDeletedDialog
import com.garreno.readability.ui.utils.StringFormatUtil
import com.garreno.readability.ui.utils.ViewUtils
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleConfiguration
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleResult
import com.willowtreeapps.signinwithapplebutton.view.SignInWithAppleButton

import java.util.UUID

import org.json.JSONException

import timber.log.Timber

class AuthLandingActivity : BaseAuthActivity() {

    companion object {
        /**
         * Request code that onActivityResult uses to recognise the Google sign-in result; every
         * other code is handed to Facebook.
         */
        private const val RC_SIGN_IN = 7
    }

    /**
     * Created in setFacebookLoginCallback during onCreate; onActivityResult reads it for every
     * request code except RC_SIGN_IN.
     */
    private lateinit var callbackManager: CallbackManager
    /**
     * Empty when the launching intent has no "referrer" extra; startSocialLogin then sends empty
     * referrer, sid and cid values.
     */
    private var referrer = ""
    /**
     * Assigned only in setupAppleWebviewDialog; AppleWebViewClient dismisses it, and that client
     * is only created inside that method after the assignment.
     */
    lateinit var appledialog: Dialog
    lateinit var appleAuthURLFull: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_landing)
        // A missing extra becomes an empty string, so later code never handles null here.
        referrer = intent.getStringExtra("referrer") ?: ""
        creditCardUrl = intent.getStringExtra("creditCardUrl") ?: ""
        // Users who have not logged in before start in sign-up mode; once "loggedBefore" is true,
        // the screen opens in sign-in mode.
        isSignUpFlow = !PrefsConfig.getBoolean("loggedBefore")
        // Applies the initial mode before any listener can change it.
        updateView()
        if (intent.getBooleanExtra("fromDelete", false)) {
            showDeletePopup()
        }

        // The two containers act as mode switches; each click sets the flag and redraws the screen
        // through updateView.
        findViewById<LinearLayout>(R.id.sign_up_container).setOnClickListener {
            isSignUpFlow = true
            updateView()
        }
        findViewById<LinearLayout>(R.id.sign_in_container).setOnClickListener {
            isSignUpFlow = false
            updateView()
        }
        findViewById<ClickAnimatedButton>(R.id.child_id_login).setOnClickListener {
            // open the Child ID Form
            navigateTo(SchoolLoginActivity(), finishCurrentActivity = false)
        }
        findViewById<ClickAnimatedButton>(R.id.login_with_email).setOnClickListener {
            authenticateWithEmail()
        }
        setFacebookLoginCallback()
        setGoogleLoginCallback()
        setAppleLoginCallback()
    }

    private fun showDeletePopup(){
        AccountDeletedDialog(this).show()
    }

    /**
     * Opens SignUpActivity in sign-up mode or LoginActivity in sign-in mode, keeping this screen
     * on the back stack; the intent carries the referrer and creditCardUrl extras.
     */
    private fun authenticateWithEmail(){
        val targetActivity = if(isSignUpFlow){
            SignUpActivity::class.java
        } else {
            LoginActivity::class.java
        }
        val intent = Intent(this, targetActivity)
        intent.putExtra("referrer", referrer)
        intent.putExtra("creditCardUrl", creditCardUrl)

        navigateTo(intent, stringExtraPair = Pair("referrer", referrer), finishCurrentActivity = false)
    }

    /**
     * The sign-up link and the child ID button get the opposite flag to the sign-in link, so only
     * one of the two switch links is shown at a time and the title follows the mode.
     */
    private fun updateView() {
        ViewUtils.setViewsVisibility(!isSignUpFlow,
            findViewById<LinearLayout>(R.id.sign_up_container),
            findViewById<ClickAnimatedButton>(R.id.child_id_login))

        ViewUtils.setViewsVisibility(isSignUpFlow,
            findViewById<LinearLayout>(R.id.sign_in_container))

        val title = findViewById<TextView>(R.id.auth_title)
        title.text = if(isSignUpFlow) "Sign Up" else "Sign In"
    }

    private fun setGoogleLoginCallback() {
        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.google_client_id))
            .requestEmail()
            .requestId()
            .build()

        val mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        findViewById<ClickAnimatedButton>(R.id.google_login).setOnClickListener {
            val signInIntent = mGoogleSignInClient.signInIntent
            // The result comes back through onActivityResult under RC_SIGN_IN.
            startActivityForResult(signInIntent, RC_SIGN_IN)

        }

    }

    private fun setFacebookLoginCallback() {
        // The custom button forwards its click to the Facebook LoginButton, which asks for the
        // email permission so the Graph request below can read it.
        findViewById<com.facebook.login.widget.LoginButton>(R.id.facebook_login_button).setPermissions("email")

        findViewById<ClickAnimatedButton>(R.id.facebook_login).setOnClickListener {
            findViewById<LoginButton>(R.id.facebook_login_button).performClick()
        }
        // The manager must exist before registerCallback, and onActivityResult forwards results to
        // it.
        callbackManager = CallbackManager.Factory.create()
        findViewById<LoginButton>(R.id.facebook_login_button)
                .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        loginWithFacebook(loginResult.accessToken)
                    }

                    // A cancelled Facebook login leaves the screen unchanged.
                    override fun onCancel() {
                    }

                    override fun onError(exception: FacebookException) {
                        Toast.makeText(this@AuthLandingActivity, exception.message, Toast.LENGTH_SHORT).show()
                    }
                })
    }

    private fun setAppleLoginCallback() {
        // Configuration for the library's Apple button; the custom apple_login button uses the
        // WebView flow instead.
        val appleConfig  = SignInWithAppleConfiguration(
            "APPLE_SERVICE_ID_PLACEHOLDER",
            "https://auth.learning-app.example/cb/apple/",
            "name email"
        )
        // A fresh random state value is made each time this runs, once per onCreate, and placed in
        // the authorize URL.
        val stateParameterKey: String = UUID.randomUUID().toString()
        val APPLE_AUTH_URL =
            "https://appleid.apple.com/auth/authorize?client_id=APPLE_SERVICE_ID_PLACEHOLDER&redirect_uri=https://auth.learning-app.example/cb/apple/" +
                    "&scope=name%20email&response_mode=form_post&state=$stateParameterKey&response_type=code id_token&response_mode=form_post&usePopup=true"
        appleAuthURLFull = APPLE_AUTH_URL
        // Each click builds a new WebView dialog for the authorize URL.
        findViewById<ClickAnimatedButton>(R.id.apple_login).setOnClickListener {
            setupAppleWebviewDialog(appleAuthURLFull)
        }
        findViewById<SignInWithAppleButton>(R.id.sign_in_with_apple_button).setUpSignInWithAppleOnClick(supportFragmentManager, appleConfig)
        { result ->
        when (result) {
            is SignInWithAppleResult.Success -> {
                // Only Success starts a login; Failure and Cancel are ignored.
                loginWithApple(result)
            }
            is SignInWithAppleResult.Failure -> {
            }
            is SignInWithAppleResult.Cancel -> {}
        }
    }
    }

    private fun loginWithApple(result: SignInWithAppleResult.Success) {
        // Sends the authorization code as the token with an empty id, and email and names fall
        // back to empty defaults.
        startSocialLogin(SocialMediaModel("apple", "", result.authorizationCode))
    }

    private fun loginWithGoogle(googleSignInAccount: GoogleSignInAccount?) {
        if (googleSignInAccount == null) {
            Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show()
            return
        }
        // Splits the display name on spaces, so "Ana Maria Lopez" gives first name "Ana" and last
        // name "Maria", while "Ana" gives last name ".".
        val name = googleSignInAccount.displayName.orEmpty().split(" ") as MutableList
        val id = googleSignInAccount.id as String
        val token = googleSignInAccount.idToken as String
        val socialMedia = SocialMediaModel("googleplus", id, token)
        startSocialLogin(socialMedia, googleSignInAccount.email as String, name[0], if (name.size > 1) { name[1] } else { "." } as String)
    }

    private fun loginWithFacebook(accessToken: AccessToken) {
        // The callback runs once the Graph "me" request finishes; the fields it can read are set
        // by the parameters below.
        val request = GraphRequest.newMeRequest(accessToken) { `object`, response ->
            try {
                // accounts without an e-mail fall back to the Facebook user id
                val email = `object`!!.optString("email")
                // When Facebook returns no email, the user id is sent in the email field instead;
                // for example, an account without an email sends its numeric user id as
                // emailaddress.
                val id = if (email.isNullOrEmpty()) accessToken.userId else `object`.getString("email")
                val name = `object`.getString("name").split(' ') as MutableList
                val firstName = name[0]
                // Unlike the Google path, a one-word name reuses the first name as the last name.
                val lastName = if (name.size > 1) { name[1] } else { name[0] }
                val socialMediaModel = SocialMediaModel("facebook", accessToken.userId, accessToken.token)
                startSocialLogin(socialMediaModel, id, firstName, lastName)
            } catch (err: JSONException) {
                Toast.makeText(this@AuthLandingActivity, "Something went wrong. Please try again!", Toast.LENGTH_LONG).show()
                err.printStackTrace()
            }
        }

        // Limits the Graph response to id, name and email.
        val parameters = Bundle()
        parameters.putString("fields", "id,name,email")
        request.parameters = parameters
        request.executeAsync()
    }

    /**
     * Shared end point for every social path. It records the platform, shows the spinner and
     * builds the request map. With a referrer, sid and cid are derived from it by
     * StringFormatUtil; without one, all three are sent as empty strings.
     */
    fun startSocialLogin(socialMediaModel: SocialMediaModel, email : String = "", firstName : String = "", lastName : String = "") {
        logCustomerEvent(socialMediaModel.name !!)
        // Nothing in this class hides the spinner again.
        findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
        val params = HashMap<String, Any>()
        params["firstname"] = firstName
        params["lastname"] = lastName
        params["emailaddress"] = email
        params["agenttype"] = 1
        params["socialmedia"] = socialMediaModel

        if (referrer.isEmpty()) {
            params["referrer"] = ""
            params["sid"] = ""
            params["cid"] = ""
        } else {
            params["referrer"] = referrer
            params["sid"] = StringFormatUtil.getSid(referrer)
            params["cid"] = StringFormatUtil.getCid(referrer)
        }
        viewModel.loginWithSocial(params)
    }

    private fun logCustomerEvent(socialMediaName: String) {
        // Maps the provider name to a platform suffix: "googleplus" becomes "_google", "facebook"
        // becomes "_facebook" and "apple" becomes "_apple".
        authPlatform = if (socialMediaName == "googleplus") {
            "_google"
        } else {
            "_$socialMediaName"
        }
    }

    /**
     * Splits results by request code: RC_SIGN_IN goes to the Google handler, and everything else
     * goes to the Facebook manager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled.
            val account = completedTask.getResult(ApiException::class.java)
            loginWithGoogle(account)
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Timber.e("signInResult:failed code=%s", e.statusCode)
            // Passing null makes loginWithGoogle show the generic error toast.
            loginWithGoogle (null)
        }

    }
    /**
     * Builds a new Dialog and WebView on each call, replacing appledialog. JavaScript is enabled
     * so the Apple authorize page can run, and the client below catches the redirect back to the
     * callback URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun setupAppleWebviewDialog(url: String) {
        appledialog = Dialog(this)
        val webView = WebView(this)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.webViewClient = AppleWebViewClient()
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(url)

        appledialog.setContentView(webView)
        appledialog.show()
    }


    /**
     * An inner class, so it can reach appledialog, startSocialLogin and the activity window.
     */
    inner class AppleWebViewClient : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("https://auth.learning-app.example/cb/apple/")) {
                handleUrl(url)
                // The dialog closes whenever the redirect has a success parameter, whether it is
                // true or false.
                if(url.contains("success=")){
                    appledialog.dismiss()
                }

                return true
            }
            return false
        }
        @RequiresApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {

            // The redirect is handled the same way as in the legacy overload, using the request's
            // URL.
            if (request?.url.toString().startsWith("https://auth.learning-app.example/cb/apple/")) {
                handleUrl(request?.url.toString())
                if(request?.url.toString().contains("success=")){
                    appledialog.dismiss()
                }

                return true
            }
            return true
        }

        /**
         * After each page load, sets the WebView height to 90% of the visible window; for example,
         * a 2000-pixel visible frame gives 1800.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            val displayRectangle = Rect()
            val window = window
            window.decorView.getWindowVisibleDisplayFrame(displayRectangle)
            val params = view?.layoutParams
            params?.height = (displayRectangle.height() * 0.9f).toInt()
            view?.layoutParams = params
        }
        /**
         * Acts only on success=true or success=false; any other value, or no success parameter,
         * does nothing. On success, missing query parameters become empty strings.
         */
        private fun handleUrl(url : String){
            val uri = Uri.parse(url)
            if (uri.getQueryParameter("success") == "true") {
                val email = uri.getQueryParameter("email")
                val code = uri.getQueryParameter("code")
                val firstName = uri.getQueryParameter("first_name")
                val lastName = uri.getQueryParameter("last_name")
                val sub = uri.getQueryParameter("sub")
                // The Apple subject value is passed as both the first and the fourth field of the
                // model, with the returned code as the token.
                val socialMediaModel = SocialMediaModel("apple", sub ?: "", code ?: "", sub ?: "")
                startSocialLogin(socialMediaModel, email ?:"", firstName ?:"", lastName ?:"")
            }
            else if (uri.getQueryParameter("success") == "false") {
                Toast.makeText(this@AuthLandingActivity, "Something went wrong. Please try again!", Toast.LENGTH_SHORT).show()
                Timber.e("We couldn't get the Auth Code")
            }
        }
    }
}
