/*
 * The analytics events the SDK sends, each with the name it is sent under.
 */
package lounge.sdk.internal.core.feature.analytics

enum class TrackingEvent(val eventName: String) {
    INIT_TRACKING("init"),
    LOGIN("login")
}
