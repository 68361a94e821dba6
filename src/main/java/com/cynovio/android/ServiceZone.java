/*
 * Service zone of the in-app purchase server: alpha, beta or real. The caller names it d_2
 * (a, b, c).
 */
package com.cynovio.android;

public enum ServiceZone {
    ALPHA,
    BETA,
    REAL
}
