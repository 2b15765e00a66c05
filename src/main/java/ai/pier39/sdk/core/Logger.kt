/*
 * Writes SDK messages to the Android log under one tag, each prefixed with its level; only debug
 * and info depend on the enabled flag.
 */
package ai.pier39.sdk.core

import android.util.Log

/**
 * Logger for SDK debugging
 */
internal class Logger(private val enabled: Boolean) {
    companion object {
        private const val TAG = "Pier39"
    }

    fun debug(message: String) {
        if (enabled) {
            Log.d(TAG, "[DEBUG] $message")
        }
    }

    fun info(message: String) {
        if (enabled) {
            Log.i(TAG, "[INFO] $message")
        }
    }

    /**
     * Logs even when enabled is false, as error does too.
     */
    fun warn(message: String) {
        Log.w(TAG, "[WARN] $message")
    }

    fun error(message: String, throwable: Throwable? = null) {
        if (throwable != null) {
            Log.e(TAG, "[ERROR] $message", throwable)
        } else {
            Log.e(TAG, "[ERROR] $message")
        }
    }
}
