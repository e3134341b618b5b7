/* Stand-in for the WebRTC engine (org.webrtc), whose native library loads on Android devices only: no media, no threads of its own. */
package org.webrtc;

/** A frame carries no picture here; it only marks that video is flowing. */
public class VideoFrame {
}
