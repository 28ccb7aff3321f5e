/*
 * Bottom sheet with a close button that dismisses it and a sign-in button that reports to a
 * listener. The host builds it with newInstance and registers the callback with setListener. The
 * listener is a plain field, not saved state, so after the fragment is recreated it is null and
 * the sign-in tap does nothing.
 */
package com.garreno.readability.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.FragmentManager

import com.garreno.readability.R
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import timber.log.Timber

class EmailAlreadyUsedSheet : BottomSheetDialogFragment() {
    private var listener: EmailUsedListener? = null

    fun setListener(listener: EmailUsedListener) {
        this.listener = listener
    }

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle): EmailAlreadyUsedSheet {
            val fragment = EmailAlreadyUsedSheet()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.email_used_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpViews()
    }

    private fun setUpViews() {
        // view!! cannot fail here because this only runs from onViewCreated.
        view!!.findViewById<ImageView>(R.id.close_button).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view!!.findViewById<ClickAnimatedButton>(R.id.go_to_sign_in_button).setOnClickListener {
            listener?.onSignInClick()
        }
    }

    /**
     * super.show throws IllegalStateException once the fragment manager has saved its state; the
     * error is logged and the sheet is not shown.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (e: IllegalStateException) {
            Timber.e(e)
        }
    }

    interface EmailUsedListener {
        fun onSignInClick()
    }
}
