/*
 * Media content with a paths array and an on-screen position rectangle.
 */
package com.selvimex

import android.graphics.Rect

class VideoContent(mediaPaths: Array<String>, val position: Rect) : MediaContent(mediaPaths)
