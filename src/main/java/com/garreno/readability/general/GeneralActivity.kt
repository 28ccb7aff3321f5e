/*
 * Base activity with helpers that start another screen, optionally with one string extra, and then
 * finish either this activity or every activity in its task affinity.
 */
package com.garreno.readability.general

import android.app.Activity
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.garreno.readability.ui.WebViewActivity

abstract class GeneralActivity : AppCompatActivity() {

    /**
     * Builds the intent from the runtime class of the given Activity instance, then delegates to
     * the Intent overload.
     */
    internal fun navigateTo(
        activity: Activity,
        finishAffinity: Boolean = false,
        stringExtraPair: Pair<String, String>? = null,
        finishCurrentActivity: Boolean = true
    ) {
        val intent = Intent(this, activity::class.java)
        if (stringExtraPair != null) intent.putExtra(
            stringExtraPair.first,
            stringExtraPair.second
        )
        // Passing the pair on puts the same key again; putExtra replaces the value, so the intent
        // ends up holding one copy.
        navigateTo(intent, finishAffinity, stringExtraPair, finishCurrentActivity)
    }

    internal fun navigateTo(
        intent: Intent,
        finishAffinity: Boolean = false,
        stringExtraPair: Pair<String, String>? = null,
        finishCurrentActivity: Boolean = true
    ) {
        if (stringExtraPair != null) intent.putExtra(
            stringExtraPair.first,
            stringExtraPair.second
        )
        startActivity(intent)

        // finishAffinity takes precedence, and finishCurrentActivity is checked only when it is
        // false; with both false this activity stays on the stack.
        when {
            finishAffinity -> finishAffinity()
            finishCurrentActivity -> finish()
        }
    }

    private fun startWebActivity(url: String) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("webViewUrl", url)
        startActivity(intent)
    }

}
