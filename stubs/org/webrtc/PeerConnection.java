/* Stand-in for the Android WebRTC library (org.webrtc), whose natives do not load on a desktop JVM:
 * only the members that Voice calls, handing the work on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        final RTCIceServer s = new RTCIceServer();

        public static Builder builder(String url) { return builder(List.of(url)); }
        public static Builder builder(List<String> urls) {
            Builder b = new Builder();
            b.s.s.urls = new ArrayList<>(urls);
            return b;
        }

        public static class Builder {
            final IceServer s = new IceServer();
            public Builder setUsername(String u) { s.s.username = u; return this; }
            public Builder setPassword(String p) { s.s.password = p; return this; }
            public IceServer createIceServer() { return s; }
        }
    }

    public static class RTCConfiguration {
        /** Unified plan is the only one webrtc-java speaks. */
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        final List<IceServer> iceServers;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState s);
        void onIceConnectionChange(IceConnectionState s);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState s);
        void onIceCandidate(IceCandidate c);
        void onIceCandidatesRemoved(IceCandidate[] c);
        void onAddStream(MediaStream s);
        void onRemoveStream(MediaStream s);
        void onDataChannel(DataChannel d);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver r, MediaStream[] streams);
        void onConnectionChange(PeerConnectionState s);
    }

    final RTCPeerConnection pc;

    PeerConnection(RTCPeerConnection pc) { this.pc = pc; }

    /** Closes the connection and lets go of the tracks it sends, so they can be disposed. */
    public void dispose() {
        for (dev.onvoid.webrtc.RTCRtpSender s : pc.getSenders()) pc.removeTrack(s);
        pc.close();
    }

    public void addTrack(MediaStreamTrack t, List<String> streamIds) { pc.addTrack(t.t, streamIds); }

    /**
     * The MediaConstraints argument is ignored here, whereas Android's org.webrtc applies the
     * constraints when it creates the offer or answer.
     */
    public void createOffer(SdpObserver o, MediaConstraints mc) { pc.createOffer(new RTCOfferOptions(), created(o)); }
    public void createAnswer(SdpObserver o, MediaConstraints mc) { pc.createAnswer(new RTCAnswerOptions(), created(o)); }

    public void setLocalDescription(SdpObserver o, SessionDescription d) { pc.setLocalDescription(rtc(d), set(o)); }
    public void setRemoteDescription(SdpObserver o, SessionDescription d) { pc.setRemoteDescription(rtc(d), set(o)); }

    /**
     * Always returns true after handing the candidate on, whereas Android's addIceCandidate
     * returns whether the native side accepted the candidate.
     */
    public boolean addIceCandidate(IceCandidate c) {
        pc.addIceCandidate(new RTCIceCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp));
        return true;
    }

    private static RTCSessionDescription rtc(SessionDescription d) { return new RTCSessionDescription(d.type.rtc, d.description); }

    private static CreateSessionDescriptionObserver created(SdpObserver o) {
        return new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription d) {
                o.onCreateSuccess(new SessionDescription(SessionDescription.Type.of(d.sdpType), d.sdp));
            }
            @Override public void onFailure(String e) { o.onCreateFailure(e); }
        };
    }

    private static SetSessionDescriptionObserver set(SdpObserver o) {
        return new SetSessionDescriptionObserver() {
            @Override public void onSuccess() { o.onSetSuccess(); }
            @Override public void onFailure(String e) { o.onSetFailure(e); }
        };
    }
}
