/*
 * Flat tags for P39Event variants; P39Event.type() maps each subclass to one.
 */
package ai.pier39.sdk

enum class P39EventType {
    READY,
    OFFER_SHOWN,
    CLICK,
    CLOSE,
    CONVERSION,
    ERROR
}
