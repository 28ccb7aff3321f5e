/*
 * Holds user credentials, a nullable data path and display settings, all mutable after
 * construction and defaulting as initialised below.
 */
package com.selvimex

class SelvimexConfig(
    var userName: String,
    var userApp: String,
    var userKey: String,
    var dataPath: String?
) {
    var alwaysSinglePage: Boolean = false

    @Deprecated("Use {@link #enableUrls} instead.")
    var ignoreUrls: Boolean = false

    var enableUrls: Boolean = true

    var useCustomFonts: Boolean = false

    var fontSizeStep: Int = 2

    var textColor: Long = -1L

    var backgroundColor = -1L
}
