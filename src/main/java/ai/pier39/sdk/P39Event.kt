/*
 * A sealed set of SDK events: two singletons without payload and four data classes, each mapped to
 * an enum tag by type().
 */
package ai.pier39.sdk

sealed class P39Event {
    /**
     * Objects get no data-class toString, so each one names itself.
     */
    object Ready : P39Event() {
        override fun toString(): String = "P39Event.Ready"
    }

    object OfferShown : P39Event() {
        override fun toString(): String = "P39Event.OfferShown"
    }

    data class Click(val url: String) : P39Event()
    data class Close(val reason: String) : P39Event()
    data class Conversion(val payload: Map<String, Any?>) : P39Event()
    data class Error(val code: String, val message: String) : P39Event()

    /**
     * This is exhaustive over the sealed subclasses, so a new subclass breaks compilation until it
     * is mapped here.
     */
    fun type(): P39EventType = when (this) {
        is Ready -> P39EventType.READY
        is OfferShown -> P39EventType.OFFER_SHOWN
        is Click -> P39EventType.CLICK
        is Close -> P39EventType.CLOSE
        is Conversion -> P39EventType.CONVERSION
        is Error -> P39EventType.ERROR
    }
}
