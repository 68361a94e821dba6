/*
 * An error body that carries a code and a message meant for the user.
 */
package app.api.error

class ErrorMessageException(statusCode: Int, code: Int, val errorMessage: String) :
    ApiException(statusCode, code, errorMessage)
