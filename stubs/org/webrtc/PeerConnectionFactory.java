/* Stand-in for the Android WebRTC library (org.webrtc), whose natives do not load on a desktop JVM:
 * only the members that Voice calls, handing the work on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.media.audio.AudioOptions;

import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

import java.util.ArrayList;

/**
 * Wraps a webrtc-java factory, built on the JavaAudioDeviceModule's device when one was set, and
 * forwards Android-style calls and observer callbacks to it.
 */
public class PeerConnectionFactory {
    private final dev.onvoid.webrtc.PeerConnectionFactory f;

    private PeerConnectionFactory(dev.onvoid.webrtc.PeerConnectionFactory f) { this.f = f; }

    /** webrtc-java loads its natives with its first class. */
    public static void initialize(InitializationOptions o) {}

    public static class InitializationOptions {
        public static Builder builder(Context c) { return new Builder(); }
        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private AudioDeviceModule adm;
        public Builder setAudioDeviceModule(AudioDeviceModule adm) { this.adm = adm; return this; }
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(adm instanceof JavaAudioDeviceModule
                    ? new dev.onvoid.webrtc.PeerConnectionFactory(((JavaAudioDeviceModule) adm).adm)
                    : new dev.onvoid.webrtc.PeerConnectionFactory());
        }
    }

    public AudioSource createAudioSource(MediaConstraints mc) {
        AudioOptions o = new AudioOptions();
        // Only mandatory constraints are read, only four keys matter, and only the exact value
        // "true" turns one on; Android also reads optional constraints.
        for (MediaConstraints.KeyValuePair kv : mc.mandatory) {
            boolean on = "true".equals(kv.value);
            if (kv.key.equals("googEchoCancellation")) o.echoCancellation = on;
            else if (kv.key.equals("googNoiseSuppression")) o.noiseSuppression = on;
            else if (kv.key.equals("googAutoGainControl")) o.autoGainControl = on;
            else if (kv.key.equals("googHighpassFilter")) o.highpassFilter = on;
        }
        return new AudioSource(f.createAudioSource(o));
    }

    public AudioTrack createAudioTrack(String id, AudioSource s) { return new AudioTrack(f.createAudioTrack(id, s.s)); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration cfg, PeerConnection.Observer o) {
        dev.onvoid.webrtc.RTCConfiguration c = new dev.onvoid.webrtc.RTCConfiguration();
        c.iceServers = new ArrayList<>();
        for (PeerConnection.IceServer s : cfg.iceServers) c.iceServers.add(s.s);
        return new PeerConnection(f.createPeerConnection(c, new PeerConnectionObserver() {
            @Override public void onIceCandidate(RTCIceCandidate x) {
                o.onIceCandidate(new IceCandidate(x.sdpMid, x.sdpMLineIndex, x.sdp));
            }
            @Override public void onConnectionChange(RTCPeerConnectionState s) {
                o.onConnectionChange(PeerConnection.PeerConnectionState.valueOf(s.name()));
            }
            @Override public void onAddTrack(RTCRtpReceiver r, dev.onvoid.webrtc.media.MediaStream[] ss) {
                dev.onvoid.webrtc.media.MediaStreamTrack t = r.getTrack();
                MediaStreamTrack w = t instanceof dev.onvoid.webrtc.media.audio.AudioTrack
                        ? new AudioTrack((dev.onvoid.webrtc.media.audio.AudioTrack) t) : new MediaStreamTrack(t);
                // Unlike Android, which passes the track's streams, listeners always get an empty
                // array.
                o.onAddTrack(new RtpReceiver(w), new MediaStream[0]);
            }
        }));
    }
}
