/*
 * No-op base for WebRTC SDP callbacks; because it is open, callers subclass it and override only
 * the create or set results they need.
 */
package uts.sdk.modules.xlbNativeWebrtc

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal open class VoiceSdpObserver : SdpObserver {
  override fun onSetSuccess() {
  }

  override fun onSetFailure(error: String) {
  }

  override fun onCreateSuccess(sdp: SessionDescription) {
  }

  override fun onCreateFailure(error: String) {
  }
}
