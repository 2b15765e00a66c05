/*
 * Defines the SDK's exception type, pairing a P39ErrorCode string with a message and optional
 * cause; companion factories fill in the code per category.
 */
package ai.pier39.sdk.core

/**
 * SDK exception types
 */
class P39Exception(
    val code: String,
    override val message: String,
    cause: Throwable? = null
) : Exception(message, cause) {
    /**
     * Only network and parseError accept a cause; DISMISSED and CLICK_FAIL have no factory here
     * and need the constructor.
     */
    companion object {
        fun invalidArgs(message: String) = P39Exception(P39ErrorCode.INVALID_ARGS, message)
        fun network(message: String, cause: Throwable? = null) = 
            P39Exception(P39ErrorCode.NETWORK, message, cause)
        fun backend(message: String) = P39Exception(P39ErrorCode.BACKEND, message)
        fun timeout(message: String) = P39Exception(P39ErrorCode.TIMEOUT, message)
        fun render(message: String) = P39Exception(P39ErrorCode.RENDER, message)
        fun incompatibleMode(message: String) = 
            P39Exception(P39ErrorCode.INCOMPATIBLE_MODE, message)
        /**
         * Takes no arguments and always uses the same fixed message.
         */
        fun notInitialized() = 
            P39Exception(P39ErrorCode.NOT_INITIALIZED, "SDK not initialized. Call Pier39.initialize() first.")
        fun parseError(message: String, cause: Throwable? = null) = 
            P39Exception(P39ErrorCode.PARSE_ERROR, message, cause)
    }
}
