/*
 * An API response outside 2xx: its HTTP status and the code from its error body (0 when the body
 * has none).
 */
package app.api.error

open class ApiException(val statusCode: Int, val code: Int, message: String? = null) :
    Exception(message ?: "HTTP $statusCode, code $code")
