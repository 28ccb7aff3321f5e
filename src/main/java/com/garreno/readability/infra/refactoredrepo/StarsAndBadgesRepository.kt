/*
 * Exposes star, badge, read-book, reader-journey and book-action-reward lookups as suspend
 * functions, each passing its request model unchanged to the matching NewApiHelper.apiService
 * method inside a lambda given to NewApiHelper.safeObjectApiCall.
 */
package com.garreno.readability.infra.refactoredrepo

import com.garreno.readability.infra.repository.BaseRepository
import com.garreno.readability.reading.congrats.BookActionRequest
import com.garreno.readability.starsandbadges.model.BooksReadRequestModel
import com.garreno.readability.starsandbadges.model.ReaderBadgesRequestModel

/**
 * As an object it is one shared instance, called directly without construction.
 */
object StarsAndBadgesRepository : BaseRepository() {
    /**
     * Return types are inferred from safeObjectApiCall, and callers must be in a coroutine.
     */
    suspend fun getEarnedStars(requestModel: ReaderBadgesRequestModel) =
        NewApiHelper.safeObjectApiCall({
            NewApiHelper.apiService.getEarnedStars(readerBadgesRequestModel = requestModel)
        })
    suspend fun getCurrentBadge(requestModel: ReaderBadgesRequestModel) =
        NewApiHelper.safeObjectApiCall({ NewApiHelper.apiService.getCurrentBadge(readerBadgesRequestModel = requestModel) })
    suspend fun getReadBooks(requestModel: BooksReadRequestModel) =
        NewApiHelper.safeObjectApiCall({ NewApiHelper.apiService.getReadBooks(requestModel = requestModel) })

    /**
     * Takes the same ReaderBadgesRequestModel as the stars and badge calls, so one model can serve
     * all three.
     */
    suspend fun getReaderJourneySummary(requestModel: ReaderBadgesRequestModel) =
        NewApiHelper.safeObjectApiCall({ NewApiHelper.apiService.getReaderJourneySummary(readerBadgesRequestModel = requestModel) })

    suspend fun getBookActionRewards(requestModel: BookActionRequest) =
        NewApiHelper.safeObjectApiCall({ NewApiHelper.apiService.getBookActionRewards(requestModel = requestModel) })
}
