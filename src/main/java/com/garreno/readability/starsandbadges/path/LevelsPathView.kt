/*
 * Draws a vertical path of reading levels, with each level's icon and name, the path segments
 * leading to it, and a profile pin above the highest unlocked level. setCurrentLevel stores a
 * level index in currentPosition, and onDraw treats every item at or below it as unlocked.
 * drawLevelWithText records unlocked icon points, which the pin drawing reads afterwards.
 */
package com.garreno.readability.starsandbadges.path

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap

import com.garreno.readability.R
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.utils.LevelEnum

class LevelsPathView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : BasePathView(context, attrs, defStyle) {

    init {
        this.isVerticalScrollBarEnabled = true
    }

    /**
     * Level names in display order; an item's index here is what currentPosition is compared with.
     */
    private val levelsText = LevelEnum.LEVEL_PRE_K.getLevelsName()

    fun setCurrentLevel(levelCode: Int?) {
        if (levelCode == null) {
            currentPosition = 0
            return
        }
        // Maps the code to a level name, then to that name's index; a code with no matching name
        // falls back to 0, like null.
        currentPosition = LevelEnum.LEVEL_1.getLevelNameByCode(levelCode)?.let { levelsText.indexOf(it) } ?: 0
    }

    override
    fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Sizes are in units of an 1100-wide design: a 550-pixel-wide view gives 0.5, so a
        // 200-unit icon is drawn 100 pixels wide.
        scaleValue = width.toFloat() / 1100

        startPoint = Point(width / 2, 200)

        // Paths and Levels
        val items = getPathItems().take(levelsText.size)
        val pointsMap = mutableListOf<Pair<Point, String>>()
        for (index in items.indices) {
            val item = items[index]
            if (item.pathPoints.isNotEmpty()) {
                item.pathPoints.forEach { point ->
                    drawPathDifferentOrder(
                        canvas, point.first, point.second, index <= currentPosition
                    )
                }
            }
            pointsMap.add(Pair(item.imagePoint, levelsText[index]))
        }

        // Icons are drawn in a second pass after all segments, so they sit on top of the lines.
        pointsMap.forEach { point ->
            drawLevelWithText(
                canvas, point.first, pointsMap.indexOf(point) <= currentPosition, point.second
            )
        }

        // Profile pin above the last unlocked level
        val topBitmap =
            ContextCompat.getDrawable(context, R.drawable.ic_profile_image_pin)!!.toBitmap()
        val bottomPinHeight = topBitmap.height
        val imageSize = 120
        // Pin is 200 by 250 units, centred on the last unlocked icon's x (minus 100) with its top
        // 270 units above that icon's centre.
        val bg = Bitmap.createScaledBitmap(
            topBitmap,
            (200 * scaleValue).toInt(),
            (250 * scaleValue).toInt(),
            true
        )
        val profileImage = profileBitmap?.let {
            Bitmap.createScaledBitmap(
                it, (imageSize * scaleValue).toInt(), (imageSize * scaleValue).toInt(), true
            )
        }

        canvas?.save()

        canvas?.drawBitmap(
            bg,
            lastUnlockedPoint!!.x - 100 * scaleValue,
            lastUnlockedPoint!!.y - 270 * scaleValue - lastYProgress,
            Paint()
        )

        if (profileImage != null) {
            // The 120-unit image is centred on the same x (minus 60), 40 units below the pin's
            // top.
            canvas?.drawBitmap(
                profileImage,
                lastUnlockedPoint!!.x - 60 * scaleValue,
                lastUnlockedPoint!!.y - 230 * scaleValue - lastYProgress,
                Paint()
            )
        }
        canvas?.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(widthMeasureSpec, (yMargin * 1350).toInt())
    }

    private fun drawLevelWithText(
        canvas: Canvas?, point: Point, isUnlocked: Boolean, text: String = ""
    ) {
        // Called in index order, so after the loop this holds the last unlocked level's point.
        if (isUnlocked) {
            lastUnlockedPoint = point
        }
        val ico = ContextCompat.getDrawable(
            context, if (isUnlocked) R.drawable.ic_level_achieved else R.drawable.ic_level_locked
        )!!.toBitmap()
        val bitmap = Bitmap.createScaledBitmap(
            ico,
            (200 * scaleValue).toInt(),
            (200 * scaleValue).toInt(),
            true
        )
        // Offsetting by half of the 200-unit size centres the icon on point.
        canvas?.drawBitmap(
            bitmap, point.x - 100 * scaleValue, point.y - 100 * scaleValue, Paint()
        )
        // TEXT
        val textPaint = Paint().apply {
            color = ContextCompat.getColor(context, if (isUnlocked) R.color.white else R.color.light_gray)
            textSize = 40 * scaleValue
            typeface = ResourcesCompat.getFont(context, R.font.nunito_bold)
        }
        ViewUtils.drawTextCentered(
            text, point.x, point.y + (140 * scaleValue).toInt(), textPaint, canvas!!
        )

    }
}
