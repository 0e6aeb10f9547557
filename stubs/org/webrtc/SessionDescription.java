/* Stand-in for the Android WebRTC library (org.webrtc), whose natives do not load on a desktop JVM:
 * only the members that Voice calls, handing the work on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc;

import dev.onvoid.webrtc.RTCSdpType;

public class SessionDescription {
    public enum Type {
        OFFER(RTCSdpType.OFFER), PRANSWER(RTCSdpType.PR_ANSWER), ANSWER(RTCSdpType.ANSWER),
        ROLLBACK(RTCSdpType.ROLLBACK);
        final RTCSdpType rtc;
        Type(RTCSdpType rtc) { this.rtc = rtc; }
        public String canonicalForm() { return name().toLowerCase(); }
        public static Type fromCanonicalForm(String s) { return valueOf(s.toUpperCase()); }
        static Type of(RTCSdpType t) {
            for (Type x : values()) if (x.rtc == t) return x;
            throw new IllegalArgumentException(String.valueOf(t));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) { this.type = type; this.description = description; }
}
