/*
 * How the game's logs are collected: the app key they are filed under and the address of the
 * log collection server.
 */
package com.pridalio.android.gamebase.toastlogger

class LoggerConfiguration(val appKey: String, val collectorUrl: String)
