/*
 * The platforms the SDK holds client credentials and settings for.
 */
package app.config.platform

enum class SdkPlatform {
    NNG
}
