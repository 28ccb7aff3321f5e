/*
 * Wraps Retrofit calls to one backend and turns each HTTP response into a ResultCallback: 401
 * becomes AuthError, other failures and thrown exceptions become Error, and successes become
 * Success or SuccessBase. The service is built once when the object initializes, so apiService is
 * set before any caller can use it. Callers pass a suspending lambda that performs the request;
 * the helpers invoke it, optionally put a progress spinner on a button and disable it, and restore
 * the button before each return. When isLogin is set, the user is written to the local database on
 * an IO coroutine that is not awaited.
 */
package com.garreno.readability.infra.refactoredrepo

import android.graphics.Color
import com.garreno.readability.core.data.models.datamodels.User
import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.infra.api.ApiServiceRef
import com.garreno.readability.infra.api.SelfSigningClientBuilder
import com.garreno.readability.infra.repository.BaseRepository
import com.garreno.readability.infra.repository.UserRepository
import com.garreno.readability.login.model.SocialLoginUser
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

object NewApiHelper : BaseRepository() {

  /**
   * Assigned only by makeService during init, so it is initialized by the time any member of the
   * object is reached.
   */
  lateinit var apiService: ApiServiceRef

  init {
    makeService()
  }

  private fun makeService() {
    // Requests go through the client from SelfSigningClientBuilder, and Gson converts request and
    // response bodies.
    val retrofit = Retrofit.Builder()
      .client(SelfSigningClientBuilder.createClient())
      .baseUrl("https://api.service.example/")
      .addConverterFactory(GsonConverterFactory.create())
      .build()
    apiService = retrofit.create(ApiServiceRef::class.java)
  }

  /**
   * T is the raw Retrofit body type and X is the class the JSON is parsed into, so the result is
   * typed by the caller's type argument rather than by the response.
   */
  suspend fun <T, X : Any> safeApiCall(
    call: suspend () -> Response<T>,
    type: Class<X>,
    isLogin: Boolean = false,
    withoutData: Boolean = false,
    button: ClickAnimatedButton? = null
  ): ResultCallback<X> {

    // Captures the label before showProgress replaces it, so hideProgressOnButton can put it back;
    // a button reading "Sign in" gets "Sign in" restored on every return path.
    val buttonData = "${button?.text}"
    showProgressOnButton(button)
    try {
      val response = call.invoke()
      // Checked before isSuccessful so an unauthorized reply is reported as AuthError rather than
      // a generic Error.
      if (response.code() == 401) {
        hideProgressOnButton(button, buttonData)
        return ResultCallback.AuthError(ResponseError(response.code(), response.message()))
      }
      if (response.isSuccessful) {

        // The body's string form goes to sendAndReadJSON; the branches below expect either a
        // BaseModel or a JSON string back.
        val resObj =

          NewApiHelper.sendAndReadJSON(
            "${response.body()}"
          )

        var obj: X

        // A BaseModel result returns at once as SuccessBase and skips the login save.
        if (resObj is BaseModel) {
          Timber.e("API RESPONSE $resObj")
          hideProgressOnButton(button, buttonData)
          return ResultCallback.SuccessBase(resObj)
        } else {
          val resObjTemp = resObj as String
          // For a body {"data":{"id":1}}, withoutData false parses only {"id":1} into type, while
          // withoutData true parses the whole object.
          obj = if (withoutData) {
            val gsonBuilder = GsonBuilder()
            val gson = gsonBuilder.create()
            gson.fromJson(JSONObject(resObjTemp).toString(), type)
          } else {
            val gsonBuilder = GsonBuilder()
            val gson = gsonBuilder.create()
            gson.fromJson(
              JSONObject(resObjTemp).getJSONObject("data").toString(),
              type
            )
          }
        }
        // The cast to User and the insert run inside the launched coroutine, so exceptions there
        // are not caught by this method's catch, and Success is returned without waiting for the
        // write.
        if (isLogin) {
// Save user credentials into the local db
          CoroutineScope(Dispatchers.IO).launch {
            val user = obj as User
            val check = UserRepository.readabilityDatabase!!.userDao.setUser(user)
            Timber.d("DB Insertion : $check")
          }

        }
        Timber.e("API RESPONSE $resObj")
        hideProgressOnButton(button, buttonData)
        return ResultCallback.Success(obj)
      } else {
        hideProgressOnButton(button, buttonData)
        // Uses the server's error body text when present, otherwise a fixed fallback message.
        return ResultCallback.Error(
          ResponseError(
            response.code(),
            response.errorBody()?.string() ?: "Something goes wrong"
          )
        )
      }
    } catch (e: Exception) {
      hideProgressOnButton(button, buttonData)
      // Any exception, including JSON parsing failures above, is reported as code 404 carrying the
      // exception message.
      return ResultCallback.Error(ResponseError(404, e.message ?: "Internet error runs"))
    }
  }

  /**
   * Returns the converted body as-is with no JSON re-parsing; the login save happens only when the
   * body is a SocialLoginUser whose data is non-null.
   */
  suspend fun <T> safeObjectApiCall(
    call: suspend () -> Response<T>,
    isLogin: Boolean = false,
  ): ResultCallback<Any> {
    try {
      val response = call.invoke()
      if (response.code() == 401) {
        return ResultCallback.AuthError(ResponseError(response.code(), response.message()))
      }
      if (response.isSuccessful) {
        val objD = response.body()
        Timber.e("API RESPONSE $objD")
        return if (objD != null) {
          if (isLogin && objD is SocialLoginUser && objD.data != null) {
            // Save user credentials into the local db
            CoroutineScope(Dispatchers.IO).launch {
              val check = UserRepository.readabilityDatabase!!.userDao.setUser(objD.data)
              Timber.d("DB Insertion : $check")
            }
          }
          ResultCallback.Success(objD)
        } else {
          // A successful status with a null body is still reported as Error, keeping the HTTP
          // code.
          ResultCallback.Error(ResponseError(response.code(), "Data is not valid"))
        }
      } else {
        return ResultCallback.Error(
          ResponseError(
            response.code(),
            response.errorBody()?.string() ?: "Something goes wrong"
          )
        )
      }
    } catch (e: Exception) {
      return ResultCallback.Error(ResponseError(404, e.message ?: "Internet error runs"))
    }
  }

  // Generalized function to cover operations performed on the click of buttons
  suspend fun <T> safeObjectApiCall(
    call: suspend () -> Response<T>,
    button: ClickAnimatedButton? = null,
    isLogin: Boolean = false,
  ): ResultCallback<Any> {

    // Same flow as the overload above, but the button is disabled with a spinner for the call's
    // duration and restored before each return.
    val buttonData = "${button?.text}"
    showProgressOnButton(button)
    try {
      val response = call.invoke()
      if (response.code() == 401) {
        hideProgressOnButton(button, buttonData)
        return ResultCallback.AuthError(ResponseError(response.code(), response.message()))
      }
      if (response.isSuccessful) {
        val objD = response.body()
        Timber.e("API RESPONSE $objD")
        return if (objD != null) {
          if (isLogin && objD is SocialLoginUser && objD.data != null) {
            // Save user credentials into the local db
            CoroutineScope(Dispatchers.IO).launch {
              val check = UserRepository.readabilityDatabase!!.userDao.setUser(objD.data)
              Timber.d("DB Insertion : $check")
            }
          }
          hideProgressOnButton(button, buttonData)
          ResultCallback.Success(objD)
        } else {
          hideProgressOnButton(button, buttonData)
          ResultCallback.Error(ResponseError(response.code(), "Data is not valid"))
        }
      } else {
        hideProgressOnButton(button, buttonData)
        return ResultCallback.Error(
          ResponseError(
            response.code(),
            response.errorBody()?.string() ?: "Something goes wrong"
          )
        )
      }
    } catch (e: Exception) {
      hideProgressOnButton(button, buttonData)
      return ResultCallback.Error(ResponseError(404, e.message ?: "Internet error runs"))
    }
  }

  /**
   * Null means no button to update; disabling the button keeps it from being tapped again while
   * the request runs.
   */
  private fun showProgressOnButton(button: ClickAnimatedButton?) {

    if (button == null) {
      return
    }

    button.showProgress {
      progressColor = Color.WHITE
      gravity = 2
    }
    button.isEnabled = false
  }

  /**
   * Re-enables the button and replaces the spinner with the label captured before the call.
   */
  private fun hideProgressOnButton(button: ClickAnimatedButton?, buttonData: String) {
    if (button == null) {
      return
    }
    button.isEnabled = true
    button.hideProgress(buttonData)
  }

}
