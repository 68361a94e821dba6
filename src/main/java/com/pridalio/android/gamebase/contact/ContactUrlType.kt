/*
 * Kinds of customer-service page a launching setup can name.
 */
package com.pridalio.android.gamebase.contact

enum class ContactUrlType {
    NONE, NOT_DEFINED, CUSTOM, GAMEBASE, TOAST
}
