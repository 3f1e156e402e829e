package net.ixlavex.mytools.ui

import android.view.SurfaceHolder

import net.ixlavex.mytools.cast.Wfd

/**
 * Forwards the surface's lifecycle events to [Wfd.attachSurface], notifying [Wfd] whether the
 * surface is available or not.
 */
class SurfaceAttachCallback : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        Wfd.attachSurface(holder.surface)
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) {
        // Attaches again after a format or size change, so Wfd always holds the current surface.
        Wfd.attachSurface(holder.surface)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Null tells Wfd the surface is going away before Android releases it.
        Wfd.attachSurface(null)
    }
}
