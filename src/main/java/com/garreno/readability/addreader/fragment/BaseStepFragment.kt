/*
 * Base for the add-reader step fragments: subclasses supply setParams, updateView and
 * verifySelections, and this class runs them from the host activity's callbacks. onNextClick saves
 * a step's values through setParams, and onVisibleFragment restores them with updateView before
 * calling verifySelections. Parameter reads and writes go through the host activity, which the
 * casts require to be AddReaderActivity.
 */
package com.garreno.readability.addreader.fragment

import android.widget.EditText
import androidx.fragment.app.Fragment
import com.garreno.readability.addreader.AddReaderActivity

abstract class BaseStepFragment : Fragment(), AddReaderActivity.ItemVisibilityListener {

    abstract fun setParams()

    abstract fun updateView()

    abstract fun verifySelections()

    fun enableNextButton(string: String?, position: Int = 0) {
        // A negative position disables Next whatever the text; otherwise a null or empty string
        // disables it.
        when {
            position < 0 -> enableNextButton(false)
            string != null -> enableNextButton(string.isNotEmpty())
            else -> enableNextButton(false)
        }
    }

    fun enableNextButton(editText: EditText?, position: Int = 0) {
        when {
            position < 0 -> enableNextButton(false)
            editText != null -> enableNextButton(editText.text.isNotEmpty())
            else -> enableNextButton(false)
        }
    }

    fun getParam(key: String) = this.activity?.let {
        (it as AddReaderActivity).getCurrentParam(key)
    }

    fun setParam(key: String, param: Any?) {
        (this.activity as AddReaderActivity).addParam(key, param)
    }

    fun enableNextButton(enable: Boolean) = (this.activity as AddReaderActivity).enableNextButton(enable)

    override fun onNextClick() {
        setParams()
    }

    override fun onVisibleFragment(position: Int) {
        updateView()
        verifySelections()
    }
}
