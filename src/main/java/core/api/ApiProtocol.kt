/*
 * The scheme an ApiDefinition is served over; ApiServiceFactory puts it in front of an address
 * that has none.
 */
package core.api

enum class ApiProtocol(val scheme: String) {
    HTTP("http"),
    HTTPS("https")
}
