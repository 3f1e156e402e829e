package net.ixlavex.mytools.ui

// The permission result is not used.
internal object NotificationPermissionCallback : (Boolean) -> Unit {
    /**
     * An object, so every call site shares one callback instance.
     */
    override fun invoke(granted: Boolean) {}
}
