/*
 * Header bar that switches between a parent mode and a reader mode through a radio group. The
 * notification, help and edit-reader buttons are shown only in parent mode. The starting mode
 * comes from the first HeaderBarView styled attribute and defaults to parent mode. A tap on the
 * toggle notifies the ModeListener and then goes through setMode, which records a tracking event
 * and refreshes the buttons.
 */
package com.garreno.readability.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.garreno.readability.R
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.tracking.TrackingHelper
import kotlinx.android.synthetic.main.layout_header_bar.view.*

class HeaderBarView : RelativeLayout {
    private var listener: ModeListener? = null
    private var parentMode: Boolean = true
    // This preference is read once, when the view is created. A school login relabels the parent
    // option in the constructor.
    private var isSchoolLogin = PrefsConfig.getBoolean("isSchoolLogin")

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.layout_header_bar, this)
        val array = getContext().obtainStyledAttributes(attrs, R.styleable.HeaderBarView)
        parentMode = array.getBoolean(0, true)
        array.recycle()
        parent_toggle.setOnCheckedChangeListener { group, checkedId ->
            val parent = checkedId==parent_mode.id
            listener?.onModeChanged(parent)
            setMode(parent)
        }
        if(isSchoolLogin) {
            parent_mode.text = context!!.getString(R.string.school_reports_mode_text)
        }
        updateViewByMode()
    }

    fun setMode(isParentMode: Boolean) {
        TrackingHelper.trackEvent(if (isParentMode) "parent_mode" else "reader_mode")
        this.parentMode = isParentMode
        updateViewByMode()
    }

    private fun updateViewByMode() {
        notification_button.visibility = if (parentMode) VISIBLE else INVISIBLE
        help_button.visibility = if (parentMode) VISIBLE else INVISIBLE
        edit_reader.visibility = if (parentMode) VISIBLE else INVISIBLE
        // This keeps the radio selection in step with parentMode when setMode is called from
        // outside the toggle.
        parent_toggle.check(if (parentMode) parent_mode.id else reader_mode.id)
    }

    fun setListener(modeListener: ModeListener) {
        this.listener = modeListener
    }

    interface ModeListener {
        fun onModeChanged(isParentMode: Boolean);
    }
}
