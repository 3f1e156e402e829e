package net.ixlavex.mytools

/** The screens Root() switches between; an enum, so rememberSaveable can keep it. */
enum class Screen {
    Home, Notifications, NotificationSettings, Sms, Calls, CallSettings,
    Intercom, IntercomSettings, PairScan, IntercomBridgeScan,
    Sync, SyncSettings, SyncPairScan, SyncBridgeScan,
    Locations, LocationsSettings, Cast, Settings, Help
}
