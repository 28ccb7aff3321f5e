// Stands in for the Talsano surveys SDK's submit-footer base (com.talsano.surveys), which no
// registry serves here: a fragment that finds its views, takes the survey's colours, binds its
// arguments and hands the submit click to the survey screen.
package com.talsano.surveys.presentation.base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

abstract class DefaultSubmitFragment<T> : Fragment() {
    /** Receives the submit click; the answers are null when the footer sends none. */
    fun interface SubmitListener {
        fun onSubmit(answers: List<Any>?)
    }

    lateinit var submitListener: SubmitListener
    var colorScheme: T? = null

    protected abstract fun findViews(view: View)

    protected abstract fun applyColorScheme(colorScheme: T)

    protected abstract fun bindData(savedInstanceState: Bundle?)

    /** Told whether the survey content is valid as first shown. */
    abstract fun onContentInitialValidationStateUpdate(isSuccess: Boolean)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findViews(view)
        colorScheme?.let { applyColorScheme(it) }
        bindData(savedInstanceState)
    }
}
