/*
 * Turns API failures into user feedback and a log entry. handleException maps each throwable type
 * to a status, code and message, then passes them to handleApiError. handleApiError starts the
 * Naver login unauthorized flow on HTTP 401 and shows a toast only when the code is one of the
 * ErrorCode values. Subclasses may override handleApiError, but handleException still logs
 * afterwards.
 */
package app.api.error

import app.AppState
import app.config.NngSdkConfig
import app.ui.Toaster
import com.navercorp.navergamesdk.nidadapter.NaverLoginApi
import com.navercorp.nng.android.sdk.R
import core.api.module.log.NngLogger
import java.net.HttpURLConnection

open class ApiErrorHandler {
	private val logger = NngLogger.getLogger("ApiCallExceptionHandler")
	
	open fun handleApiError(status: Int, code: Int, errorMessage: String) {
		if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
			// This branch does nothing when there is no current activity, and it runs whether or
			// not the code matches a known ErrorCode.
			AppState.currentActivity?.run {
				NaverLoginApi.login(this, null)
			}
		}

		// 정의된 에러 코드인 경우에만 메시지를 보여준다
		for (expectedCode in ErrorCode.values()) {
			// Unknown throwables arrive with code 0, so they toast only if some ErrorCode has
			// value 0; break keeps it to one toast.
			if (expectedCode.value == code) {
				Toaster.show(errorMessage)
				break
			}
		}
	}

	fun handleException(t: Throwable) {
		val message = t.message
		val errorMessage =
			NngSdkConfig.context.resources.getString(R.string.api_error_default_message)
		// The first matching branch wins, so a type listed above ApiException keeps its own branch
		// even if it is also an ApiException. Only ErrorMessageException supplies its own text;
		// the other branches use the default resource string.
		when (t) {
			is ErrorResponseException -> {
				handleApiError(t.statusCode, t.code, errorMessage)
			}
			is ErrorMessageException -> {
				handleApiError(t.statusCode, t.code, t.errorMessage)
			}
			is ApiException -> {
				handleApiError(t.statusCode, t.code, errorMessage)
			}
			else -> {
				handleApiError(0, 0, errorMessage)
			}
		}

		// Logging runs after handling and writes "null" when the throwable has no message.
		logger.error(message ?: "null", t)
	}

}
