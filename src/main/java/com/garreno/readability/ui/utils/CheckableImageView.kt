/*
 * An image view that keeps a checked flag and exposes it as the state_checked drawable state, so
 * selector drawables can draw checked and unchecked looks. Every click toggles the flag before the
 * caller's click listener runs.
 */
package com.garreno.readability.ui.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView

class CheckableImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AppCompatImageView(context, attrs, defStyle), Checkable {
    private var mChecked = false
    private val checkedState = intArrayOf(android.R.attr.state_checked)
    override fun isChecked(): Boolean {
        return mChecked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Asks for one extra state slot so that mergeDrawableStates has room for state_checked.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            mergeDrawableStates(drawableState, checkedState)
        }
        return drawableState
    }

    override fun toggle() {
        setChecked(!mChecked)
    }

    override fun setChecked(checked: Boolean) {
        // The drawable state is refreshed only when the value actually changes.
        if (mChecked != checked) {
            mChecked = checked
            refreshDrawableState()
        }
    }

    override fun setOnClickListener(l: View.OnClickListener?) {
        // Wraps the listener so that toggle runs even when l is null. The listener then sees the
        // already-toggled state.
        super.setOnClickListener(View.OnClickListener { v ->
            toggle()
            l?.onClick(v)
        })
    }
}
