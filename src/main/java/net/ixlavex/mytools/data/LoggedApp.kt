package net.ixlavex.mytools.data

/** One app in the log: package and app name. */
data class LoggedApp(val pkg: String, val appName: String)
