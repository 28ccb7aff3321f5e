// Stands in for PhoneNumberKit's EditText helper (me.ibrahimsn.lib.util), which no registry serves here.
package me.ibrahimsn.lib.util

import android.widget.EditText

fun EditText.clear() {
    text?.clear()
}
