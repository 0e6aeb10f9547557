/* Stand-in for the Android WebRTC library (org.webrtc), whose natives do not load on a desktop JVM:
 * only the members that Voice calls, handing the work on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(dev.onvoid.webrtc.media.audio.AudioTrack t) { super(t); }
}
