/* Stand-in for the WebRTC engine (org.webrtc), whose native library loads on Android devices only: no media, no threads of its own. */
package org.webrtc;

/**
 * Keeps the factory's call order, initialize before building and no connections after dispose, but
 * unlike the library it ignores options, codec factories, constraints and track ids.
 */
public class PeerConnectionFactory {
  private static boolean initialized;
  private boolean disposed;

  public static class InitializationOptions {
    public static Builder builder(android.content.Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      public Builder setEnableInternalTracer(boolean enableInternalTracer) {
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      return new PeerConnectionFactory();
    }
  }

  public static void initialize(InitializationOptions options) {
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    return new PeerConnection(observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack();
  }

  public void dispose() {
    disposed = true;
  }
}
