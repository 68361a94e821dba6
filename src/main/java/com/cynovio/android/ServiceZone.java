/*
 * Service zone of the in-app purchase server: alpha, beta or real.
 */
package com.cynovio.android;

public enum ServiceZone {
    ALPHA,
    BETA,
    REAL
}
