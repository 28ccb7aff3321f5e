/*
 * Builds one Retrofit client for the customer tracking API when the object is initialized, and
 * turns the results of its suspend calls into ResultCallback values. The init block runs
 * makeService before any member is used, so apiService is set first. safeApiCall runs the given
 * request and maps the outcome to one of three cases: success, HTTP error or thrown Exception.
 */
package com.garreno.readability.infra.customerrepo

import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.infra.api.ApiServiceRef
import com.garreno.readability.infra.api.SelfSigningClientBuilder
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object CustomerApiHelper {

	// is initialized once in makeService, but makeService is called in the init -> therefore tagged with lateinit
	lateinit var apiService: ApiServiceRef

	init {
		makeService()
	}

	/**
	 * The client comes from SelfSigningClientBuilder, requests use the fixed base URL, and Gson
	 * converts the bodies.
	 */
	private fun makeService() {
		val retrofit: Retrofit =
			Retrofit.Builder().client(SelfSigningClientBuilder.createCustomerTrackClient())
				.baseUrl("https://track.customer.io/api/v1/")
				.addConverterFactory(GsonConverterFactory.create()).build()
		apiService = retrofit.create(ApiServiceRef::class.java)
	}



	/**
	 * The body of a successful response is never read, so T only types the call.
	 */
	suspend fun <T, X> safeApiCall(call: suspend () -> Response<T>): ResultCallback<out X> {
		return try {
			val response = call()
			if (response.isSuccessful) {

				// a successful response always yields the same result, a BaseModel
				ResultCallback.SuccessBase(BaseModel())

			} else {
				// A non-2xx response keeps its HTTP code; the fallback text is used only when
				// errorBody is null.
				ResultCallback.Error(
					ResponseError(
						response.code(), response.errorBody()?.toString() ?: "Something goes wrong"
					)
				)
			}
		} catch (e: Exception) {
			// Any thrown Exception is reported with code 404, with its message or the fallback
			// text.
			ResultCallback.Error(ResponseError(404, e.message ?: "Internet error runs"))
		}
	}

}
