/*
 * Holds one analytics event's request payload with its retry state, which stays mutable through
 * retryCount and nextRetryAt, and treats the event as expired three days after it was created.
 */
package ai.pier39.sdk.analytics

/**
 * A queued analytics event waiting to be sent.
 */
internal data class QueuedEvent(
    val id: String,
    val type: AnalyticsEventType,
    val body: ByteArray, // JSON body as bytes
    val requestId: String,
    val eventName: String,
    val createdAt: Long = System.currentTimeMillis(), // When event was queued
    var retryCount: Int = 0,
    var nextRetryAt: Long = 0L
) {
    fun isExpired(): Boolean {
        return System.currentTimeMillis() - createdAt > TTL_MILLIS
    }
    
    /**
     * With the default nextRetryAt of 0, a new event is due at once.
     */
    fun shouldRetryNow(): Boolean {
        return System.currentTimeMillis() >= nextRetryAt
    }
    
    /**
     * Identity is the id alone, so retry counters and the byte-array body never affect equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return id == (other as QueuedEvent).id
    }
    
    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {
        // Three days
        private const val TTL_MILLIS = 3L * 24 * 60 * 60 * 1000
    }
}
