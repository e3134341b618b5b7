/* Stand-in for the WebRTC engine (org.webrtc), whose native library loads on Android devices only: no media, no threads of its own. */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** Draws nothing; tells its events of the first frame it is handed after init. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private RendererCommon.RendererEvents events;
  private boolean firstFrameRendered;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    events = rendererEvents;
    firstFrameRendered = false;
  }

  public void setEnableHardwareScaler(boolean enabled) {
  }

  @Override
  public void onFrame(VideoFrame frame) {
    if (events == null || firstFrameRendered) return;
    firstFrameRendered = true;
    events.onFirstFrameRendered();
  }

  public void release() {
    events = null;
  }
}
