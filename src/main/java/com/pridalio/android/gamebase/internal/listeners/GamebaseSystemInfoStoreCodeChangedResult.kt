/*
 * The store code the game switched to.
 */
package com.pridalio.android.gamebase.internal.listeners

class GamebaseSystemInfoStoreCodeChangedResult(val newStoreCode: String)
