/*
 * Lifecycle contract a view drives on its presenter. Creation hooks pass in the IBaseView,
 * optionally with saved state, and onViewDestroy ends the link.
 */
package com.garreno.readability.reading.epub.presenter.base

import android.os.Bundle
import com.garreno.readability.reading.epub.view.base.IBaseView

interface IBasePresenter {

    fun onViewCreated(view: IBaseView)
    fun onViewCreated(view: IBaseView, savedInstanceState: Bundle?)
    fun onViewStop()
    fun onViewResume()
    fun onViewPause()
    fun onViewDetach()
    fun onCreatingView(view: IBaseView, savedInstanceState: Bundle?)
    fun onViewDestroy()
}
