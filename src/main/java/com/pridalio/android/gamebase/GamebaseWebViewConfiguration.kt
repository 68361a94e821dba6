/*
 * How a web view is shown: title, text size, orientation, navigation bar and buttons, popup size
 * and whether a watched scheme closes it. Colour and height -1 keep the layout's own; orientation
 * 0 keeps the current one. style 0 is full screen, 1 a popup over the activity.
 */
package com.pridalio.android.gamebase

class GamebaseWebViewConfiguration {
    var titleText: String? = null
    var isFixedFontSize = false
    var screenOrientation = 0
    var navigationBarColor = -1
    var navigationBarHeight = -1
    var isNavigationBarVisible = true
    var isBackButtonVisible = true
    var backButtonImageResource = 0
    var closeButtonImageResource = 0
    var popupCalcRule = 0
    var popupWidthRatio = 1f
    var popupHeightRatio = 1f
    var popupWidthDp = 0
    var popupHeightDp = 0
    var isAutoCloseByCustomScheme = true
    var isRenderOutsideSafeArea = false
    var style = 0
}
