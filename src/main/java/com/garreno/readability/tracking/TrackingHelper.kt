/*
 * Sends customer tracking events without blocking the caller. Every overload wraps its fields in a
 * CustomerTrackData and passes it to the first trackEvent, which builds the event model and hands
 * it to CustomerTrackRepository on an IO coroutine.
 */
package com.garreno.readability.tracking

import com.garreno.readability.infra.customerrepo.CustomerTrackRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TrackingHelper {
    fun trackEvent(eventCode: String, extraData: CustomerTrackData? = null) {
        val customerEventModel = CustomerEventModel(name = eventCode)
        if (extraData != null) {
            customerEventModel.data = extraData
        }
        // A new scope is made for each call, so this is fire-and-forget: the caller gets no result
        // or failure back.
        CoroutineScope(Dispatchers.IO).launch {
            CustomerTrackRepository.sendTrackingEvent(customerEventModel)
        }

    }

    fun trackEvent(eventCode: String, readerName: String) {
        trackEvent(eventCode, CustomerTrackData(readerName = readerName))
    }

    fun trackTrialEvent(eventCode: String, productId: String) {
        trackEvent(eventCode, CustomerTrackData(planId = productId))
    }

    fun trackEvent(eventCode: String, readerName: String, bookName: String) {
        trackEvent(eventCode, CustomerTrackData(readerName = readerName, bookName = bookName))
    }
}
