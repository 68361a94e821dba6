/*
 * An error body that carries a code and no message of its own.
 */
package app.api.error

class ErrorResponseException(statusCode: Int, code: Int) : ApiException(statusCode, code)
