package com.garreno.readability.ui.utils

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.text.Annotation
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.android.example.text.styling.roundedbg.RoundedBgTextView
import com.garreno.readability.R
import com.garreno.readability.infra.preferences.PrefsConfig
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.Locale

object ViewUtils {

    /** hide keyboard from a view  */
    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
    /** set a background to part of the view text  */
    fun setSpanBackground(span: Spannable, startIndex: Int, endIndex: Int) {
        var endCount = endIndex
        val size = span.length

        if (endCount > size) {
            endCount = span.lastIndex
        }
        // Returns without adding spans when the range is empty or inverted, or when the start is
        // past the text.
        if (startIndex == endCount || endCount < startIndex || startIndex > size) return

        span.setSpan(Annotation("annotation", "rounded"), startIndex, endCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Span to make the rest of the text gray
        span.setSpan(ForegroundColorSpan(Color.GRAY), endCount, size, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

     /** set the visibility of all the view given  */
    fun setViewsVisibility(visibility: Int, vararg views: View?) {
        // Null views, and views already at the target visibility, are skipped.
        views.forEach { view ->
            if (view == null || view.visibility == visibility) return@forEach
            view.visibility = visibility
        }
    }
    /** set the visibility of all the view given depending on a boolean value  */
    fun setViewsVisibility(visible: Boolean, vararg views: View) {
        views.forEach { view ->
            view.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }



    /** get the chapter size in dip pixels and set it basing on the setting prefferenced dialog  */
    fun getTextsSizeAndUpdate(value: Int, texts: Array<RoundedBgTextView>, readerId: Long): Float {
        //Changing the chapter view text size to what the user seleted

        //if automaticSize is true that means we will set the size depending on the given value
        var textSize = 20f
        // Both preferences are stored per reader, keyed by readerId.
        val automaticSizing = PrefsConfig.getBoolean("automaticSize${readerId}")
        var selectedSize = PrefsConfig.getInt("textSize${readerId}")
        // The manual size is never below 20sp.
        if (selectedSize < 20f) selectedSize = 20

        // Returns the size computed for the last view, or 20 if the array is empty.
        texts.forEach {
            textSize = updateTextSize(it, value, automaticSizing, selectedSize)
        }

        return textSize
    }

    /**
     * Update the given chapter content text size depending on the setting preferences dialog
     * If the user decide to set the size manually, we will set the size selected by the user
     * Else we will pick the size from the given value and set it for the [chapterContent]
     */
    private fun updateTextSize(chapterContent: RoundedBgTextView?, value: Int, automaticSizing: Boolean, selectedSize: Int): Float {
        var textSize = 20f
        chapterContent?.let {
            // A value of 0 leaves the text size untouched and returns 20. Otherwise under 20 gives
            // 32sp, under 40 gives 26sp, and anything else 20sp. With manual sizing the view gets
            // selectedSize, but the mapped size is still returned.
            if(value != 0) {
                textSize = if (value < 20) 32f else if (value < 40) 26f else 20f
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (automaticSizing) textSize else selectedSize.toFloat())
            }
        }
        return textSize
    }
 /** let the user rate the app   */
    fun showPlayStoreReviewScreen(context: Activity) {
            val reviewManager = ReviewManagerFactory.create(context)
            val request = reviewManager.requestReviewFlow()
            // If the review flow cannot be obtained, the store page opens instead.
            request.addOnCompleteListener { request ->
                if (request.isSuccessful) {
                    val reviewInfo = request.result
                    startReviewFlow(context, reviewInfo, reviewManager)
                } else {
                    showStoreRatingPopup(context)
                }
            }
    }

    private fun startReviewFlow(activity: Activity, reviewInfo: ReviewInfo, reviewManager: ReviewManager) {
            val launchFlow = reviewManager.launchReviewFlow(activity, reviewInfo)
            // The in-app review flow is launched, and a failed launch also falls back to the store
            // page.
            launchFlow.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    showStoreRatingPopup(activity)
                }
            }
    }

    fun showStoreRatingPopup(context: Context) {
        val appPackageName = context.packageName
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${appPackageName}")))
        } catch (anfe: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${appPackageName}")))
        }
    }
  

    fun setViewProgress(progressBar: ProgressBar?, value: Int) {
        progressBar ?: return
        // Animates from the current progress to value over 200 ms.
        val progressAnimator = ValueAnimator.ofInt(progressBar.progress, value)
        progressAnimator.duration = 200
        progressAnimator.addUpdateListener { animation ->
            progressBar.progress = animation.animatedValue as Int
        }
        progressAnimator.start()
    }
  /** create a placeholder bitmap showing the initials of the given text  */
    fun createPlaceholderImage(firstName: String, context: Context, isWhite: Boolean = false): Bitmap {
        // Create a new bitmap with ARGB_8888 configuration
        val width = 100
        val height = 100
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        // Create a new canvas to draw on the bitmap
        val canvas = Canvas(bitmap)

        // Create a new paint object to set the background color and text properties
        val paint = Paint()
        paint.color = ContextCompat.getColor(context, if(isWhite) R.color.white else R.color.novel_black)
        paint.style = Paint.Style.FILL

        // Draw the background color on the canvas
        canvas.drawPaint(paint)

        // Set the text color and properties
        if(firstName.isEmpty()) return bitmap
        // Keeps the first character of at most two words. For example, "foo bar baz" gives "FB"
        // after uppercasing.
        val names = StringFormatUtil.parseWords(firstName, false)
        var nameInitials = names.fold("") { acc, character ->
            if (acc.length == 2) acc else acc + character[0]
        }
        paint.color = ContextCompat.getColor(context, if(isWhite) R.color.vibrant_blue else R.color.white)
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 48f

        // Draw the text on the canvas
        canvas.drawText(nameInitials.uppercase(Locale.getDefault()), width / 2f, height / 2f + 15, paint)
        return bitmap
    }
 /** set the text size of a chapter   */
    fun setTextSize(textView: RoundedBgTextView?, textSize: Float) {
        textView ?: return
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
    }
    /** set the alpha of a group of view   */
    fun setViewsAlpha(views: Array<View>, alpha: Float) {
        views.forEach {
            it.alpha = alpha
        }
    }
 /** set a particular text size to a canvas object at a given width   */
    fun setTextSizeForWidth(paint: Paint, desiredWidth: Float, text: String) {

        // Pick a reasonably large value for the test.
        val testTextSize = 48f
        // The text size is scaled linearly from a measured sample. For example, if text is 96px
        // wide at 48, a desired width of 200 gives 100.
        paint.textSize = testTextSize
        var bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        // Calculate the desired size as a proportion of our testTextSize.
        val desiredTextSize = testTextSize * desiredWidth / bounds.width()

        // Set the paint for that size.
        paint.textSize = desiredTextSize
    }

    fun drawTextCentered(text: String, x: Int, y: Int, paint: Paint, canvas: Canvas) {
        // Ascent is negative, so this sum is negative and subtracting half of it moves the
        // baseline down. For example, ascent -36 and descent 10 give y + 13.
        val lineHeight = paint.descent() + paint.ascent()
        var textWidth = paint.measureText(text)
        // x is treated as the horizontal centre, which assumes the paint is left-aligned.
        val textX = x - (textWidth / 2).toInt()
        val textY = (y - lineHeight / 2).toInt()
        canvas.drawText(text, textX.toFloat(), textY.toFloat(), paint)
    }
}
