/*
 * Empty base type that bounds the response models accepted by callbacks and helpers.
 */
package com.garreno.readability.ui.tts.core.models.responsemodels;

public class BaseResponseModel {
}
