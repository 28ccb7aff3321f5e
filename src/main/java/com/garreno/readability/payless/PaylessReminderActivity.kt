/*
 * Shows a reminder of how many trial days remain, with the count styled in the headline; the
 * cancel button just finishes the activity.
 */
package com.garreno.readability.payless

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garreno.readability.R
import com.garreno.readability.ui.customviews.ClickAnimatedButton

class PaylessReminderActivity: AppCompatActivity() {

     override fun onCreate(savedInstanceState: Bundle?) {
          super.onCreate(savedInstanceState)
          setContentView(R.layout.activity_payless_reminder)

          findViewById<ClickAnimatedButton>(R.id.cancel_upgrade_button).setOnClickListener {
               // finish() returns to whatever screen launched this one.
               finish()
          }

          findViewById<ClickAnimatedButton>(R.id.upgrade_btn).setOnClickListener {

          }

          // Called with no argument, so the default of 3 is always what this screen shows.
          setRemainingDaysMessage()
     }


     private fun setRemainingDaysMessage(remainingDays: Int = 3) {
          val message = getString(R.string.only_x_days_left_text, remainingDays)
          val spannable = SpannableString(message)
          // Emphasize the days-left part, which ends where "until your" begins
          val start =
               5
          val end = message.indexOf("until your")
          // Same styling and range as the last-day screen's headline, except the size factor here
          // is 2 rather than 1.5.
          spannable.setSpan(RelativeSizeSpan(2f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
          spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
          spannable.setSpan(
               ForegroundColorSpan(getColor(R.color.vibrant_blue)),
               start,
               end,
               Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
          )
          findViewById<TextView>(R.id.remaining_days_message).text = spannable
     }
}
