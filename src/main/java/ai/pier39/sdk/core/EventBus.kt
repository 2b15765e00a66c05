package ai.pier39.sdk.core

import ai.pier39.sdk.P39Event
import ai.pier39.sdk.Pier39
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Internal event bus
 * Ensures events are delivered on the main thread
 */
internal class EventBus {
    /**
     * Copy-on-write lets handlers add or remove handlers during delivery; each delivery iterates a
     * snapshot.
     */
    private val handlers = CopyOnWriteArrayList<(P39Event) -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Add an event handler
     */
    fun addHandler(handler: (P39Event) -> Unit) {
        handlers.add(handler)
    }

    /**
     * Remove an event handler
     */
    fun removeHandler(handler: (P39Event) -> Unit) {
        // Removal matches by equality, so pass the same lambda instance that was added.
        handlers.remove(handler)
    }

    /**
     * Emit an event to all registered handlers
     * Events are always delivered on the main thread
     */
    fun emit(event: P39Event) {
        // On the main thread delivery is synchronous, before emit returns; otherwise it is posted
        // and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliverEvent(event)
        } else {
            mainHandler.post { deliverEvent(event) }
        }
    }

    private fun deliverEvent(event: P39Event) {
        handlers.forEach { handler ->
            try {
                handler(event)
            } catch (e: Exception) {
                Pier39.logger?.error("Error in event handler", e)
            }
        }
    }

    /**
     * Clear all handlers
     */
    fun clear() {
        handlers.clear()
    }
}
