// Stands in for the Talsano surveys SDK (com.talsano.surveys), which no registry serves here.
// It shows no survey: each invoked event is recorded with the traits set at that moment and
// reported as no survey displayed, so the event listener gets no callback.
package com.talsano.surveys

import android.content.Context
import android.util.Log
import com.talsano.surveys.traits.UserTrait

object Talsano {
    /** One invoked event and the user traits that were set when it was invoked. */
    class InvokedEvent(val event: String, val traits: List<UserTrait>)

    private var appContext: Context? = null
    private var traits: List<UserTrait> = emptyList()
    private var listener: TalsanoEventListener? = null

    /** Every event invoked since the process started, oldest first. */
    @JvmStatic
    val invokedEvents: MutableList<InvokedEvent> = mutableListOf()

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    @JvmStatic
    fun setUserTraits(userTraits: List<UserTrait>) {
        traits = userTraits.toList()
    }

    @JvmStatic
    fun setEventListener(eventListener: TalsanoEventListener?) {
        listener = eventListener
    }

    @JvmStatic
    fun invokeEvent(eventName: String) {
        checkInitialized()
        invokedEvents.add(InvokedEvent(eventName, traits))
        Log.i("Talsano", "event '$eventName' recorded: no survey displayed")
    }

    /** Forgets the user: traits set so far are dropped. */
    @JvmStatic
    fun reset() {
        checkInitialized()
        traits = emptyList()
    }

    private fun checkInitialized() {
        if (appContext == null) throw IllegalStateException("Talsano is not initialized: call Talsano.init(context) first")
    }
}
