/*
 * Fetches one page of a reader's library books in the view-model scope and sends the outcome to
 * LiveData. Both success kinds go to libraryBooksResult, errors go to errorMessage, and auth
 * failures go to the inherited authErrorResponse. postValue delivers each result to observers on
 * the main thread.
 */
package com.garreno.readability.booklibrary

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.general.AuthBaseAndroidViewModel
import com.garreno.readability.infra.refactoredrepo.RefBookHomeRepository
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import kotlinx.coroutines.launch

class BookLibraryViewModel(application: Application) : AuthBaseAndroidViewModel(application) {
    /**
     * Typed Any because both success shapes post here; the activity checks whether the value is a
     * LibraryBooksModel.
     */
    val libraryBooksResult by lazy { MutableLiveData<Any>() }
    val errorMessage by lazy { MutableLiveData<ResponseError>() }


    fun getLibraryBooks(queryMap: HashMap<String, Any>) {
        viewModelScope.launch {
            when (val myResponse = RefBookHomeRepository.getLibraryBooks(queryMap)) {
                is ResultCallback.Success -> {
                    libraryBooksResult.postValue(myResponse.data)
                }

                is ResultCallback.SuccessBase -> {
                    libraryBooksResult.postValue(myResponse.data)
                }

                is ResultCallback.Error -> {
                    errorMessage.postValue(myResponse.exception)
                }

                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(myResponse.error)
                }

            }
        }
    }

}
