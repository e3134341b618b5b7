/* Stand-in for the WebRTC engine (org.webrtc), whose native library loads on Android devices only: no media, no threads of its own. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Hands a frame to each of its sinks while its connection is connected. */
public class VideoTrack extends MediaStreamTrack {
  private final List<VideoSink> sinks = new ArrayList<>();
  private boolean flowing;

  public void addSink(VideoSink sink) {
    if (sink == null || sinks.contains(sink)) return;
    sinks.add(sink);
    if (flowing) sink.onFrame(new VideoFrame());
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  void setFlowing(boolean value) {
    flowing = value;
    if (flowing && enabled()) for (VideoSink sink : new ArrayList<>(sinks)) sink.onFrame(new VideoFrame());
  }
}
