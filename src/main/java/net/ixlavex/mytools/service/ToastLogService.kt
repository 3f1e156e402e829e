package net.ixlavex.mytools.service

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import net.ixlavex.mytools.data.AppLanguage
import net.ixlavex.mytools.data.Logger

/**
 * Toast 接收器。Toast 通过 [AccessibilityEvent] 暴露：当某个包发出 Toast 时，
 * 系统会给本服务回调 TYPE_NOTIFICATION_STATE_CHANGED，事件文本就是 Toast 消息。
 * 这里只记录，不拦截。
 */
class ToastLogService : AccessibilityService() {
    // 同一包的同一条 Toast 在 2 秒内重复触发时只记一次。
    private var lastKey = ""
    private var lastTime = 0L

    override fun attachBaseContext(base: Context) =
        super.attachBaseContext(AppLanguage.wrap(base))

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) return

        // 普通通知也会走这个事件。
        // 这里只接受真正的 Toast 形态：payload 不是 Notification，文本来自事件消息。
        if (event.parcelableData is Notification) return
        val packageName = event.packageName?.toString() ?: return
        // Multi-part event text is joined with single spaces before trimming.
        val toastText = event.text.joinToString(separator = " ") { it.toString() }
            .trim()
        if (toastText.isEmpty()) return

        val now = System.currentTimeMillis()
        // The NUL separator keeps package and text apart, so "a" + "bc" and "ab" + "c" give
        // different keys.
        val key = "$packageName\u0000$toastText"
        // Only the last toast is remembered: A, B, A within 2000 ms logs all three, and only an
        // immediate repeat is dropped.
        if (key == lastKey && now - lastTime < 2000) return
        lastKey = key
        lastTime = now

        Logger.notification(
            packageName,
            "Toast",
            "",
            toastText,
            now,
        )
    }

    override fun onInterrupt() {}
}
