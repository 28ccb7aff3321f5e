// Stands in for PhoneNumberKit (me.ibrahimsn.lib), which no registry serves here: formats the
// attached input as the number is typed, and checks and formats numbers for a country, with the
// platform's phone number utilities.
package me.ibrahimsn.lib

import android.content.Context
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale

class PhoneNumberKit(context: Context) {
    private var input: TextInputLayout? = null
    private var countryIso = ""

    fun attachToInput(input: TextInputLayout, defaultCountry: String) {
        this.input = input
        countryIso = defaultCountry.uppercase(Locale.ROOT)
        input.editText?.addTextChangedListener(PhoneNumberFormattingTextWatcher(countryIso))
    }

    /** Whether the attached input holds a valid number of its country. */
    fun isValid(): Boolean = formatPhoneNumber(input?.editText?.text?.toString() ?: "", countryIso) != null

    /** The number in E.164 form ("+15551234567"), or null when it is not valid for the country. */
    fun formatPhoneNumber(number: String, defaultCountry: String): String? =
        PhoneNumberUtils.formatNumberToE164(number, defaultCountry.uppercase(Locale.ROOT))
}
