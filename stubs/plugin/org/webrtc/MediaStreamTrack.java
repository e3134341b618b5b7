/* Stand-in for the WebRTC engine (org.webrtc), whose native library loads on Android devices only: no media, no threads of its own. */
package org.webrtc;

public class MediaStreamTrack {
  public enum MediaType {
    MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO
  }

  private boolean enabled = true;
  private boolean disposed;

  public boolean enabled() {
    return enabled;
  }

  public boolean setEnabled(boolean enable) {
    if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    enabled = enable;
    return true;
  }

  public void dispose() {
    disposed = true;
  }
}
