/*
 * Stand-in for the sign-in library's login state (the library is not served by any registry).
 */
package com.navercorp.nid.oauth

enum class NidOAuthLoginState {
    NEED_INIT,
    NEED_LOGIN,
    NEED_REFRESH_TOKEN,
    OK
}
