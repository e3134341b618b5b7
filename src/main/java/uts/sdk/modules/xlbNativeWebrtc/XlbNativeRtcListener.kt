/*
 * Forwards each event to nativeRtcCallback as one JSON string with keys type, value1, value2 and
 * index. Events are dropped while no callback is set, and a null stringify result is sent as an
 * empty string.
 */
package uts.sdk.modules.xlbNativeWebrtc

import io.dcloud.uts.JSON
import io.dcloud.uts._uO

class XlbNativeRtcListener : NativeWebRtcListener {
  override fun onEvent(type: String, value1: String, value2: String, index: Int) {
    val callback = nativeRtcCallback ?: return
    callback(
      JSON.stringify(
        _uO(
          "type" to type,
          "value1" to value1,
          "value2" to value2,
          "index" to index
        )
      ) ?: ""
    )
  }
}
