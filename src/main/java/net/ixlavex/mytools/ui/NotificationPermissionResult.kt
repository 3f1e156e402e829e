package net.ixlavex.mytools.ui

/**
 * Denial blocks nothing; the launcher still needs a callback.
 */
object NotificationPermissionResult : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // The result is ignored.
    }
}
