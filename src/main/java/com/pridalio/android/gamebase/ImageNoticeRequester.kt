/*
 * Fetches image notice data through the websocket client and, when it has at least one page, shows
 * it with ImageNoticeViewer. Close and event notifications are routed back to the caller.
 * requestImageNoticeInfo wraps the caller's callbacks in ImageNoticeInfoCallback, and
 * requestInternal sends an ImageNoticeRequest. onResponse turns the reply into an ImageNoticeInfo
 * or an error and hands both to that wrapper. The wrapper then either reports the error, finishes
 * with a null error when there is nothing to show, or opens the viewer.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import com.pridalio.android.gamebase.protocol.ApiResponse
import com.pridalio.android.gamebase.protocol.ResponseCallback
import com.pridalio.android.gamebase.base.ErrorUtil
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.socket.WebSocketSession
import com.pridalio.android.gamebase.request.ImageNoticeRequest
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration
import com.pridalio.android.gamebase.imagenotice.ImageNoticeViewer
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo

internal class ImageNoticeRequester internal constructor(private val webSocket: WebSocketClient) {

    /**
     * Keeps the caller's activity, configuration and both callbacks until the asynchronous
     * response arrives, because the viewer needs all of them only at that point.
     */
    private class ImageNoticeInfoCallback(
        private val callback: GamebaseCallback?,
        private val activity: Activity?,
        private val configuration: ImageNoticeConfiguration?,
        private val eventCallback: GamebaseDataCallback<String?>?
    ) : GamebaseDataCallback<ImageNoticeInfo?> {

        override fun onCallback(imageNoticeInfo: ImageNoticeInfo?, error: GamebaseException?) {
            // API 호출이 실패한 경우.
            if (ErrorUtil.isError(error)) {
                Logger.w(TAG, "requestImageNoticeInfo failed : $error")
                callback?.onCallback(error)
                return
            }

            // ImageNotice 정보가 없는 경우.
            if (null == imageNoticeInfo) {
                // A missing notice is not treated as an error: the caller gets a null error, the
                // same result a normal close of the viewer produces.
                callback?.onCallback(null)
                return
            }

            // PageList가 없는 경우.
            val pageList = imageNoticeInfo.pageList
            if (pageList.isNullOrEmpty()) {
                Logger.v(TAG, "imageNoticeInfo.pageList.isNullOrEmpty()")
                callback?.onCallback(null)
                return
            }

            // From here the caller's callback is not called directly. It is deferred to the
            // viewer's close lambda, while viewer events go to eventCallback.
            Logger.v(TAG, "imageNoticeInfo : $imageNoticeInfo")

            // ImageNotice 화면으로 이동.
            ImageNoticeViewer.show(activity, configuration, imageNoticeInfo,
                { closeError: GamebaseException? -> notifyClose(callback, closeError) },
                { event: String?, eventError: GamebaseException? -> notifyEvent(eventCallback, event, eventError) }
            )
        }

        private fun notifyEvent(
            callback: GamebaseDataCallback<String?>?,
            event: String?,
            error: GamebaseException?
        ) {
            Logger.d(TAG, "requestImageNoticeInfo.onEvent($event)")
            callback?.onCallback(event, error)
        }

        private fun notifyClose(callback: GamebaseCallback?, error: GamebaseException?) {
            Logger.d(TAG, "requestImageNoticeInfo.onClose()")
            callback?.onCallback(error)
        }
    }

    internal fun closeImageNotice(activity: Activity) {
        ImageNoticeViewer.close(null)
    }

    internal fun requestImageNoticeInfo(
        activity: Activity,
        configuration: ImageNoticeConfiguration?,
        callback: GamebaseCallback?,
        eventCallback: GamebaseDataCallback<String?>?
    ) {
        Logger.d(TAG, "requestImageNoticeInfo()")
        requestInternal(ImageNoticeInfoCallback(callback, activity, configuration, eventCallback))
    }

    /**
     * Any ImageNoticeInfoCallback passed here receives exactly one onCallback, from onResponse,
     * once the websocket reply or failure comes back.
     */
    private fun requestInternal(callback: GamebaseDataCallback<ImageNoticeInfo?>) {
        Logger.d(TAG, "requestImageNoticeInfoInternal()")

        val responseCallback =
            ResponseCallback { ws, response, error -> onResponse(callback, ws, response, error) }

        val webSocketRequest = ImageNoticeRequest()
        webSocket.request(webSocketRequest, responseCallback)
    }

    private fun onResponse(
        callback: GamebaseDataCallback<ImageNoticeInfo?>,
        ws: WebSocketSession?,
        response: ApiResponse?,
        error: GamebaseException?
    ) {
        // The transport error is kept as is. The response is inspected only when no transport
        // error came back, so a transport error always takes precedence over the response
        // contents.
        var err = error
        var data: ImageNoticeInfo? = null

        if (error == null) {
            if (response == null) {
                Logger.w(TAG, "Request getImageNotices failed (response:null)")
                // A null response with no error is turned into a GamebaseImageNotice error with
                // code 8999 and the message "response is null".
                err = GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.GamebaseImageNotice", GamebaseError.SERVER_UNKNOWN_ERROR, "response is null"
                )
            } else if (response.isSuccess) {
                Logger.v(TAG, "Request getImageNotices successful.")
                // Success with a body that parses to null leaves both data and err null, which the
                // wrapper treats as "no notice" rather than as a failure.
                data = ValueObject.fromJson(response.dataString(), ImageNoticeInfo::class.java)
            } else {
                Logger.w(TAG, "Request getImageNotices failed (${response.resultCode})")
                //Error 생성
                err = response.toGamebaseException("com.pridalio.android.gamebase.GamebaseImageNotice", "getImageNotices")
            }
        }
        // Usually only one of data and err is non-null, but both can be null as described above.
        callback.onCallback(data, err)
    }

    companion object {
        private const val TAG: String = "GamebaseImageNotice"
    }
}
