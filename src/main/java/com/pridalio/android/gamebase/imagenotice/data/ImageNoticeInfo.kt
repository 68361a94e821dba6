/*
 * The image notices the server has for the app: one page per image, each with the scheme a tap
 * on it sends to the game.
 */
package com.pridalio.android.gamebase.imagenotice.data

import com.pridalio.android.gamebase.base.ValueObject

class ImageNoticeInfo(val pageList: List<ImageNoticePage>? = null) : ValueObject() {
    class ImageNoticePage(val imageUrl: String? = null, val clickScheme: String? = null)

    override fun toString(): String = "ImageNoticeInfo(pages=${pageList?.size})"
}
