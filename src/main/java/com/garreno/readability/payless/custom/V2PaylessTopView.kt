/*
 * Shows a children's reading summary and a trial countdown in an inflated layout, with part of
 * each line styled in bold blue. updateView writes the books-read line and then the days-left line
 * into two TextViews looked up by id. Both lines find their styled range by searching the
 * formatted resource text for fixed English phrases, so those strings must keep that wording.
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

class V2PaylessTopView(context : Context, attrs : AttributeSet) : LinearLayout(context, attrs) {

    init {
        // Attaches the layout's children to this view, so the later findViewById lookups can find
        // them.
        inflate(context, R.layout.v2_top_view_layout, this)
    }

    fun updateView(paylessTrialModel: PaylessTrialModel) {
        setBooks(paylessTrialModel.booksRead, paylessTrialModel.childs)
        setDaysLeft(paylessTrialModel.daysLeft)
    }

    private fun setDaysLeft(remainingDays: Int = 3) {
        if (remainingDays <1) {
            findViewById<TextView>(R.id.v2_days_left_text).text = context.getString(R.string.free_trial_ended)
            return;
        }
        val text = context.getString(R.string.v2_upgrade_days_left, remainingDays)
        val spannableString = SpannableString(text)

        // The styled range runs from fixed offset 18 up to "until your". The text must contain
        // that phrase at or after offset 18, or setSpan rejects the range.
        val endIndex = text.indexOf("until your")
        spannableString.setSpan(RelativeSizeSpan(1.2f),18, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(StyleSpan(Typeface.BOLD),18, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(context.getColor(R.color.vibrant_blue)), 18, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.v2_days_left_text).text = spannableString
    }

    private fun setBooks(booksCount: Int = 3, childs: String) {
        val text = context.getString(R.string.v2_title_books_read, childs, booksCount)
        val spannableString = SpannableString(text)
        // 9 is the length of "have read", so the range starts right after that phrase. For
        // example, in "Kids have read 5 books and making", first is 14 and last is 23, so " 5
        // books " is styled.
        val first = text.indexOf("have read") + 9
        val last = text.indexOf("and making")
        spannableString.setSpan(StyleSpan(Typeface.BOLD), first, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(context.resources.getColor(R.color.vibrant_blue)), first, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.days_left_top_title).text = spannableString
    }
}
