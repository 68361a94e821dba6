/*
 * Declares Listener, an empty interface with no members.
 */
package app.ui.overlay

interface Listener
