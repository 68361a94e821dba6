/*
 * Which values of a transfer account a renewal replaces.
 */
package com.pridalio.android.gamebase.auth.transfer.data

enum class RenewalTargetType { PASSWORD, ID_PASSWORD }
