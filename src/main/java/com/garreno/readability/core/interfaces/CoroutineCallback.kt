/*
 * Callback receiving one result of type T, which may be null.
 */
package com.garreno.readability.core.interfaces

interface CoroutineCallback<T> {
    fun onResponse(response: T?)
}
