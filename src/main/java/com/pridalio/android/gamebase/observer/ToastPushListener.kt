/*
 * Marker of every listener of the push manager.
 */
package com.pridalio.android.gamebase.observer

interface ToastPushListener
