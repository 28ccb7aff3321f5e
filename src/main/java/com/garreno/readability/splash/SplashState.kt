/*
 * Closed set of splash destinations, with MainActivity as its only case.
 */
package com.garreno.readability.splash

sealed class SplashState {
    object MainActivity : SplashState()
}
