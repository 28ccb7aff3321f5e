/*
 * Draws a dashed, winding progress route and a round reader picture as a base custom view.
 * drawPathDifferentOrder links quadratic segments by moving the shared startPoint to each
 * segment's end, so call order decides the shape. getPathItems gives the fixed layout of points,
 * worked out from the current width, xMargin and yMargin. setReaderImage fills profileBitmap with
 * a built placeholder, or with a picture downloaded on a background coroutine. startAnimation
 * cycles lastYProgress and redraws, and only runs once lastUnlockedPoint is set.
 */
package com.garreno.readability.starsandbadges.path

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.core.content.ContextCompat

import com.garreno.readability.R
import com.garreno.readability.ui.utils.ViewUtils

import java.io.IOException
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class BasePathView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {
    /**
     * width is read during construction, before any layout, so it is 0 here and the x starts at 0
     * until a segment end replaces it.
     */
    protected var startPoint: Point = Point(width / 2, 200)
    /**
     * Scales the y of each item's single point in getPathItems and is passed to the path moveTo
     * and quadTo calls. Example: 360 * 1.8 gives 648.
     */
    protected val yMargin = 1.8f
    protected var xMargin = 50
    /**
     * Held only so onDetachedFromWindow can cancel the looping animation.
     */
    private var waveAnimator: ValueAnimator? = null
    protected var imageUrl: String? = null
    protected var profileBitmap: Bitmap? = null
    protected var lastUnlockedPoint: Point? = null
    protected var lastYProgress = 0
    protected var currentPosition = 5
    protected var scaleValue = 1f
    protected var isWhiteBackground = false

    fun isWhiteBackground(isWhiteBackground: Boolean) {
        this.isWhiteBackground = isWhiteBackground
    }

    /**
     * Returns a copy of the bitmap clipped to a circle on a transparent background. Example: a
     * 300x300 input gives a circle centred at (150,150) with radius 150.
     */
    open fun getCroppedBitmap(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(output)
        var paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        paint.isAntiAlias = true
        // Clears the new canvas to fully transparent, so pixels outside the circle stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = -0xbdbdbe
        canvas.drawCircle(
            (bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat(),
            (bitmap.width / 2).toFloat(), paint
        )
        // SRC_IN keeps the source bitmap only where the circle was drawn, which masks the picture
        // to that circle.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)

        return output
    }

    /**
     * A new Paint is built on every call. Unlocked segments get the vibrant blue colour and locked
     * ones get the light gray colour.
     */
    open fun getPaint(unlocked: Boolean): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        val colorId = if (unlocked) R.color.vibrant_blue else R.color.light_gray
        paint.color = ContextCompat.getColor(context, colorId)
        paint.strokeWidth = 15f
        // The dash intervals run 50 on, 45 off, 40 on, 35 off. The phase of 20 shifts where the
        // pattern starts along the path.
        val listDass = floatArrayOf(50f, 45f, 40f, 35f)
        val pathEffect = DashPathEffect(listDass, 20f)
        paint.pathEffect = pathEffect
        return paint
    }

    /**
     * Draws one curve from startPoint through controlPoint to endPoint. It then moves startPoint
     * to endPoint, so the next call continues from where this one ended.
     */
    protected fun drawPathDifferentOrder(
        canvas: Canvas?,
        endPoint: Point,
        controlPoint: Point,
        unlocked: Boolean = false
    ) {
        val paint = getPaint(unlocked)
        val itemPath = Path()
        itemPath.moveTo(startPoint, yMargin)
        itemPath.quadTo(controlPoint, endPoint, yMargin)
        // With a null canvas nothing is drawn, but startPoint below still moves forward.
        canvas?.drawPath(itemPath, paint)
        startPoint = endPoint
    }

    /**
     * Builds twelve items each time it is called, from the current width. Calling it before layout
     * therefore gives positions based on a width of 0. Each item pairs a list of point pairs,
     * whose y values are used as written, with one point whose y is multiplied by yMargin.
     */
    fun getPathItems(): ArrayList<PathItem> {
        return arrayListOf<PathItem>().apply {
            // The first item has an empty pair list and only a point at the horizontal centre.
            add(PathItem(emptyList(), Point(width / 2, (200 * yMargin).toInt())))
            // Example: with width 1080 and xMargin 50, this item's point is (1080 - 60 - 50, 360 *
            // 1.8) = (970, 648).
            add(
                PathItem(
                    listOf(
                        Pair(
                            Point(width - 50 - xMargin, 350),
                            Point(width - xMargin, 200)
                        )
                    ),
                    Point(width - 60 - xMargin, (360 * yMargin).toInt())
                )
            )
            add(
                PathItem(
                    listOf(
                        Pair(
                            Point(width / 2, 340),
                            Point(width - 100 - xMargin, 420)
                        ),
                        Pair(
                            Point(xMargin + 120, 430),
                            Point(xMargin + 220, 310)
                        )
                    ),
                    Point(xMargin + 175, (420 * yMargin).toInt())
                )
            )
            add(
                PathItem(
                    listOf(
                        Pair(
                            Point(width / 2, 620),
                            Point(xMargin - 200, 660)
                        )
                    ),
                    Point(width / 2, (620 * yMargin).toInt())
                )
            )

            add(
                PathItem(
                    listOf(
                        Pair(
                            Point(width - 50 - xMargin, 730),
                            Point(width - xMargin, 580)
                        )
                    ),
                    Point(width - 70 - xMargin, (770 * yMargin).toInt())
                )
            )

            add(
                PathItem(
                    listOf(
                        Pair(
                            Point(width / 2, 780),
                            Point(width - 100 - xMargin, 890)
                        ),
                        Pair(
                            Point(xMargin + 150, 810),
                            Point(xMargin + 230, 720)
                        )
                    ),
                    Point(xMargin + 175, (810 * yMargin).toInt())
                )
            )
            add(
                PathItem(
                    listOf(
                        Pair(
                            Point(width / 2, 980),
                            Point(xMargin - 200, 1040)
                        )
                    ),
                    Point(width / 2, (970 * yMargin).toInt())
                )
            )
            add(
                PathItem(
                    listOf(
                        Pair(
                            Point(width - 50 - xMargin, 1160),
                            Point(width - xMargin, 970)
                        )
                    ),
                    Point(width - 60 - xMargin, (1190 * yMargin).toInt())
                )
            )

            add(
                PathItem(
                    listOf(
                        Pair(
                            Point(width / 2, 1170),
                            Point(width - 100 - xMargin, 1320)
                        ),
                        Pair(
                            Point(xMargin + 150, 1280),
                            Point(xMargin + 230, 1100)
                        )
                    ),
                    Point(xMargin + 175, (1280 * yMargin).toInt())
                )
            )
            add(
                PathItem(
                    listOf(
                        Pair(
                            Point(width / 2, 1420),
                            Point(xMargin - 80, 1480)
                        )
                    ),
                    Point(width / 2, (1420 * yMargin).toInt())
                )
            )

            add(
                PathItem(
                    listOf(
                        Pair(
                            Point(width - 50 - xMargin, 1550),
                            Point(width - xMargin, 1340)
                        )
                    ),
                    Point(width - 70 - xMargin, (1580 * yMargin).toInt())
                )
            )

            add(
                PathItem(
                    listOf(
                        Pair(
                            Point(width / 2, 1600),
                            Point(width - 100 - xMargin, 1670)
                        ),
                        Pair(
                            Point(xMargin + 50, 1660),
                            Point(xMargin + 60, 1560)
                        )
                    ),
                    Point(xMargin + 75, (1650 * yMargin).toInt())
                )
            )
        }
    }

    /**
     * The URL is stored before branching. A null or empty URL gets a placeholder built from name.
     * Its colour choice depends on isWhiteBackground, so set that flag first.
     */
    fun setReaderImage(imageUrl: String?, name: String) {
        this.imageUrl = imageUrl
        if (imageUrl.isNullOrEmpty()) {
            // The placeholder is made synchronously and goes through the same 300x300 scale and
            // circular crop as downloaded images.
            profileBitmap = ViewUtils.createPlaceholderImage(name, context, !isWhiteBackground)
            profileBitmap = Bitmap.createScaledBitmap(profileBitmap!!, 300, 300, true)
            profileBitmap = getCroppedBitmap(profileBitmap!!)
            return
        }

        val url = URL(imageUrl)
        // The download runs on the IO dispatcher, so profileBitmap is set after this method
        // returns.
        CoroutineScope(Dispatchers.IO).launch {
            val inputStream = try {
                withContext(Dispatchers.IO) {
                    withContext(Dispatchers.IO) {
                        url
                            .openConnection()
                    }.getInputStream()
                }
            } catch (e: IOException) {
                return@launch
            }
            // A stream that cannot be decoded also returns early. A successful decode is assigned
            // at once and then replaced by the cropped versions below.
            profileBitmap = BitmapFactory.decodeStream(inputStream) ?: return@launch
            // Centre a square crop on the downloaded image
            val bitmapWidth = profileBitmap!!.width - profileBitmap!!.height
            val bitmapHeight = profileBitmap!!.height - profileBitmap!!.width
            val size =
                if (profileBitmap!!.width > profileBitmap!!.height) profileBitmap!!.height else profileBitmap!!.width
            val x = if (bitmapWidth > 0) bitmapWidth / 2 else 0
            val y = if (bitmapHeight > 0) bitmapHeight / 2 else 0

            profileBitmap = Bitmap.createBitmap(
                profileBitmap!!,
                x,
                y,
                size - 10,
                size - 10,
                Matrix(),
                true
            )

            // Scaling to 300x300 before the circle crop matches the size used for the placeholder.
            profileBitmap = Bitmap.createScaledBitmap(profileBitmap!!, 300, 300, true)
            profileBitmap = getCroppedBitmap(profileBitmap!!)
        }
    }

    /**
     * Does nothing until lastUnlockedPoint has been set.
     */
    fun startAnimation() {
        if (lastUnlockedPoint == null) return
        // Counts 0 to 20 over one second and back again, repeating without end. Each frame stores
        // the value in lastYProgress and invalidates the view so it redraws.
        waveAnimator = ValueAnimator.ofInt(0, 20).apply {
            addUpdateListener { animation ->
                lastYProgress = animation.animatedValue as Int
                invalidate()
            }
            duration = 1000
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    /**
     * Cancels the endless animator so it stops calling invalidate once the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        waveAnimator?.cancel()
        super.onDetachedFromWindow()
    }
}
