/*
 * Ties a presenter's lifetime to an activity. The presenter is created or restored before
 * super.onCreate and told when the view is being created. It is told again once the layout is set,
 * then receives resume, pause, stop and detach events. The same instance is returned as the
 * non-configuration instance, so a configuration change reuses it, and it is destroyed and dropped
 * only when the activity is finishing.
 */
package com.garreno.readability.reading.epub.view.base.activity

import android.os.Bundle

import androidx.annotation.LayoutRes

import com.garreno.readability.reading.epub.presenter.base.IBasePresenter

abstract class BaseActivityWithPresenter<T : IBasePresenter> : BaseActivity() {

    protected var presenter: T? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        initPresenter()
        presenter?.onCreatingView(this, null)
        super.onCreate(savedInstanceState)

        setContentView(layoutId)

        presenter?.onViewCreated(this)
    }

    /**
     * Variant for subclasses that passes intent extras to both presenter creation callbacks,
     * whereas the plain onCreate passes null to the first and no bundle to the second.
     */
    fun onCreate(savedInstanceState: Bundle?, intentBundle: Bundle?) {
        initPresenter()
        presenter?.onCreatingView(this, intentBundle)
        super.onCreate(savedInstanceState)

        setContentView(layoutId)

        presenter?.onViewCreated(this, intentBundle)
    }

    override fun onResume() {
        super.onResume()
        presenter?.onViewResume()
    }

    override fun onPause() {
        super.onPause()
        presenter?.onViewPause()
    }

    override fun onStop() {
        super.onStop()
        presenter?.onViewStop()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Detach runs on every destroy, including a configuration change that keeps the presenter;
        // destroy and clearing run only when finishing.
        presenter?.onViewDetach()
        if(isFinishing) {
            presenter?.onViewDestroy()
            presenter = null
        }
    }

    // Reuses the presenter retained across a configuration change, otherwise creates a new one
    @Suppress("UNCHECKED_CAST")
    private fun initPresenter() {
        presenter = restorePresenter() as? T ?: createPresenterInstance()
    }

    override fun onRetainCustomNonConfigurationInstance(): T? {
        return presenter
    }

    private fun restorePresenter(): IBasePresenter? {
        return lastCustomNonConfigurationInstance as? IBasePresenter
    }

    protected abstract fun createPresenterInstance(): T

    @get:LayoutRes
    protected abstract val layoutId: Int
}
