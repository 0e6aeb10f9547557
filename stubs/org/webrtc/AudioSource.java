/* Stand-in for the Android WebRTC library (org.webrtc), whose natives do not load on a desktop JVM:
 * only the members that Voice calls, handing the work on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc;

public class AudioSource {
    final dev.onvoid.webrtc.media.audio.AudioTrackSource s;

    AudioSource(dev.onvoid.webrtc.media.audio.AudioTrackSource s) { this.s = s; }

    /** The native source lives as long as the tracks made from it. */
    public void dispose() {}
}
