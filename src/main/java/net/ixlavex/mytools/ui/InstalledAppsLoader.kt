/*
 * Builds the installed app list with readable labels, one entry per package, sorted by label.
 */
package net.ixlavex.mytools.ui

import android.content.Context

fun loadInstalledApps(context: Context): List<AppInfo> {
    val packageManager = context.packageManager
    return packageManager.getInstalledApplications(0).map {
        AppInfo(it.packageName, packageManager.getApplicationLabel(it).toString())
    }.distinctBy {
        it.pkg
    }.sortedBy {
        it.label
    }
}
