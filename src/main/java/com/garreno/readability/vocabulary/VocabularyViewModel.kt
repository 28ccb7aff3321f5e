/*
 * Loads vocabulary words, either by query map or by child id, and removes words, exposing every
 * outcome through LiveData. Each public method launches a coroutine in viewModelScope, awaits a
 * VocabularyRepository call and routes the ResultCallback: both success variants post their data,
 * Error posts to errorMessage and AuthError posts to authErrorResponse from BaseViewModel.
 * errorMessage is shared by all three calls, so an observer cannot tell which request failed.
 */
package com.garreno.readability.vocabulary

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.refactoredrepo.ResultCallback
import com.garreno.readability.infra.refactoredrepo.VocabularyRepository
import kotlinx.coroutines.launch

class VocabularyViewModel : BaseViewModel() {

    /**
     * Typed Any, so observers must cast whatever data the success variant carries.
     */
    val vocabWords: MutableLiveData<Any> by lazy {
        MutableLiveData<Any>()
    }

    val globalVocabWords: MutableLiveData<Any> by lazy {
        MutableLiveData<Any>()
    }

    val errorMessage: MutableLiveData<ResponseError> by lazy {
        MutableLiveData<ResponseError>()
    }

    fun getVocabWords(queryMap: HashMap<String, Any>) {
        viewModelScope.launch {

            // The map is copied first, so changes the caller makes afterwards do not reach the
            // repository request.
            when (val callback = VocabularyRepository.getWordsByBook(HashMap(queryMap))) {
                is ResultCallback.Success -> {
                    // postValue may be called from any thread, but if several values are posted
                    // before the main thread runs, observers get only the last.
                    vocabWords.postValue(callback.data)
                }
                is ResultCallback.SuccessBase -> {
                    vocabWords.postValue(callback.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(callback.exception)
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(callback.error)
                }
            }
        }
    }

    /**
     * This overload is picked by argument type: a Long child id loads the global vocabulary, not
     * the query-based words.
     */
    fun getVocabWords( childId: Long) {
        viewModelScope.launch {

            when (val callback = VocabularyRepository.getGlobalVocabulary(childId)) {
                is ResultCallback.Success -> {
                    globalVocabWords.postValue(callback.data)
                }
                is ResultCallback.SuccessBase -> {
                    globalVocabWords.postValue(callback.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(callback.exception)
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(callback.error)
                }
            }
        }
    }

    fun removeWordFromVocab(queryMap: HashMap<String, Any>) {
        viewModelScope.launch {

            // Removal results go to globalVocabWords, replacing its last value with whatever the
            // removal call returns.
            when (val callback = VocabularyRepository.removeWord(HashMap(queryMap))) {
                is ResultCallback.Success -> {
                    globalVocabWords.postValue(callback.data)
                }
                is ResultCallback.SuccessBase -> {
                    globalVocabWords.postValue(callback.data)
                }
                is ResultCallback.Error -> {
                    errorMessage.postValue(callback.exception)
                }
                is ResultCallback.AuthError -> {
                    authErrorResponse.postValue(callback.error)
                }
            }
        }
    }
}
