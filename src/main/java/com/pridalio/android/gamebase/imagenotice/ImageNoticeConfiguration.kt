/*
 * How image notices are shown; the viewer's defaults apply to every field left unset.
 */
package com.pridalio.android.gamebase.imagenotice

class ImageNoticeConfiguration
