/*
 * Shows a submit button and a divider, configured from the arguments that Factory.newInstance
 * stores in a Bundle. bindData reads the button text and the footer flag from those arguments,
 * wires the click to submitListener and, in landscape only, resizes the button. applyColorScheme
 * colours the button text, button background and divider. onContentInitialValidationStateUpdate
 * hides or disables the button according to the stored SubmitValidationType. findViews must run
 * before the other overrides, because both view fields are lateinit and throw if read unset.
 */
package com.talsano.surveys.presentation.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.constraintlayout.widget.ConstraintLayout

import com.talsano.surveys.R
import com.talsano.surveys.entities.colors.MicroColorControlOpacity
import com.talsano.surveys.entities.models.SubmitValidationType
import com.talsano.surveys.entities.survey.theme.MicroColorScheme
import com.talsano.surveys.presentation.theming.ColorHelper
import com.talsano.surveys.presentation.theming.button.TalsanoButtonDrawableFactory
import com.talsano.surveys.utils.ScreenUtils

import kotlin.jvm.JvmStatic

internal class MicroDefaultSubmitFragment : DefaultSubmitFragment<MicroColorScheme>() {
    private lateinit var divider: View
    private lateinit var submitButton: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_micro_default_submit, container, false)
    }

    override fun findViews(view: View) {
        submitButton = view.findViewById(R.id.fragment_micro_default_submit_button)
        divider = view.findViewById(R.id.fragment_micro_default_submit_divider)
    }

    override fun applyColorScheme(colorScheme: MicroColorScheme) {
        val buttonTextColorStateList = TalsanoButtonDrawableFactory.createMicroButtonTextColorStateList(colorScheme)
        submitButton.setTextColor(buttonTextColorStateList)
        val buttonDrawable = TalsanoButtonDrawableFactory.createMicroButtonDrawable(context, colorScheme)
        submitButton.background = buttonDrawable
        // The divider takes the scheme's question colour at the Divider opacity, merged into one
        // ARGB int by ColorHelper.
        var dividerColor = ColorHelper.getArgbValue(colorScheme.question, MicroColorControlOpacity.Divider.opacityValue)
        divider.setBackgroundColor(dividerColor)
    }

    override fun bindData(savedInstanceState: Bundle?) {
        // Missing arguments fall back to empty text and to keeping the footer, so a fragment built
        // without Factory still binds.
        val submitText = arguments?.getString(EXTRA_SUBMIT_TEXT) ?: ""
        val hideFooter = arguments?.getBoolean(EXTRA_HIDE_FOOTER) ?: false
        setClickListeners()
        setButtonText(submitText)
        positionViewForLandscape(hideFooter)
    }

    override fun onContentInitialValidationStateUpdate(isSuccess: Boolean) {
        // The type is read back from the Bundle on every update; a missing or non-matching value
        // gives null and reaches the empty else branch, which leaves the button unchanged.
        val validationType = arguments?.getSerializable(EXTRA_SUBMIT_VALIDATION_TYPE) as? SubmitValidationType
        when (validationType) {
            SubmitValidationType.HIDDEN -> {
                // HIDDEN takes both views out of the layout on failure (GONE, not INVISIBLE) and
                // shows them again on success.
                divider.visibility = if (isSuccess) View.VISIBLE else View.GONE
                submitButton.visibility = if (isSuccess) View.VISIBLE else View.GONE
            }

            SubmitValidationType.DISABLED -> {
                // DISABLED keeps the button visible but unclickable until validation passes.
                submitButton.isEnabled = isSuccess
            }

            else -> {
            }
        }
    }

    private fun setClickListeners() {
        submitButton.setOnClickListener(object : DebouncingOnClickListener() {
            override fun doClick(v: View) {
                // No answer payload is sent; the listener receives null.
                submitListener.onSubmit(null)
            }
        })
    }

    private fun setButtonText(submitText: String) {
        submitButton.text = submitText
    }

    private fun positionViewForLandscape(hideFooter: Boolean) {
        // In portrait the width from the layout file is left untouched.
        if (!ScreenUtils.isLandscape(resources)) {
            return
        }
        val params = submitButton.layoutParams as ConstraintLayout.LayoutParams
        // Example: hideFooter true gives WRAP_CONTENT with constrainedWidth true, so long text
        // still cannot exceed the constraints; false stretches the button to MATCH_PARENT.
        params.width = if (hideFooter) ConstraintLayout.LayoutParams.WRAP_CONTENT else ConstraintLayout.LayoutParams.MATCH_PARENT
        params.constrainedWidth = hideFooter
        // Reassigning layoutParams makes the view request a new layout with the changed width.
        submitButton.layoutParams = params
    }

    object Factory {
        @JvmStatic
        fun newInstance(
            submitText: String?,
            hideFooter: Boolean,
            validationType: SubmitValidationType?
        ): MicroDefaultSubmitFragment {
            // A null submitText is stored as it is and turns into empty text in bindData.
            val fragment = MicroDefaultSubmitFragment()
            val args = Bundle()
            args.putString(EXTRA_SUBMIT_TEXT, submitText)
            args.putBoolean(EXTRA_HIDE_FOOTER, hideFooter)
            args.putSerializable(EXTRA_SUBMIT_VALIDATION_TYPE, validationType)
            fragment.arguments = args
            return fragment
        }
    }

    companion object {
        /**
         * These keys are shared by Factory.newInstance, bindData and
         * onContentInitialValidationStateUpdate, so renaming one means changing both the writer
         * and its readers.
         */
        private const val EXTRA_SUBMIT_TEXT = "submit"
        private const val EXTRA_HIDE_FOOTER = "hide_footer"
        private const val EXTRA_SUBMIT_VALIDATION_TYPE = "submit_validation_type"
    }
}
