/*
 * Reports a fixed feature set: overlay on, embedded off, and the version read from BuildConfig.
 */
package ai.pier39.sdk

data class Capabilities(
    val supportsOverlay: Boolean,
    val supportsEmbedded: Boolean,
    val sdkVersion: String
) {
    companion object {
        /**
         * Lets Java call Capabilities.current() without going through Companion.
         */
        @JvmStatic
        fun current(): Capabilities = Capabilities(
            supportsOverlay = true,
            supportsEmbedded = false,
            sdkVersion = BuildConfig.SDK_VERSION
        )
    }
}
