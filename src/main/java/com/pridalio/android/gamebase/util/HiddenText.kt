/*
 * Text the SDK ships encoded (the bundled ignored-scheme list). Hex keys are turned into bytes;
 * the encoded text itself is not decoded here, and the ignored schemes come from launching info.
 */
package com.pridalio.android.gamebase.util

fun toBytes(hex: String): ByteArray =
    ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

fun String.decodeWith(key: String): String? =
    throw UnsupportedOperationException("encoded text is not decoded")
