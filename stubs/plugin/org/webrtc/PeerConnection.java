/* Stand-in for the WebRTC engine (org.webrtc), whose native library loads on Android devices only: no media, no threads of its own. */
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Negotiates from what it is given: an offer holds one media section per added track or
 * transceiver; a remote description reports a track for each section that the remote side sends;
 * with a remote description and a remote candidate, ICE and the connection are CONNECTED.
 */
public class PeerConnection {
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public enum CandidateNetworkPolicy { ALL, LOW_COST }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String uri) {
      return new Builder(Arrays.asList(uri));
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      Builder(List<String> urls) {
        if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
        this.urls = urls;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onStandardizedIceConnectionChange(IceConnectionState newState) {}

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    default void onIceCandidateError(IceCandidateErrorEvent event) {}

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onRemoveTrack(RtpReceiver receiver) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  private final Observer observer;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final List<VideoTrack> remoteVideoTracks = new ArrayList<>();
  private boolean remoteDescriptionSet;
  private boolean remoteCandidateAdded;
  private IceConnectionState iceState = IceConnectionState.NEW;

  PeerConnection(Observer observer) {
    this.observer = observer;
  }

  public void addTrack(MediaStreamTrack track, List<String> streamIds) {
    MediaStreamTrack.MediaType type = track instanceof VideoTrack ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    transceivers.add(new RtpTransceiver(type, RtpTransceiver.RtpTransceiverDirection.SEND_RECV, null));
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
    RtpTransceiver transceiver = new RtpTransceiver(mediaType, init.getDirection(), null);
    transceivers.add(transceiver);
    return transceiver;
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (iceState == IceConnectionState.CLOSED) {
      sdpObserver.onCreateFailure("The peer connection is closed.");
      return;
    }
    StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    for (int index = 0; index < transceivers.size(); index++) {
      RtpTransceiver transceiver = transceivers.get(index);
      String kind = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio";
      sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(index)
          .append("\r\na=").append(transceiver.getDirection().attribute()).append("\r\n");
    }
    // WebRTC builds the offer on its signaling thread and calls back later with full SDP,
    // including ICE credentials, fingerprint and codecs. This stub instead calls onCreateSuccess
    // at once on the caller's thread, with only one bare m= section per transceiver.
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    List<String[]> sections = sections(sdp.description);
    if (iceState == IceConnectionState.CLOSED || sections == null) {
      sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp.");
      return;
    }
    sdpObserver.onSetSuccess();
    // WebRTC gathers candidates on its network thread and reports onIceGatheringChange and
    // onSignalingChange as it goes. This stub never calls those two, and instead hands over one
    // loopback host candidate per section synchronously, right after onSetSuccess.
    for (int index = 0; index < sections.size(); index++) {
      observer.onIceCandidate(new IceCandidate(sections.get(index)[2], index, "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + index) + " typ host"));
    }
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    List<String[]> sections = sections(sdp.description);
    if (iceState == IceConnectionState.CLOSED || sections == null) {
      sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: not an SDP description.");
      return;
    }
    remoteDescriptionSet = true;
    for (String[] section : sections) {
      if (!section[1].equals("sendrecv") && !section[1].equals("sendonly")) continue;
      boolean video = section[0].equals("video");
      MediaStreamTrack track = video ? new VideoTrack() : new AudioTrack();
      MediaStream stream = new MediaStream();
      if (video) {
        remoteVideoTracks.add((VideoTrack) track);
        stream.videoTracks.add((VideoTrack) track);
      } else {
        stream.audioTracks.add((AudioTrack) track);
      }
      RtpReceiver receiver = new RtpReceiver(track);
      observer.onAddTrack(receiver, new MediaStream[] {stream});
      observer.onTrack(new RtpTransceiver(video ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, receiver));
    }
    sdpObserver.onSetSuccess();
    connectIfReady();
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    if (iceState == IceConnectionState.CLOSED || !remoteDescriptionSet || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) return false;
    remoteCandidateAdded = true;
    connectIfReady();
    return true;
  }

  public void close() {
    if (iceState == IceConnectionState.CLOSED) return;
    setState(IceConnectionState.CLOSED, PeerConnectionState.CLOSED);
    for (VideoTrack track : remoteVideoTracks) track.setFlowing(false);
  }

  public void dispose() {
    close();
    transceivers.clear();
    remoteVideoTracks.clear();
  }

  private void connectIfReady() {
    // WebRTC reaches CONNECTED only after connectivity checks, passing through CHECKING. Here the
    // first accepted remote candidate after a remote description is enough, and no checks run.
    if (!remoteDescriptionSet || !remoteCandidateAdded || iceState == IceConnectionState.CONNECTED) return;
    setState(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
    for (VideoTrack track : new ArrayList<>(remoteVideoTracks)) track.setFlowing(true);
  }

  private void setState(IceConnectionState ice, PeerConnectionState connection) {
    iceState = ice;
    observer.onIceConnectionChange(ice);
    observer.onStandardizedIceConnectionChange(ice);
    observer.onConnectionChange(connection);
  }

  /** Each m= section as {kind, direction, mid}; null for text that is not SDP. */
  private static List<String[]> sections(String description) {
    if (description == null || !description.startsWith("v=0")) return null;
    List<String[]> sections = new ArrayList<>();
    for (String line : description.split("\r?\n")) {
      if (line.startsWith("m=")) {
        sections.add(new String[] {line.substring(2).split(" ")[0], "sendrecv", String.valueOf(sections.size())});
      } else if (!sections.isEmpty() && line.startsWith("a=mid:")) {
        sections.get(sections.size() - 1)[2] = line.substring(6).trim();
      } else if (!sections.isEmpty() && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
        sections.get(sections.size() - 1)[1] = line.substring(2);
      }
    }
    return sections.isEmpty() ? null : sections;
  }
}
