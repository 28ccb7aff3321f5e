/*
 * Path helpers taking Points that scale only y by yMargin; y 200 with yMargin 1.5 becomes 300, x
 * unchanged.
 */
@file:JvmName("LevelsPathViewKt")

package com.garreno.readability.starsandbadges.path

import android.graphics.Path
import android.graphics.Point

fun Path.quadTo(controlPoint: Point, endPoint: Point, yMargin: Float) {
    quadTo(
        controlPoint.x.toFloat(),
        controlPoint.y.toFloat() * yMargin,
        endPoint.x.toFloat(),
        endPoint.y.toFloat() * yMargin
    )
}

fun Path.moveTo(startPoint: Point, yMargin: Float) {
    moveTo(startPoint.x.toFloat(), startPoint.y.toFloat() * yMargin)
}
