package net.ixlavex.mytools.intercom

/** Adds two counts when failure counts are merged. */
val failureSum: (Int, Int) -> Int = Int::plus
