/*
 * One level's path segments as point pairs, plus its icon position.
 */
package com.garreno.readability.starsandbadges.path

import android.graphics.Point

data class PathItem(
    val pathPoints: List<Pair<Point, Point>>,
    val imagePoint: Point
)
