/*
 * What the game adds to a contact page request: extra data sent as JSON.
 */
package com.pridalio.android.gamebase.contact

class ContactConfiguration(val extraData: Map<String, Any?>? = null)
