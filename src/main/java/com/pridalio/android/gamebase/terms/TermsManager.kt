/*
 * The app's terms: query them from the game server, send the user's agreement, and show them in
 * the SDK web view as a page of contents to agree to. The page ends with gamebase://termsclose
 * ?agreed=<content seqs>, which sends the agreement and hands it to the caller; a view closed
 * without it gives the caller no data and the close's error.
 */
package com.pridalio.android.gamebase.terms

import android.app.Activity
import android.text.Html
import android.util.Base64
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.WebSocketClient
import com.pridalio.android.gamebase.WebViewManager
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.protocol.ApiResponse
import com.pridalio.android.gamebase.protocol.AuthRequestData
import com.pridalio.android.gamebase.request.QueryTermsRequest
import com.pridalio.android.gamebase.request.UpdateTermsRequest
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration
import com.pridalio.android.gamebase.toGamebaseException
import com.pridalio.android.gamebase.ui.LoadingIndicator

/**
 * The shared instance keeps the state of one terms view. showTermsView fills shownTerms and
 * viewCallback. The page's termsclose (onTermsViewClosed) or the view's own close empties them
 * through finishView.
 */
class TermsManager private constructor() {
    private val loadingIndicator = LoadingIndicator()
    /** The terms on screen and the caller waiting for the agreement; null while none is shown. */
    private var shownTerms: GamebaseQueryTermsResult? = null
    /**
     * This is the caller waiting on the view. finishView reads and clears it together with
     * shownTerms.
     */
    private var viewCallback: GamebaseDataCallback<GamebaseDataContainer>? = null

    fun isShowingTermsView(): Boolean = shownTerms != null

    /**
     * The reply's data is parsed as GamebaseQueryTermsResult only when send reported no failure;
     * on a failure the callback gets null and the error. activity is not used.
     */
    fun queryTerms(activity: Activity?, callback: GamebaseDataCallback<GamebaseQueryTermsResult>?) {
        send(QueryTermsRequest(), "queryTerms") { response, error ->
            val result = if (error == null) ValueObject.fromJson(response?.dataString(), GamebaseQueryTermsResult::class.java) else null
            callback?.onCallback(result, error)
        }
    }

    /**
     * The callback gets only the failure, which is null when the server accepted the answer.
     */
    fun updateTerms(activity: Activity?, configuration: GamebaseUpdateTermsConfiguration, callback: GamebaseCallback?) {
        send(UpdateTermsRequest(configuration), "updateTerms") { _, error -> callback?.onCallback(error) }
    }

    fun showTermsView(
        activity: Activity,
        configuration: GamebaseTermsConfiguration?,
        callback: GamebaseDataCallback<GamebaseDataContainer>?
    ) {
        // The spinner stays up until onTermsForView dismisses it, on success or failure.
        loadingIndicator.show(activity)
        // onTermsForView builds and shows a view, so it is moved onto the activity's UI thread.
        queryTerms(activity) { terms, error -> activity.runOnUiThread { onTermsForView(activity, terms, error, callback) } }
    }

    private fun onTermsForView(
        activity: Activity,
        terms: GamebaseQueryTermsResult?,
        error: GamebaseException?,
        callback: GamebaseDataCallback<GamebaseDataContainer>?
    ) {
        loadingIndicator.dismiss()
        // No terms ends here with the query's error, or with SERVER_UNKNOWN_ERROR when the parse
        // gave null without one. Nothing is stored, so isShowingTermsView stays false.
        if (terms == null) {
            callback?.onCallback(null, error ?: GamebaseError.newError(DOMAIN, GamebaseError.SERVER_UNKNOWN_ERROR))
            return
        }
        // These are stored before the view opens so that the page's termsclose can find the terms
        // it answers.
        shownTerms = terms
        viewCallback = callback
        // The page goes in as a data:text/html;base64 URL, the form WebViewActivityBuilder.load
        // decodes back into HTML. NO_WRAP keeps line breaks out of the URL.
        val page = Base64.encodeToString(termsHtml(terms).toByteArray(), Base64.NO_WRAP)
        WebViewManager.instance.showWebView(activity, "data:text/html;base64,$page", null, { closeError ->
            // Closed without the page's agreement: the caller gets no data.
            finishView()?.onCallback(null, closeError)
        }, null, null)
    }

    /** The page's gamebase://termsclose: [agreed] lists the content seqs the user agreed to. */
    fun onTermsViewClosed(activity: Activity, agreed: String?) {
        // A termsclose with no terms on screen is ignored.
        val terms = shownTerms ?: return
        // For example, agreed "3, 5,x" gives {3, 5}. Null or empty gives an empty set, so nothing
        // counts as agreed.
        val agreedSeqs = agreed.orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
        // Every queried content is answered, agreed or not, so the server gets the whole list.
        val contents = terms.contents.orEmpty().map {
            GamebaseUpdateTermsConfiguration.Content(it.termsContentSeq, it.termsContentSeq in agreedSeqs)
        }
        // For example, contents 3 (required) and 5 with agreed "5" give missing [3]. The view then
        // stays open and unanswered, and the user can tick 3 and press OK again.
        val missing = terms.contents.orEmpty().filter { it.required && it.termsContentSeq !in agreedSeqs }
        if (missing.isNotEmpty()) {
            Logger.w(TAG, "Required terms not agreed : ${missing.map { it.termsContentSeq }}")
            return
        }
        val update = GamebaseUpdateTermsConfiguration(terms.termsSeq, terms.termsVersion, contents)
        // finishView runs before closeWebView. If the close reaches the close callback, that
        // callback finds no caller, so the caller is not answered twice.
        val callback = finishView()
        WebViewManager.instance.closeWebView(activity)
        // The caller gets the sent answer as JSON only after the server accepts it. If the update
        // fails, the caller gets null and the error, and the view is already closed.
        updateTerms(activity, update) { error ->
            callback?.onCallback(if (error == null) GamebaseDataContainer(update.toJsonString()) else null, error)
        }
    }

    /**
     * Empties both fields and returns the caller that was waiting, or null once the view has been
     * finished. Only the first closing path gets a callback.
     */
    private fun finishView(): GamebaseDataCallback<GamebaseDataContainer>? {
        val callback = viewCallback
        viewCallback = null
        shownTerms = null
        return callback
    }

    /**
     * The transport's error, a missing reply and a reply that is not a success each become one
     * failure. onResult always gets the response, and the failure is null only for a successful
     * reply.
     */
    private fun send(request: AuthRequestData, apiId: String, onResult: (ApiResponse?, GamebaseException?) -> Unit) {
        WebSocketClient.getInstance().request(request) { _, response, error ->
            val failure = when {
                error != null -> error
                response == null -> GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.SERVER_UNKNOWN_ERROR, "response is null")
                !response.isSuccess -> response.toGamebaseException(DOMAIN, apiId)
                else -> null
            }
            onResult(response, failure)
        }
    }

    /**
     * Each content becomes a checkbox whose value is its termsContentSeq. The box is ticked when
     * the server says it was agreed, and " *" marks a required content. The name is HTML-escaped,
     * and a null name becomes empty.
     */
    private fun termsHtml(terms: GamebaseQueryTermsResult): String {
        val items = terms.contents.orEmpty().joinToString("") {
            val mark = if (it.required) " *" else ""
            "<li><label><input type=\"checkbox\" value=\"${it.termsContentSeq}\"${if (it.agreed) " checked" else ""}>" +
                "${Html.escapeHtml(it.name ?: "")}$mark</label></li>"
        }
        return "<html><body><ul>$items</ul><button onclick=\"location.href='gamebase://termsclose?agreed='+" +
            "Array.from(document.querySelectorAll('input:checked')).map(function(c){return c.value}).join(',')\">OK</button>" +
            "</body></html>"
    }

    companion object {
        private const val TAG = "GamebaseTerms"
        private const val DOMAIN = "com.pridalio.android.gamebase.GamebaseTerms"

        /**
         * The private constructor leaves this as the only instance, and TermsCloseProtocol reaches
         * the shown view through it.
         */
        @JvmStatic
        val instance = TermsManager()
    }
}
