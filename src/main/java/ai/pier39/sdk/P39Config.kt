/*
 * Two boolean settings, both false by default, with Java constructor overloads.
 */
package ai.pier39.sdk

data class P39Config @JvmOverloads constructor(
    val isTestMode: Boolean = false,
    val debug: Boolean = false
)
