/*
 * Holds the string codes carried in P39Exception.code; each value equals its own constant name, so
 * codes read as plain text.
 */
package ai.pier39.sdk.core

/**
 * Error codes for Pier39 SDK
 */
object P39ErrorCode {
    const val INVALID_ARGS = "INVALID_ARGS"
    const val NETWORK = "NETWORK"
    const val BACKEND = "BACKEND"
    const val TIMEOUT = "TIMEOUT"
    const val RENDER = "RENDER"
    const val INCOMPATIBLE_MODE = "INCOMPATIBLE_MODE"
    const val DISMISSED = "DISMISSED"
    const val CLICK_FAIL = "CLICK_FAIL"
    const val NOT_INITIALIZED = "NOT_INITIALIZED"
    const val PARSE_ERROR = "PARSE_ERROR"
}
