/*
 * Top bar view that inflates its layout, forwards back and settings taps to a TopBarListener, and
 * switches its contents between a reading layout, a comprehension layout with a progress bar, and
 * a stars count. Both mode setters call setTransparentBackground first, so the bar is transparent
 * with a black back icon and black text before their own visibility changes apply. Taps made
 * before setListener is called are dropped, because the listener starts as null.
 */
package com.garreno.readability.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.garreno.readability.R
import com.garreno.readability.core.utils.PicassoUtil
import kotlinx.android.synthetic.main.custom_top_bar_layout.view.*

class CustomTopBar : RelativeLayout {
    private var listener: TopBarListener? = null

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.custom_top_bar_layout, this)
        back_button.setOnClickListener { listener?.onBackClick() }
        settings_icon.setOnClickListener { listener?.onSettingsClick() }
    }

    fun setListener(topBarListener: TopBarListener) {
        this.listener = topBarListener
    }

    fun setTransparentBackground() {
        toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        back_button.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_chevron_right_black))
        toolbar_title.setTextColor(ContextCompat.getColor(context, R.color.black))
        stars_count_text.setTextColor(ContextCompat.getColor(context, R.color.black))
    }

    fun setTitle(title: String?) {
        // A null title leaves whatever text the title view already shows.
        if (title==null) return
        toolbar_title.text = title
    }

    fun setReadingMode() {
        setTransparentBackground()
        buttons_icons_container.visibility = View.VISIBLE
        stars_container.visibility = View.GONE
        child_image.visibility = View.VISIBLE
        settings_icon.visibility = View.VISIBLE
    }

    fun setChildImage(imageUrl: String?, childName: String, isWhite: Boolean = false) {
        PicassoUtil.populateUrlImageWithGlide(imageUrl, child_image, childName, isWhite);
        child_image.visibility = View.VISIBLE
    }

    // This hides the settings icon, and only setReadingMode in this class makes it visible again.
    fun setStarsVisible(numberOfStars: Int) {
        settings_icon.visibility = View.GONE
        stars_container.visibility = View.VISIBLE
        stars_count_text.text = numberOfStars.toString()
    }

    fun setComprehensionMode() {
        setTransparentBackground()
        buttons_icons_container.visibility = View.GONE
        comp_progress_container.visibility = View.VISIBLE
    }

    fun updateProgress(questionAnswered: Int, totalQuestions: Int) {
        current_question_no.text = questionAnswered.toString()
        total_questions_no.text = totalQuestions.toString()
        // The percentage uses integer division, so it is truncated: 3 answered of 4 gives 300/4 =
        // 75, and 1 of 3 gives 33. With zero answered the bar is set to 0 without dividing.
        comprehension_seekbar.progress = if (questionAnswered==0) 0 else (questionAnswered*100)/totalQuestions
    }

    interface TopBarListener {
        fun onSettingsClick();
        fun onBackClick();
    }
}
