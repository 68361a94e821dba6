/*
 * A result handed to the game as JSON text.
 */
package com.pridalio.android.gamebase.base.data

import com.pridalio.android.gamebase.base.ValueObject

class GamebaseDataContainer(val data: String?) : ValueObject()
