package net.ixlavex.mytools.data

import android.app.Notification

/** The type names a logged notification can carry (Theme.typeLabel shows each one). */
object NotifType {
    /** Notification.CATEGORY_* value to type name. */
    private val categories = mapOf(
        Notification.CATEGORY_RECOMMENDATION to "Recommendation",
        Notification.CATEGORY_SOCIAL to "Social",
        Notification.CATEGORY_STATUS to "Status",
        Notification.CATEGORY_SYSTEM to "System",
        Notification.CATEGORY_MESSAGE to "Message",
        Notification.CATEGORY_TRANSPORT to "Transport",
        Notification.CATEGORY_WORKOUT to "Workout",
        Notification.CATEGORY_PROGRESS to "Progress",
        Notification.CATEGORY_MISSED_CALL to "Missed call",
        Notification.CATEGORY_SERVICE to "Service",
        Notification.CATEGORY_STOPWATCH to "Stopwatch",
        Notification.CATEGORY_REMINDER to "Reminder",
        Notification.CATEGORY_NAVIGATION to "Navigation",
        Notification.CATEGORY_CALL to "Call",
        Notification.CATEGORY_ALARM to "Alarm",
        Notification.CATEGORY_EMAIL to "Email",
        Notification.CATEGORY_ERROR to "Error",
        Notification.CATEGORY_EVENT to "Event",
        Notification.CATEGORY_PROMO to "Promo",
        Notification.CATEGORY_VOICEMAIL to "Voicemail",
        Notification.CATEGORY_LOCATION_SHARING to "Location sharing",
    )

    val all: List<String> = categories.values.toList() + listOf("Toast", "Ongoing", "Notification")

    /** Ongoing notifications are "Ongoing", others take their category, else "Notification". */
    fun of(n: Notification): String = when {
        n.flags and Notification.FLAG_ONGOING_EVENT != 0 -> "Ongoing"
        else -> categories[n.category] ?: "Notification"
    }
}
