/* Stand-in for the Android WebRTC library (org.webrtc), whose natives do not load on a desktop JVM:
 * only the members that Voice calls, handing the work on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc;

public class MediaStreamTrack {
    final dev.onvoid.webrtc.media.MediaStreamTrack t;

    MediaStreamTrack(dev.onvoid.webrtc.media.MediaStreamTrack t) { this.t = t; }

    public boolean setEnabled(boolean on) { t.setEnabled(on); return true; }
    public boolean enabled() { return t.isEnabled(); }
    public void dispose() { t.dispose(); }
}
