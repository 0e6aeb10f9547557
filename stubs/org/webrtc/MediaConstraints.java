/* Stand-in for the Android WebRTC library (org.webrtc), whose natives do not load on a desktop JVM:
 * only the members that Voice calls, handing the work on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    public static class KeyValuePair {
        final String key, value;
        public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
    }
}
