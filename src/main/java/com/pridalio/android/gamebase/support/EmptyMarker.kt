/*
 * Declares one public class with no members, state or behavior.
 */
package com.pridalio.android.gamebase.support

/**
 * Only the implicit no-argument constructor exists; equality is by identity.
 */
class EmptyMarker
