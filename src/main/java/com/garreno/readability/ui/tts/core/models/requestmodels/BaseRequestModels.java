/*
 * Empty base type through which helpers hold any request body.
 */
package com.garreno.readability.ui.tts.core.models.requestmodels;

public class BaseRequestModels {
}
