package net.ixlavex.mytools.intercom

/** Adds two counts when probe counts are merged. */
val probeSum: (Int, Int) -> Int = Int::plus
