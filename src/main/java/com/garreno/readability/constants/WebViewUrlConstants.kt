/*
 * Holds four absolute HTTPS page addresses on one host, each ending in a slash, as
 * companion-object string constants.
 */
package com.garreno.readability.constants

class WebViewUrlConstants {
    companion object {
        const val ABOUT_US = "https://www.learnreader.example/aboutus/"
        const val TERMS_OF_USE = "https://www.learnreader.example/terms-of-use/"
        const val PAYMENT_TERMS = "https://www.learnreader.example/payment/"
        const val PRIVACY_POLICY = "https://www.learnreader.example/privacy-policy/"
    }
}
