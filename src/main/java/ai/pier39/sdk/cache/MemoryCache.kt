package ai.pier39.sdk.cache

import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe memory cache with TTL support
 */
internal class MemoryCache<K, V>(
    private val ttlMillis: Long = 5 * 60 * 1000 // Default 5 minutes
) {
    private data class CacheEntry<V>(
        val value: V,
        val expiresAt: Long
    ) {
        /**
         * Strict comparison: an entry is still valid at exactly expiresAt, which matches the <
         * test in evictExpired.
         */
        fun isExpired(): Boolean = System.currentTimeMillis() > expiresAt
    }

    private val cache = ConcurrentHashMap<K, CacheEntry<V>>()

    /**
     * Get a value from cache
     * @return Value if present and not expired, null otherwise
     */
    fun get(key: K): V? {
        val entry = cache[key] ?: return null
        
        if (entry.isExpired()) {
            // Expired entries are dropped lazily on read, so they stay in the map until read or
            // swept.
            cache.remove(key)
            return null
        }
        
        return entry.value
    }

    /**
     * Put a value in cache
     */
    fun put(key: K, value: V) {
        val entry = CacheEntry(
            value = value,
            expiresAt = System.currentTimeMillis() + ttlMillis
        )
        cache[key] = entry
    }

    /**
     * Remove a value from cache
     */
    fun remove(key: K): V? {
        // Returns the stored value even if it has already expired.
        return cache.remove(key)?.value
    }

    /**
     * Check if key exists and is not expired
     */
    fun contains(key: K): Boolean {
        val entry = cache[key] ?: return false
        if (entry.isExpired()) {
            cache.remove(key)
            return false
        }
        return true
    }

    /**
     * Clear all cache entries
     */
    fun clear() {
        cache.clear()
    }

    /**
     * Remove expired entries (maintenance operation)
     */
    fun evictExpired() {
        val now = System.currentTimeMillis()
        // One timestamp is used for the whole sweep.
        cache.entries.removeIf { it.value.expiresAt < now }
    }

    /**
     * Get current cache size
     */
    fun size(): Int = cache.size
}
