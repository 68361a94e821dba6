/*
 * Post-login work that NaverLoginHandler runs before it reports a successful login.
 */
package com.navercorp.navergamesdk.nidadapter

interface AfterLoginProcessor {
    fun requestLogin(callback: (Boolean) -> Unit)
    fun logout()
}
