/*
 * The error codes of the lounge API that are shown to the user (ApiErrorHandler toasts only
 * these).
 */
package app.api.error

enum class ErrorCode(val value: Int) {
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    SERVER_ERROR(500)
}
