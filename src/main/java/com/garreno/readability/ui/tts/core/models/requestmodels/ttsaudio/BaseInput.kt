/*
 * An empty open base type with no members; subclasses supply all fields.
 */
package com.garreno.readability.ui.tts.core.models.requestmodels.ttsaudio

open class BaseInput {
}
