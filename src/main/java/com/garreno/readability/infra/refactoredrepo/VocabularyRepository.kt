/*
 * Wraps vocabulary calls on ApiHelper.apiService in a singleton repository: each suspend method
 * unpacks its arguments, makes one service call inside ApiHelper.safeObjectApiCall and returns its
 * ResultCallback. Map-based methods read "word", "bid" and "chid" by key, so callers must store a
 * String and Ints there.
 */
package com.garreno.readability.infra.refactoredrepo

import com.garreno.readability.infra.repository.BaseRepository
import kotlinx.coroutines.Job

object VocabularyRepository : BaseRepository() {

    suspend fun getWord(requestMap: HashMap<String, Any?>): ResultCallback<out Any> {
        return ApiHelper.safeObjectApiCall({
            // A missing key or a value of another type, such as a Long for "bid", fails the cast.
            ApiHelper.apiService.getWordFromVocab(requestMap["word"] as String, requestMap["bid"] as Int)
        })
    }
    suspend fun getWordsByBook(requestMap: HashMap<String, Any?>): ResultCallback<out Any> {
        return ApiHelper.safeObjectApiCall({
            ApiHelper.apiService.getWordsByBook(requestMap["chid"] as Int, requestMap["bid"] as Int)
        })
    }

    suspend fun getGlobalVocabulary(childId: Long): ResultCallback<out Any> {
        return ApiHelper.safeObjectApiCall({
            // toInt keeps only the low 32 bits of the Long, so 4294967297 becomes 1.
            ApiHelper.apiService.getGlobalVocabulary(childId.toInt())
        })
    }

    suspend fun removeWord(requestMap: HashMap<String, Any?>): ResultCallback<out Any> {
        // Replaces the job inherited from BaseRepository with a fresh Job before the call;
        // addUpdateWord does the same.
        job = Job()
        return ApiHelper.safeObjectApiCall({
            ApiHelper.apiService.removeWordFromVocab(requestMap["word"] as String, requestMap["chid"] as Int)
        })
    }

    suspend fun addUpdateWord(requestMap: HashMap<String, Any?>): ResultCallback<out Any> {
        job = Job()
        return ApiHelper.safeObjectApiCall({
            ApiHelper.apiService.addUpdateVocabWord(
                requestMap["word"] as String,
                requestMap["chid"] as Int,
                requestMap["bid"] as Int
            )
        })
    }
}
