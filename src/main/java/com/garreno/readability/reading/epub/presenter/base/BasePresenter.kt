/*
 * Base presenter that keeps the attached view and offers helpers for the app context, string
 * resources and short toasts. Either onViewCreated overload or onCreatingView stores the view, and
 * onViewDestroy clears it. The other lifecycle hooks are empty here, so subclasses that override
 * them add the only behaviour.
 */
package com.garreno.readability.reading.epub.presenter.base

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.garreno.readability.reading.epub.view.base.IBaseView
import com.garreno.readability.ui.ReadabilityApplication

open class BasePresenter: IBasePresenter {
    /**
     * Set only between view creation and onViewDestroy, and null outside that span.
     */
    private var baseView: IBaseView? = null

    override fun onViewCreated(view: IBaseView) {
        baseView = view
    }

    override fun onViewCreated(view: IBaseView, savedInstanceState: Bundle?) {
        baseView = view
    }

    override fun onViewStop() {
    }

    override fun onViewResume() {
    }

    override fun onViewPause() {
    }

    override fun onViewDetach() {
    }

    override fun onCreatingView(view: IBaseView, savedInstanceState: Bundle?) {
        baseView = view
    }

    override fun onViewDestroy() {
        // Dropping the reference keeps the presenter from holding on to a destroyed view.
        baseView = null
    }

    protected fun getAppContext(): Context {
        // Uses the application context and not the view, so the helpers still work after baseView
        // is cleared. It throws if appInstance is unset.
        return ReadabilityApplication.appInstance!!.applicationContext
    }


    protected fun getResourceString(resId: Int): String {
        return getAppContext().getString(resId)
    }

    protected fun getResourceString(resId: Int, vararg formatArgs: Any): String {
        // formatArgs are spread into the format arguments of Context.getString, so a "%1$d"
        // resource given 3 yields "3".
        return getAppContext().getString(resId, *formatArgs)
    }

    protected fun showShortToast(msg: String) {
        Toast.makeText(getAppContext(), msg, Toast.LENGTH_SHORT).show()
    }

    protected fun showShortToast(resId: Int) {
        showShortToast(getResourceString(resId))
    }


}
