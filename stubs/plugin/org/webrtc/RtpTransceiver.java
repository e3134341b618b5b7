/* Stand-in for the WebRTC engine (org.webrtc), whose native library loads on Android devices only: no media, no threads of its own. */
package org.webrtc;

import java.util.Locale;

public class RtpTransceiver {
  public enum RtpTransceiverDirection {
    SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE;

    /** The SDP attribute: sendrecv, sendonly, recvonly or inactive. */
    String attribute() {
      return name().replace("_", "").toLowerCase(Locale.US);
    }
  }

  public static final class RtpTransceiverInit {
    private final RtpTransceiverDirection direction;

    public RtpTransceiverInit(RtpTransceiverDirection direction) {
      this.direction = direction;
    }

    public RtpTransceiverDirection getDirection() {
      return direction;
    }
  }

  private final MediaStreamTrack.MediaType mediaType;
  private final RtpTransceiverDirection direction;
  private final RtpReceiver receiver;

  RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction, RtpReceiver receiver) {
    this.mediaType = mediaType;
    this.direction = direction;
    this.receiver = receiver;
  }

  public MediaStreamTrack.MediaType getMediaType() {
    return mediaType;
  }

  public RtpTransceiverDirection getDirection() {
    return direction;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }
}
