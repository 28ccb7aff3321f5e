/*
 * Base for media content, keeping the paths it was given.
 */
package com.selvimex

abstract class MediaContent(mediaPaths: Array<String>) {
    val mediaPaths: Array<String> = mediaPaths
}
