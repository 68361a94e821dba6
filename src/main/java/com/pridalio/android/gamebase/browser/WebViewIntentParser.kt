/*
 * Reads the web view options that WebViewActivityBuilder wrote into the Intent; each getter falls
 * back to its default when the extra is missing.
 */
package com.pridalio.android.gamebase.browser

import android.content.Intent
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler

/**
 * Reads web view options from the Intent, using the keys its companion defines. When an extra is
 * absent, each getter falls back to a default, either one the caller passes or one fixed here.
 * Android's typed getters also return that default when the stored extra has a different type. The
 * scheme handler travels as a Serializable extra and is cast back.
 */
class WebViewIntentParser(private val intent: Intent) {
    fun getUrl(): String? = intent.getStringExtra(URL)

    fun getLayoutId(defaultValue: Int): Int = intent.getIntExtra(LAYOUT_ID, defaultValue)

    /**
     * A missing extra, or one that is not a CustomSchemeHandler, gives null instead of throwing.
     */
    @Suppress("DEPRECATION")
    fun getSchemeHandler(): CustomSchemeHandler? = intent.getSerializableExtra(SCHEME_HANDLER) as? CustomSchemeHandler

    fun getTitle(): String? = intent.getStringExtra(TITLE)

    fun getOrientation(defaultValue: Int): Int = intent.getIntExtra(ORIENTATION, defaultValue)

    fun getNavigationBarColor(defaultValue: Int): Int = intent.getIntExtra(NAVIGATION_BAR_COLOR, defaultValue)

    fun getNavigationBarHeight(defaultValue: Int): Int = intent.getIntExtra(NAVIGATION_BAR_HEIGHT, defaultValue)

    /**
     * The fixed defaults differ: the navigation bar shows unless told otherwise, while immersive
     * mode, fixed text zoom and debugging are off.
     */
    fun isNavigationBarVisible(): Boolean = intent.getBooleanExtra(NAVIGATION_BAR_VISIBLE, true)

    fun isBackButtonVisible(defaultValue: Boolean): Boolean = intent.getBooleanExtra(BACK_BUTTON_VISIBLE, defaultValue)

    fun getBackButtonImageResource(defaultValue: Int): Int = intent.getIntExtra(BACK_BUTTON_IMAGE, defaultValue)

    fun getCloseButtonImageResource(defaultValue: Int): Int = intent.getIntExtra(CLOSE_BUTTON_IMAGE, defaultValue)

    fun isImmersive(): Boolean = intent.getBooleanExtra(IMMERSIVE, false)

    fun isTextZoomFixed(): Boolean = intent.getBooleanExtra(FIXED_FONT_SIZE, false)

    fun isWebContentsDebuggingEnabled(): Boolean = intent.getBooleanExtra(DEBUG_MODE, false)

    /**
     * Without the extra, the content counts as a URL.
     */
    fun getContentType(): String = intent.getStringExtra(CONTENT_TYPE) ?: CONTENT_TYPE_URL

    fun getHtml(): String? = intent.getStringExtra(HTML)

    fun isAutoCloseByCustomScheme(): Boolean = intent.getBooleanExtra(AUTO_CLOSE_BY_CUSTOM_SCHEME, true)

    /**
     * Both ratios default to 1, meaning the popup takes the full width or height.
     */
    fun getPopupWidthRatio(): Float = intent.getFloatExtra(POPUP_WIDTH_RATIO, 1f)

    fun getPopupHeightRatio(): Float = intent.getFloatExtra(POPUP_HEIGHT_RATIO, 1f)

    companion object {
        // These keys must match whatever writes the Intent. A renamed key fails silently, because
        // every getter then falls back to its default.
        const val URL = "webview.url"
        const val LAYOUT_ID = "webview.layoutId"
        const val SCHEME_HANDLER = "webview.schemeHandler"
        const val TITLE = "webview.title"
        const val ORIENTATION = "webview.orientation"
        const val NAVIGATION_BAR_COLOR = "webview.navigationBarColor"
        const val NAVIGATION_BAR_HEIGHT = "webview.navigationBarHeight"
        const val NAVIGATION_BAR_VISIBLE = "webview.navigationBarVisible"
        const val BACK_BUTTON_VISIBLE = "webview.backButtonVisible"
        const val BACK_BUTTON_IMAGE = "webview.backButtonImage"
        const val CLOSE_BUTTON_IMAGE = "webview.closeButtonImage"
        const val IMMERSIVE = "webview.immersive"
        const val FIXED_FONT_SIZE = "webview.fixedFontSize"
        const val DEBUG_MODE = "webview.debugMode"
        const val CONTENT_TYPE = "webview.contentType"
        const val HTML = "webview.html"
        const val POPUP_CALC_RULE = "webview.popupCalcRule"
        const val POPUP_WIDTH_RATIO = "webview.popupWidthRatio"
        const val POPUP_HEIGHT_RATIO = "webview.popupHeightRatio"
        const val POPUP_WIDTH_DP = "webview.popupWidthDp"
        const val POPUP_HEIGHT_DP = "webview.popupHeightDp"
        const val AUTO_CLOSE_BY_CUSTOM_SCHEME = "webview.autoCloseByCustomScheme"
        const val RENDER_OUTSIDE_SAFE_AREA = "webview.renderOutsideSafeArea"

        // The values CONTENT_TYPE may hold; the reader and the writer must agree on these strings.
        const val CONTENT_TYPE_URL = "DEFAULT"
        const val CONTENT_TYPE_HTML = "DEFAULT_HTML"
    }
}
