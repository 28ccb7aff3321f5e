/*
 * Shows the confirmation step: a confirm toggle and a phone-number field checked by
 * PhoneNumberKit. Next is enabled only when the toggle is selected and the number is valid or the
 * host already has one. Toggle clicks, text changes, visibility at position 5 and verifySelections
 * all lead to checkIfEnabled. setParams stores the formatted number under "phone_number", and
 * updateView puts a stored number back.
 */
package com.garreno.readability.addreader.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.garreno.readability.R
import com.garreno.readability.addreader.AddReaderActivity
import com.garreno.readability.ui.customviews.CustomEditText
import me.ibrahimsn.lib.PhoneNumberKit
import java.util.Locale

class ConfirmationStepFragment : BaseStepFragment(), AddReaderActivity.ItemVisibilityListener {

    private lateinit var checkIcon: ImageView
    private var visible: Boolean = false
    private var isPhoneNoSet: Boolean = false
    private lateinit var phoneNumberKit: PhoneNumberKit
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_reader_confirm, container, false).also { view ->
            (activity as AddReaderActivity).setListener(this)
            // When the host already has a number, the notifications area is hidden and
            // isNumberRequiredAndValid passes without a valid entry.
            isPhoneNoSet = (activity as AddReaderActivity).isPhoneNumberSet()
            if (isPhoneNoSet) {
                view.findViewById<LinearLayout>(R.id.notifications_container).visibility = View.GONE
            }
            checkIcon = view.findViewById(R.id.confirmation_check_icon)
            view.findViewById<LinearLayout>(R.id.confirmation_check_container).setOnClickListener {
                checkIcon.isSelected = !checkIcon.isSelected
                // Toggle clicks recheck Next only while this step is showing, so a hidden page
                // leaves the shared button alone.
                if (visible) {
                    checkIfEnabled()
                }
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // phoneNumberKit is lateinit and set only here, so checkIfEnabled and setParams throw if
        // they run before this point.
        phoneNumberKit = PhoneNumberKit(requireContext())
        // The country for validation comes from the default locale, the same one setParams uses
        // for formatting.
        phoneNumberKit.attachToInput(view.findViewById(R.id.phone_number_layout), Locale.getDefault().country)
        view.findViewById<CustomEditText>(R.id.phone_number_edit_text).focus()
        view.findViewById<CustomEditText>(R.id.phone_number_edit_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Before each edit, the cursor is moved to the end of the current text.
                view.findViewById<CustomEditText>(R.id.phone_number_edit_text).setSelection(view.findViewById<CustomEditText>(R.id.phone_number_edit_text).text.toString().length)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Unlike the toggle, text changes recheck Next even when the step is not visible.
                checkIfEnabled()
            }
        })
    }
    private fun isNumberRequiredAndValid(): Boolean {
        return phoneNumberKit.isValid() || isPhoneNoSet
    }
    internal fun checkIfEnabled() =
    (activity as AddReaderActivity).enableNextButton(
            checkIcon.isSelected && isNumberRequiredAndValid()
        )

    override fun onNextClick() {
        if (visible) {
            super.onNextClick()
        }
    }

    override fun onVisibleFragment(position: Int) {
        visible = position == 5
        if (visible) {
            checkIfEnabled()
        }
    }

    override fun verifySelections() {
        checkIfEnabled()
    }

    override fun setParams() {
        // The raw field text is formatted with the default locale's country before it is stored.
        setParam("phone_number", phoneNumberKit.formatPhoneNumber(view?.findViewById<CustomEditText>(R.id.phone_number_edit_text)?.text.toString(), Locale.getDefault().country))
    }

    override fun updateView() {
        val phoneNumber = getParam("phone_number") ?: return
        view?.findViewById<CustomEditText>(R.id.phone_number_edit_text)?.setText(phoneNumber as String)
    }
}
/**
 * Focuses the field and places the cursor after its last character.
 */
fun EditText.focus() {
    requestFocus()
    setSelection(text.toString().length)
}
