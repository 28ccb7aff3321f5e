/*
 * Shows only the trial countdown, with the day count enlarged, bolded and colored blue, or a
 * trial-ended message once fewer than one day remains. updateView passes daysLeft from the model
 * into setDaysLeft.
 */
package com.garreno.readability.payless.custom

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.subscription.model.PaylessTrialModel

class V3PaylessTopView(context : Context, attrs : AttributeSet) : LinearLayout(context, attrs) {

    init {
        // Inflating in init makes sure the title TextView exists before updateView looks it up.
        inflate(context, R.layout.v3_top_view_layout, this)
    }

    fun updateView(paylessTrialModel: PaylessTrialModel) {
        setDaysLeft(paylessTrialModel.daysLeft)
    }

    private fun setDaysLeft(remainingDays: Int = 3) {
        if (remainingDays <1) {
            findViewById<TextView>(R.id.v3_days_left_top_title).text = context.getString(R.string.free_trial_ended)
            return;
        }
        val text = context.getString(R.string.v3_trial_days_left_title, remainingDays)
        val spannableString = SpannableString(text)

        // The styled range starts at fixed offset 5 and ends at "until your", so the resource
        // string must contain that phrase after offset 5 for the range to be valid.
        val endIndex = text.indexOf("until your")
        spannableString.setSpan(RelativeSizeSpan(1.2f),5, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(StyleSpan(Typeface.BOLD),5, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(context.getColor(R.color.vibrant_blue)), 5, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.v3_days_left_top_title).text = spannableString
    }
}
