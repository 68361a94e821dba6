/*
 * Where the SDK reads a text resource from.
 */
package com.pridalio.android.gamebase.language

enum class GamebaseStringSourceType {
    FILE
}
