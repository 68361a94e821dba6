/*
 * How a transfer account is renewed: the server picks the new values (AUTO) or the user gives them.
 */
package com.pridalio.android.gamebase.auth.transfer.data

enum class RenewalModeType { AUTO, MANUAL }
