/*
 * Holds optional order and customer identifiers, each null unless supplied.
 */
package ai.pier39.sdk

data class P39Attributes @JvmOverloads constructor(
    val orderId: String? = null,
    val customerEmail: String? = null,
    val customerPhone: String? = null
)
