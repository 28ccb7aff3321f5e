/*
 * Holds the string constants used for analytics: event names for closing, finishing and opening
 * books, setting changes, bookmark errors and downloads, plus the book_id and user_id parameter
 * keys.
 */
package com.garreno.readability.utils

object FirebaseEvents {
  // events
  const val CLOSE_EPUB_BOOK = "close_epub_book"
  const val FINISH_READING_EPUB_BOOK = "finish_reading_epub_book"
  const val EPUB_SETTING_CHANGED = "epub_setting_changed"
  const val OPEN_READING_BEGINNER_MODE = "enter_reading_screen_beginner_mode"
  const val OPEN_BOOKMARK_ERROR = "open_bookmark_error"
  // params
  const val BOOK_ID = "book_id"
  const val USER_ID = "user_id"

  const val DOWNLOAD_COMPLETED = "download_completed"
  const val DOWNLOAD_STARTED = "download_started"
  const val DOWNLOAD_FAILED = "download_failed"
  const val DOWNLOAD_CANCELLED = "download_cancelled"
  const val READ_BOOK = "read_book"
}
