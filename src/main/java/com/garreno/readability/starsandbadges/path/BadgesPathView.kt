/*
 * Draws a vertical badges path: each path item's segments are stroked with a paint chosen by lock
 * state, a badge icon and name sit at each item's image point, and a profile pin marks the last
 * unlocked badge. Every size scales with the view width through scaleValue, which onDraw
 * recomputes before drawing anything. Items whose index is at most currentPosition count as
 * unlocked. Path items are paired with BadgesEnum entries by index.
 */
package com.garreno.readability.starsandbadges.path

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import com.garreno.readability.R
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.utils.BadgesEnum

class BadgesPathView : BasePathView {

    /**
     * Indexed in step with getPathItems(), so there must be at least as many entries as path items
     * or onDraw throws an index error.
     */
    private val badgesList = BadgesEnum.entries.toTypedArray()

    override fun getPaint(unlocked: Boolean): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            color = if (unlocked) {
                ContextCompat.getColor(context, R.color.vibrant_blue)
            }else{
                ContextCompat.getColor(context, R.color.transparent_purple)
            }
            strokeWidth = 15f * scaleValue // Adjust width based on scale
            // Dashes of 50 and 40 alternate with gaps of 45 and 35, starting 20 units into the
            // pattern; unlike the stroke width, these lengths are not scaled.
            pathEffect = DashPathEffect(
                floatArrayOf(50f, 45f, 40f, 35f),
                20f
            )
        }
        return paint
    }

    fun setCurrentBadgeId(badgeId: Int) {
        currentPosition = badgeId
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        isVerticalScrollBarEnabled = true
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Set scale value based on canvas width to keep it proportionate across devices
        scaleValue = width / 1100.0f

        // Adjust startPoint relative to the width of the screen
        startPoint = Point(width / 2, 200)

        // Strokes each item's segments as it goes and collects (image point, badge) pairs in item
        // order, so every path is drawn before any badge and badges sit on top.
        val pathPointsWithPositions =
            getPathItems().foldIndexed(mutableListOf<Pair<Point, BadgesEnum>>()) { index, drawPointsList, pathItem ->
                if (pathItem.pathPoints.isNotEmpty()) {
                    pathItem.pathPoints.forEach { pathPoint ->
                        drawPathDifferentOrder(
                            canvas,
                            pathPoint.first,
                            pathPoint.second,
                            index <= currentPosition
                        )
                    }
                }
                drawPointsList.apply {
                    add(
                        Pair(
                            pathItem.imagePoint,
                            badgesList[index]
                        )
                    )
                }
            }
        // Seeds the pin position with the first image point so it has a place even when nothing is
        // unlocked; first() throws on an empty list. drawBadgeWithText overwrites it for each
        // unlocked badge, leaving the point with the highest unlocked index.
        lastUnlockedPoint = pathPointsWithPositions.first().first
        pathPointsWithPositions.forEach {
            drawBadgeWithText(
                canvas,
                it.first,
                pathPointsWithPositions.indexOf(it) <= currentPosition,
                it.second
            )
        }

        if (lastUnlockedPoint == null) {
            return
        }

        val profileIcon = ContextCompat.getDrawable(context, R.drawable.ic_profile_image_pin)?.toBitmap()
        val scaledProfileBitmap = Bitmap.createScaledBitmap(profileIcon!!, (200 * scaleValue).toInt(),(250 * scaleValue).toInt(), true)
        var scaledProfileAvatarBitmap: Bitmap? = null
        profileBitmap?.let {
            scaledProfileAvatarBitmap = Bitmap.createScaledBitmap(it, (120 * scaleValue).toInt(),(120 * scaleValue).toInt(), true)
        }
        canvas?.save()
        // The 200-wide pin is offset by half its width, so it is centred on x; with scaleValue 1
        // it spans y-270 to y-20, ending just above the badge point. Subtracting lastYProgress
        // lifts it further.
        canvas?.drawBitmap(scaledProfileBitmap, lastUnlockedPoint!!.x - (100 * scaleValue), lastUnlockedPoint!!.y - (270 * scaleValue) - lastYProgress, Paint(
            Paint.ANTI_ALIAS_FLAG))
        scaledProfileAvatarBitmap?.let {
            // With scaleValue 1 the 120×120 avatar spans x-60 to x+60 and y-230 to y-110, which
            // keeps it inside the pin drawn above.
            canvas?.drawBitmap(it, lastUnlockedPoint!!.x - (60 * scaleValue), lastUnlockedPoint!!.y - (230 * scaleValue) - lastYProgress, Paint(
                Paint.ANTI_ALIAS_FLAG))
        }
        canvas?.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The measured height ignores the height spec and is always 1850 times yMargin.
        val desiredHeight = (1850 * yMargin).toInt()
        setMeasuredDimension(widthMeasureSpec, desiredHeight)
    }

    private fun drawBadgeWithText(
        canvas: Canvas?,
        point: Point,
        isUnlocked: Boolean,
        badge: BadgesEnum
    ) {
        if (isUnlocked) lastUnlockedPoint = point

        val badgeImage = ContextCompat.getDrawable(
            context, if (isUnlocked) badge.getUnlockedIcon() else badge.getLockedIcon()
        )?.toBitmap()!!

        // A 250-unit square offset by 125 on each axis centres the icon on the point; width 550
        // gives scaleValue 0.5 and a 125-pixel icon.
        val scaledBitmap = Bitmap.createScaledBitmap(
            badgeImage, (250 * scaleValue).toInt(), (250 * scaleValue).toInt(), true
        )
        canvas?.drawBitmap(
            scaledBitmap,
            point.x.toFloat() - 125 * scaleValue,
            point.y - 125 * scaleValue,
            Paint()
        )

        // Unlocked names switch between dark and white text depending on isWhiteBackground, and
        // locked names use R.color.transparent.
        val textPaint = Paint().apply {
            color = if (isUnlocked) {
                ContextCompat.getColor(context, if (isWhiteBackground) R.color.novel_black else R.color.white)
            } else {
                ContextCompat.getColor(context, R.color.transparent)
            }
            textSize = (40f * scaleValue)
            typeface = ResourcesCompat.getFont(context, R.font.nunito_bold)
        }

        // The name is centred 160 scaled units below the badge centre, which puts it under the
        // 125-unit half-height of the icon.
        ViewUtils.drawTextCentered(
            badge.getBadgeName(), point.x, point.y + (160 * scaleValue).toInt(), textPaint, canvas!!
        )
    }
}
