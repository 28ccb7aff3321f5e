/*
 * Kotlin extension functions that wrap Android and IndicatorSeekBar listener interfaces so callers
 * pass a single lambda. Callbacks the caller does not need are given empty bodies. The functions
 * are inline with crossinline lambdas, because each lambda runs inside an anonymous listener
 * object.
 */
package com.garreno.readability.ui.utils

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

/**
 * Passes the new text of the EditText after each change
 */
inline fun EditText.afterTextChanged(crossinline afterTextChanged: (String) -> Unit) {
    // This adds a watcher rather than replacing one, so calling it twice on the same field runs
    // both lambdas.
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // Kotlin's toString on a null Editable gives the string "null", not an empty string.
            afterTextChanged.invoke(editable.toString())
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })
}

/**
 * Listens to when a checkbox is checked or unchecked
 */

inline fun CheckBox.onCheckChange (crossinline onCheckChange: (buttonView: CompoundButton, isChecked: Boolean) -> Unit){
  // This replaces any checked-change listener set earlier on the checkbox.
  setOnCheckedChangeListener { buttonView, isChecked ->
      onCheckChange.invoke(buttonView, isChecked)
  }
}

inline fun Spinner.onItemSelected (crossinline onItemSelected: (AdapterView<*>?, View?, Int, Long) -> Unit){
    onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            onItemSelected.invoke(parent, view, position, id)
        }
        // Clearing the selection is ignored; the lambda runs only when an item is picked.
        override fun onNothingSelected(parent: AdapterView<*>?) {

        }
    }
}


inline fun IndicatorSeekBar.onSeekChange(crossinline progress: (Int) -> Unit) {
    setOnSeekChangeListener(object : OnSeekChangeListener {
        override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {}
        override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {}
        // This runs repeatedly while the thumb moves and passes only the integer progress; a null
        // SeekParams throws.
        override fun onSeeking(seekParams: SeekParams?) {
            progress.invoke(seekParams!!.progress)
        }
    })
}
