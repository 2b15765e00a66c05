package ai.pier39.sdk.analytics

/**
 * Types of analytics events that can be tracked.
 */
enum class AnalyticsEventType(val endpoint: String) {
    /**
     * Each endpoint is a path relative to baseUrl and need not match the constant's name.
     */
    WIDGET_IMPRESSION("widget/impression"),
    WIDGET_CLICK("widget/click"),
    OFFER_IMPRESSION("offer/impression"),
    OFFER_CLICK("avail-offer/click"),
    CLAIM_INTENT("claim-offer-intent/click")
}
