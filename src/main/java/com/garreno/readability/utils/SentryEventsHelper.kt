/*
 * Reports a KeenError event to Sentry, adding tags through the scope callback of the capture.
 */
package com.garreno.readability.utils

import com.garreno.readability.infra.preferences.PrefsConfig
import com.zenvovio.keenasr.KASRRecognizer
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.protocol.Message

object SentryEventsHelper {
  private const val KEEN_ERROR = "KeenError"

  fun postEvent(
    bookId: String,
    pageId: String
  ) {
    val sentryEvent = SentryEvent()
    val sentryMessage = Message()
    sentryMessage.message = KEEN_ERROR
    sentryEvent.message = sentryMessage
    Sentry.captureEvent(sentryEvent) { scope ->
      scope.setTag("bookId", bookId)
      scope.setTag("pageId", pageId)
      // The user id comes from the same stored preference that the analytics helpers use.
      scope.setTag("userId", PrefsConfig.getLong("UserId").toString())
      // When the shared recognizer or its graph name is null, the tag reads "Name not found".
      val decodingGraphName = KASRRecognizer.sharedInstance()?.decodingGraphName
      scope.setTag(
        "decodingGraphName",
        if (decodingGraphName != null) decodingGraphName else "Name not found"
      )
    }
  }
}
