/*
 * Background view whose only behaviour is showing a child's image from a URL and making that image
 * visible.
 */
package com.garreno.readability.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import com.garreno.readability.R
import com.garreno.readability.core.utils.PicassoUtil
import kotlinx.android.synthetic.main.child_dashboard_bg_layout.view.*

class ReadingBackgroundView : RelativeLayout {

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.child_dashboard_bg_layout, this)
    }



    fun setChildImage(imageUrl: String?, name: String?) {
        child_image.visibility = View.VISIBLE
        // Without a name, the overload of PicassoUtil.populateUrlImage that takes the profile
        // placeholder is used. With a name, the overload taking the name is called with null as
        // its third argument.
        if (name==null) PicassoUtil.populateUrlImage(imageUrl, R.drawable.profile_placeholder, child_image) else PicassoUtil.populateUrlImage(imageUrl, child_image,null,name)
    }

}
