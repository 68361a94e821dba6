/*
 * The device's network as the game sees it: the type of the active network (a
 * ConnectivityManager TYPE_ value, or TYPE_NOT when there is none), its name, and whether it is
 * connected.
 */
package com.pridalio.android.gamebase

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

class NetworkManager private constructor() {
    private var context: Context? = null

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    fun getType(): Int = activeNetwork()?.type ?: TYPE_NOT

    fun getTypeName(): String = activeNetwork()?.typeName ?: TYPE_NAME_NOT

    fun isConnected(): Boolean = activeNetwork()?.isConnected == true

    @Suppress("DEPRECATION")
    private fun activeNetwork(): NetworkInfo? {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo
    }

    companion object {
        const val TYPE_NOT = -1
        const val TYPE_NAME_NOT = "NOT"

        private val instance = NetworkManager()

        @JvmStatic
        fun getInstance(): NetworkManager = instance
    }
}
