/*
 * Marker of every listener of the purchase manager; each hears what its sub-interface names.
 */
package com.pridalio.android.gamebase.iaplistener

interface ToastIapListener
