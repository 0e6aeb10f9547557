/* Stand-in for the Android WebRTC library (org.webrtc), whose natives do not load on a desktop JVM:
 * only the members that Voice calls, handing the work on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid; this.sdpMLineIndex = sdpMLineIndex; this.sdp = sdp;
    }
}
