package net.ixlavex.mytools.ui

import android.content.Context
import android.view.SurfaceView
import android.view.ViewGroup

/**
 * Factory creating a full-size [SurfaceView] that keeps the screen on and hands its surface
 * to [SurfaceAttachCallback].
 */
internal object SurfaceViewFactory : (Context) -> SurfaceView {
    override fun invoke(context: Context): SurfaceView =
        SurfaceView(context).apply {
            layoutParams =
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            // Keeps the display from sleeping while this view is attached to a window.
            keepScreenOn = true
            // Each created view gets its own callback, so its surface lifecycle reaches Wfd.
            holder.addCallback(SurfaceAttachCallback())
        }
}
