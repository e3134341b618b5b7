/* Stand-in for the WebRTC engine (org.webrtc), whose native library loads on Android devices only: no media, no threads of its own. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
}
