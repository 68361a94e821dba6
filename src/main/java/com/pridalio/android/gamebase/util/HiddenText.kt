/*
 * Text the SDK ships encoded (the bundled ignored-scheme list) and its embedded key. Neither is
 * decoded here; the ignored schemes come from launching info.
 */
package com.pridalio.android.gamebase.util

fun toBytes(hex: String): ByteArray =
    throw UnsupportedOperationException("encoded text is not decoded")

fun String.decodeWith(key: String): String? =
    throw UnsupportedOperationException("encoded text is not decoded")
