/*
 * Stateless helper. getCountryCode skips straight to the default Locale when the telephony service
 * is null.
 */
package com.garreno.readability.ui.utils

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

object DeviceUtils {

    /**
     * The two-letter country of the SIM, else of the network, else of the locale, upper case
     * (e.g. "US"); the offer is priced for it.
     */
    fun getCountryCode(context: Context): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val country = telephony?.simCountryIso?.takeIf { it.isNotEmpty() }
            ?: telephony?.networkCountryIso?.takeIf { it.isNotEmpty() }
            ?: Locale.getDefault().country
        // Locale.US casing avoids locale-specific rules such as the Turkish dotted I. An empty
        // locale country stays an empty string.
        return country.uppercase(Locale.US)
    }
}
