/* Stand-in for the uni-app runtime (io.dcloud.uts), the host program that loads this plug-in: whoever hosts the plug-in sets the page's Activity. */
package io.dcloud.uts

import android.app.Activity

object UTSAndroid {
  var uniActivity: Activity? = null
}
