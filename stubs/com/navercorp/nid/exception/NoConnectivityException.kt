/*
 * Stand-in for the sign-in library's error for a request made while no network is connected.
 */
package com.navercorp.nid.exception

import java.io.IOException

class NoConnectivityException : IOException("No network connected")
