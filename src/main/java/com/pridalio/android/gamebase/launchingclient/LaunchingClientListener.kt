/*
 * What the launching client asks of its owner for each request: the session and the time of the
 * last notice the user saw.
 */
package com.pridalio.android.gamebase.launchingclient

interface LaunchingClientListener {
    fun getUserId(): String?
    fun getAccessToken(): String?
    fun getLastCheckedNoticeTime(): Long
}
