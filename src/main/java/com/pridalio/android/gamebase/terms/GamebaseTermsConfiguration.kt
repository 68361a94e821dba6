/*
 * How the terms view is shown; the defaults apply to every field left unset.
 */
package com.pridalio.android.gamebase.terms

class GamebaseTermsConfiguration
