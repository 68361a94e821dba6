/*
 * Contract for handlers that inspect a failed preference read and may clear the named file.
 */
package com.navercorp.nid.preference

import android.content.Context

/**
 * Tries to recover a preference file from an error; returns true if the file was cleared.
 */
public interface PreferenceErrorHandler {
    public fun recoverFromError(context: Context, fileName: String, throwable: Throwable): Boolean
}
