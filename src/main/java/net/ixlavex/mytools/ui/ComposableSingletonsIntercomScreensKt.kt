package net.ixlavex.mytools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the intercom screens. */
object `ComposableSingletons$IntercomScreensKt` {
  /**
   * Each value lives in this object, so every call site gets the same lambda instance. Compose can
   * then treat the argument as unchanged and skip recomposing callers that take it.
   */
  internal val lambda_1: @Composable () -> Unit = intercomScreensLambda1

  /**
   * The lambda_N index does not match the suffix of the value it holds (lambda_2 holds
   * intercomScreensLambda12), so look each pairing up here rather than deriving one from the
   * other.
   */
  internal val lambda_2: @Composable RowScope.() -> Unit = intercomScreensLambda12

  /**
   * A declared receiver type limits where the lambda can go. LazyItemScope values fit only lazy
   * item content and RowScope values fit only row-scoped slots.
   */
  internal val lambda_3: @Composable LazyItemScope.() -> Unit = intercomScreensLambda23

  internal val lambda_4: @Composable LazyItemScope.() -> Unit = intercomScreensLambda34

  internal val lambda_5: @Composable RowScope.() -> Unit = intercomScreensLambda37

  internal val lambda_6: @Composable LazyItemScope.() -> Unit = intercomScreensLambda38

  internal val lambda_7: @Composable RowScope.() -> Unit = intercomScreensLambda39

  internal val lambda_8: @Composable RowScope.() -> Unit = intercomScreensLambda40

  internal val lambda_9: @Composable RowScope.() -> Unit = intercomScreensLambda41

  /**
   * Changing an entry's declared type requires the referenced value to have the same receiver
   * type, or this assignment no longer compiles.
   */
  internal val lambda_10: @Composable LazyItemScope.() -> Unit = intercomScreensLambda2

  internal val lambda_11: @Composable LazyItemScope.() -> Unit = intercomScreensLambda3

  internal val lambda_12: @Composable () -> Unit = intercomScreensLambda4

  internal val lambda_13: @Composable RowScope.() -> Unit = intercomScreensLambda5

  internal val lambda_14: @Composable RowScope.() -> Unit = intercomScreensLambda6

  internal val lambda_15: @Composable RowScope.() -> Unit = intercomScreensLambda7

  internal val lambda_16: @Composable RowScope.() -> Unit = intercomScreensLambda8

  internal val lambda_17: @Composable RowScope.() -> Unit = intercomScreensLambda9

  internal val lambda_18: @Composable RowScope.() -> Unit = intercomScreensLambda10

  internal val lambda_19: @Composable () -> Unit = intercomScreensLambda11

  internal val lambda_20: @Composable () -> Unit = intercomScreensLambda13

  internal val lambda_21: @Composable RowScope.() -> Unit = intercomScreensLambda14

  internal val lambda_22: @Composable RowScope.() -> Unit = intercomScreensLambda15

  internal val lambda_23: @Composable () -> Unit = intercomScreensLambda16

  internal val lambda_24: @Composable () -> Unit = intercomScreensLambda17

  internal val lambda_25: @Composable () -> Unit = intercomScreensLambda18

  internal val lambda_26: @Composable () -> Unit = intercomScreensLambda19

  internal val lambda_27: @Composable RowScope.() -> Unit = intercomScreensLambda20

  internal val lambda_28: @Composable RowScope.() -> Unit = intercomScreensLambda21

  internal val lambda_29: @Composable RowScope.() -> Unit = intercomScreensLambda22

  internal val lambda_30: @Composable RowScope.() -> Unit = intercomScreensLambda24

  internal val lambda_31: @Composable RowScope.() -> Unit = intercomScreensLambda25

  internal val lambda_32: @Composable RowScope.() -> Unit = intercomScreensLambda26

  internal val lambda_33: @Composable () -> Unit = intercomScreensLambda27

  internal val lambda_34: @Composable RowScope.() -> Unit = intercomScreensLambda28

  internal val lambda_35: @Composable RowScope.() -> Unit = intercomScreensLambda29

  internal val lambda_36: @Composable () -> Unit = intercomScreensLambda30

  internal val lambda_37: @Composable RowScope.() -> Unit = intercomScreensLambda31

  internal val lambda_38: @Composable RowScope.() -> Unit = intercomScreensLambda32

  internal val lambda_39: @Composable () -> Unit = intercomScreensLambda33

  internal val lambda_40: @Composable RowScope.() -> Unit = intercomScreensLambda35

  internal val lambda_41: @Composable RowScope.() -> Unit = intercomScreensLambda36
}
