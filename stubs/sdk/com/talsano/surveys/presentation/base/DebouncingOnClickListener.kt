// Stands in for the Talsano surveys SDK's click listener (com.talsano.surveys), which no registry
// serves here: passes on one click and drops the clicks that follow until the next frame.
package com.talsano.surveys.presentation.base

import android.view.View

abstract class DebouncingOnClickListener : View.OnClickListener {
    private var enabled = true

    abstract fun doClick(v: View)

    final override fun onClick(v: View) {
        if (!enabled) return
        enabled = false
        v.post { enabled = true }
        doClick(v)
    }
}
