/*
 * Hears PermissionFragment's lifecycle, one call per change.
 */
package app.ui.overlay

/**
 * Receives PermissionFragment lifecycle changes; each method has an empty default, so an
 * implementer overrides only the stages it needs.
 */
interface LifecycleListener {
    fun onCreated(fragment: PermissionFragment) {}

    fun onStarted(fragment: PermissionFragment) {}

    fun onResumed(fragment: PermissionFragment) {}

    fun onPaused(fragment: PermissionFragment) {}

    fun onStopped(fragment: PermissionFragment) {}

    fun onDestroyed(fragment: PermissionFragment) {}
}
