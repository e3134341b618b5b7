/*
 * Callback contract through which native WebRTC code reports events as a type, two string values
 * and an index.
 */
package uts.sdk.modules.xlbNativeWebrtc

interface NativeWebRtcListener {
  fun onEvent(type: String, value1: String, value2: String, index: Int)
}
