/*
 * Orders apps by label ignoring case, by comparing lowercased labels; labels differing only in
 * case compare as 0.
 */
package net.ixlavex.mytools.ui

import java.util.Comparator

class LabelComparator : Comparator<AppInfo> {

    override fun compare(a: AppInfo, b: AppInfo) =
        when  {
            a.label.lowercase() < b.label.lowercase() -> -1
            a.label.lowercase() > b.label.lowercase() -> 1
            else -> 0
        }
}
