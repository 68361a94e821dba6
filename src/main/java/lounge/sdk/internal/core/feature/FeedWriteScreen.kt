/*
 * The write screen: after login it opens prefilled with the given title, text and image, on the
 * given board (0: the lounge's first board, asked from the server). Posting uploads the image
 * first, when there is one, then sends the feed; the host's listener hears the post.
 */
package lounge.sdk.internal.core.feature

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout
import app.AppState
import app.api.client.ContentUriRequestBody
import app.api.repository.CommunityRepository
import app.api.service.nng.CommunityApi
import app.api.service.nng.PhotoApi
import app.config.NngSdkConfig
import app.config.platform.SdkPlatform
import com.navercorp.navergamesdk.nidadapter.NaverLoginApi
import com.navercorp.nng.android.sdk.R
import com.navercorp.nng.android.sdk.api.entity.community.FeedSimpleWriteParam
import network.ApiServiceFactory
import okhttp3.MultipartBody

class FeedWriteScreen(
    private val activity: Activity,
    private val boardId: Int,
    private val title: String,
    private val content: String,
    private val imageUri: Uri
) {
    /**
     * Holds the form dialog last created by show, and only this class sets it. It stays null until
     * a board is known and the form has opened.
     */
    var dialog: AlertDialog? = null
        private set

    /**
     * The form waits until the user is logged in. When boardId is 0 or below, the first board from
     * the fetched list is used. An empty list opens nothing, and a failed fetch goes to
     * ReportingErrorCallback.
     */
    fun open() {
        NaverLoginApi.loginIfNeeded(activity) {
            if (boardId > 0) {
                show(boardId)
            } else {
                CommunityRepository().fetchBoards(activity).enqueue({ boards ->
                    boards.boards.firstOrNull()?.let { show(it.boardId) }
                }, ReportingErrorCallback())
            }
        }
    }

    /**
     * The form starts with the constructor's title and content, which the user may edit. The post
     * button sends the edited texts to the board that open chose.
     */
    private fun show(board: Int) {
        val titleInput = EditText(activity).apply {
            setHint(R.string.nng_write_title)
            setText(title)
        }
        val contentInput = EditText(activity).apply {
            setHint(R.string.nng_write_content)
            setText(content)
        }
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleInput)
            addView(contentInput)
        }
        dialog = AlertDialog.Builder(activity)
            .setView(form)
            .setPositiveButton(R.string.nng_write_post) { _, _ ->
                post(board, titleInput.text.toString(), contentInput.text.toString())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .apply { show() }
    }

    /**
     * When there is an image, it is uploaded before the feed is sent, so the feed can carry the
     * uploaded image's URL.
     */
    fun post(board: Int, feedTitle: String, feedContent: String) {
        val loungeId = NngSdkConfig.config.getPlatformConfig(SdkPlatform.NNG).loungeId
        val factory = ApiServiceFactory.getInstance()
        // Both paths share this send step. When it succeeds, AppState.callbackListener, if one is
        // set, hears the board id. A failure is reported through ReportingErrorCallback.
        val send = { imageUrl: String? ->
            factory.create(CommunityApi)
                .writeFeed(loungeId, FeedSimpleWriteParam(board, feedTitle, feedContent, imageUrl))
                .enqueue({ AppState.callbackListener?.onFeedPosted(board) }, ReportingErrorCallback())
        }
        // When the URI's string form is empty, the feed is sent at once, with a null image URL and
        // no upload.
        if (imageUri.toString().isEmpty()) {
            send(null)
            return
        }
        // The part is named "image". Its file name is the URI's last path segment, or "image" when
        // the URI has none. The body streams the content through the activity's content resolver.
        val part = MultipartBody.Part.createFormData(
            "image",
            imageUri.lastPathSegment ?: "image",
            ContentUriRequestBody(activity.contentResolver, imageUri)
        )
        // The feed carries the URL of the first uploaded photo. A null or empty upload result
        // still sends the feed, without an image. A failed upload sends no feed.
        factory.create(PhotoApi).uploadPhotos(part).enqueue({ photos ->
            send(photos?.firstOrNull()?.imageUrl)
        }, ReportingErrorCallback())
    }
}
