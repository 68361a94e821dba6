/*
 * The kinds of content WebActivity shows, chosen by its TYPE extra ("url", "text").
 */
package app.ui.overlay

enum class ContentType {
    URL,
    TEXT,
    UNKNOWN
}
