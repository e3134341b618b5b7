/* Stand-in for the uni-app runtime (io.dcloud.uts): a callback of the page's JavaScript, which the host hands in. */
package io.dcloud.uts

abstract class UTSCallback {
  /** The native function that wraps this callback, set by the plug-in. */
  var fnJS: Any? = null

  /** Hands the arguments to the page's function. */
  abstract fun invoke(vararg args: Any?): Any?
}
