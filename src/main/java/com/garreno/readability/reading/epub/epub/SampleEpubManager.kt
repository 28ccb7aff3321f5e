/*
 * Supplies the Selvimex SDK configuration and SDK instance for BaseEpubManager, and applies the
 * selected kid's reading preferences to that instance. initSelvimexSdk builds the SDK from the
 * inherited selvimexConfig and registers this manager for the SDK's event and media callbacks. It
 * then sets the background colour and font from PrefsConfig before returning the SDK.
 */
package com.garreno.readability.reading.epub.epub

import android.content.Context
import androidx.core.content.ContextCompat
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.reading.epub.model.epub.BaseEpubManager
import com.garreno.readability.reading.epub.model.epub.IBaseEpubManagerEventsCallback
import com.garreno.readability.reading.epub.utils.StorageUtils
import com.garreno.readability.reading.settings.ReadingColors
import com.garreno.readability.reading.settings.ReadingFonts
import com.garreno.readability.ui.ReadabilityApplication
import com.selvimex.SelvimexConfig
import com.selvimex.SelvimexSdk
import com.selvimex.FontConfig

open class SampleEpubManager(
    documentAbsolutePath: String?,
    epubManagerEventsCallback: IBaseEpubManagerEventsCallback,
    context: Context
) : BaseEpubManager(documentAbsolutePath, epubManagerEventsCallback, context), SelvimexSdk.EventsListener {

    override fun initSelvimexConfig(): SelvimexConfig {
       // The config takes the same name twice, then the SDK key, then the app files directory
       // path, which is null when StorageUtils returns no directory.
       return SelvimexConfig(
            "Readability Tutor",
            "Readability Tutor",
            "YOUR_SELVIMEX_SDK_KEY",
            StorageUtils.getAppFilesDir()?.getAbsolutePath()
        )
    }

    override fun initSelvimexSdk(context: Context): SelvimexSdk {
        // The SDK is built on the application context; the passed context is used only to resolve
        // colour resources below.
        val selvimexSdk = SelvimexSdk(
            ReadabilityApplication.appInstance!!.getApplicationContext(),
            selvimexConfig
        )

        selvimexSdk.setEventListener(this)
        selvimexSdk.setMediaListener(this)
        setReadingViewPreferences(selvimexSdk, context)

        return selvimexSdk
    }

    private fun setReadingViewPreferences(selvimexSdk: SelvimexSdk, context: Context) {
        // Keys carry the kid id as a suffix, so kid 7 reads "selected_color7" and
        // "selected_font7".
        val kidId = PrefsConfig.getLong("SelectedKidId")
        val colorText = PrefsConfig.getString("selected_color" + kidId) ?: ReadingColors.WHITE.text

        // The matching entry sets the background from its fontColorRes colour; a stored value that
        // matches no entry leaves the SDK background untouched.
        for (readingColor: ReadingColors in ReadingColors.values()) {
            if (readingColor.text == colorText) {
                val colorIntValue: Int = ContextCompat.getColor(context, readingColor.fontColorRes)
                selvimexSdk.setBackgroundColor(colorIntValue)
            }
        }

        val fontName = PrefsConfig.getString("selected_font" + kidId)
        // A font is set only for a non-empty name other than REGULAR, and it is loaded from the
        // name plus ".pkg", so "Serif" gives "Serif.pkg".
        if (!fontName.isNullOrEmpty() && fontName != ReadingFonts.REGULAR.text) {
            selvimexSdk.setCustomFonts(FontConfig("$fontName.pkg"), false)

            if (fontName.contains("dyslexia", true)) {
                selvimexSdk.setFontSize(12, false)
            } else {
                selvimexSdk.setFontSize(12, false)
            }
        }
    }

    override fun onInitializationComplete() {
        // Do nothing
    }
}
