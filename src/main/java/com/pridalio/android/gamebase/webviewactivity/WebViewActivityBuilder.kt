/*
 * The Intent that starts a web view activity: the page, the scheme handler and the look, written
 * under the extra names WebViewIntentParser reads. A "data:text/html," URL is shown as its HTML.
 */
package com.pridalio.android.gamebase.webviewactivity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.pridalio.android.gamebase.base.web.WebProtocolHandler
import com.pridalio.android.gamebase.browser.WebViewIntentParser as Keys

/**
 * Each setter writes one extra onto this Intent. Calling a setter again keeps the last value,
 * because putExtra replaces.
 */
class WebViewActivityBuilder(activity: Activity, activityClass: Class<*>) : Intent(activity, activityClass) {

    fun setProtocolHandler(handler: WebProtocolHandler) {
        putExtra(Keys.SCHEME_HANDLER, handler)
    }

    fun load(url: String?) {
        // The URL is written in both cases. Only data:text/html URLs also get CONTENT_TYPE_HTML
        // and the decoded HTML.
        putExtra(Keys.URL, url)
        // The prefix check ignores case, so "DATA:TEXT/HTML,..." counts too.
        if (url != null && url.startsWith(HTML_DATA_PREFIX, ignoreCase = true)) {
            // The header is the part before the first comma, e.g. "data:text/html;base64" for
            // TermsManager's page. The content is everything after that comma.
            val header = url.substringBefore(',')
            val content = url.substringAfter(',')
            val html = if (header.endsWith(";base64", ignoreCase = true)) {
                // The decoded bytes are read as UTF-8. Base64.DEFAULT also accepts line breaks,
                // and content that is not valid base64 makes Base64.decode throw
                // IllegalArgumentException.
                String(Base64.decode(content, Base64.DEFAULT), Charsets.UTF_8)
            } else {
                // Without ;base64 the content is percent-decoded, e.g. "%3Cb%3Ehi%3C%2Fb%3E"
                // becomes "<b>hi</b>".
                Uri.decode(content)
            }
            putExtra(Keys.CONTENT_TYPE, Keys.CONTENT_TYPE_HTML)
            putExtra(Keys.HTML, html)
        } else {
            putExtra(Keys.CONTENT_TYPE, Keys.CONTENT_TYPE_URL)
        }
    }

    fun setDebugMode(debug: Boolean) {
        putExtra(Keys.DEBUG_MODE, debug)
    }

    fun setTitleText(title: String?) {
        putExtra(Keys.TITLE, title)
    }

    fun setFixedFontSize(fixed: Boolean) {
        putExtra(Keys.FIXED_FONT_SIZE, fixed)
    }

    fun setScreenOrientation(orientation: Int) {
        putExtra(Keys.ORIENTATION, orientation)
    }

    fun setNavigationBarColor(color: Int) {
        putExtra(Keys.NAVIGATION_BAR_COLOR, color)
    }

    fun setNavigationBarHeight(height: Int) {
        putExtra(Keys.NAVIGATION_BAR_HEIGHT, height)
    }

    fun setNavigationBarVisible(visible: Boolean) {
        putExtra(Keys.NAVIGATION_BAR_VISIBLE, visible)
    }

    fun setBackButtonVisible(visible: Boolean) {
        putExtra(Keys.BACK_BUTTON_VISIBLE, visible)
    }

    fun setBackButtonImageResource(resId: Int) {
        putExtra(Keys.BACK_BUTTON_IMAGE, resId)
    }

    fun setCloseButtonImageResource(resId: Int) {
        putExtra(Keys.CLOSE_BUTTON_IMAGE, resId)
    }

    fun setPopupCalcRule(rule: Int) {
        putExtra(Keys.POPUP_CALC_RULE, rule)
    }

    /**
     * GamebasePopupWebView multiplies these ratios by the screen's pixel width and height; for
     * example, 0.8 of 1080 px gives 864 px.
     */
    fun setPopupWidthRatio(ratio: Float) {
        putExtra(Keys.POPUP_WIDTH_RATIO, ratio)
    }

    fun setPopupHeightRatio(ratio: Float) {
        putExtra(Keys.POPUP_HEIGHT_RATIO, ratio)
    }

    fun setPopupWidthDp(dp: Int) {
        putExtra(Keys.POPUP_WIDTH_DP, dp)
    }

    fun setPopupHeightDp(dp: Int) {
        putExtra(Keys.POPUP_HEIGHT_DP, dp)
    }

    fun setAutoCloseByCustomScheme(autoClose: Boolean) {
        putExtra(Keys.AUTO_CLOSE_BY_CUSTOM_SCHEME, autoClose)
    }

    fun setRenderOutsideSafeArea(render: Boolean) {
        putExtra(Keys.RENDER_OUTSIDE_SAFE_AREA, render)
    }

    companion object {
        private const val HTML_DATA_PREFIX = "data:text/html"
    }
}
