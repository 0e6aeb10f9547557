/*
 * Sets up two-way voice between players of the current game over WebRTC, carrying offers, answers
 * and ICE candidates as 'rtc' messages through Online. Each pair of players uses two connections:
 * one offered from this side to send our mic (kept in out), and one offered by the other player
 * and answered here to receive their audio (kept in incomingConns, its tracks in heard). start()
 * and stop() drive the outgoing side and msg() handles everything that arrives. WebRTC callbacks
 * are posted to the main-thread handler before they touch the maps, and each checks that its
 * connection is still the stored one, so callbacks from replaced connections are dropped. audioOn
 * and audioOff save and restore the phone's audio mode around any use.
 */
package ir.gardetor.app;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

/** Optional in-game voice chat over WebRTC, signalled through 'rtc'
 *  messages sent via the online connection. */
final class Voice {

    private final Context ctx;
    private final Online online;
    /**
     * WebRTC observers fire on native threads; callbacks that read or change the maps are posted
     * here so that work runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Run on every change of the voice state so the UI can repaint. */
    Runnable changed;
    /** Run when lastToast is set, so the host can display it. */
    Runnable toastHook;
    /**
     * Set by toast() just before toastHook runs, so the hook reads the message from here.
     */
    String lastToast;
    /** Players whose voice is on right now. */
    final Set<Integer> talking = new HashSet<>();

    /**
     * When true every remembered remote track is disabled, and tracks that arrive later start
     * disabled in onAddTrack.
     */
    boolean deaf;
    /**
     * True from a successful start() until stop(); it gates peerBack, the failure retry in offer()
     * and audioOff.
     */
    boolean live;

    private PeerConnectionFactory factory;
    private AudioSource src;
    private AudioTrack micTrack;
    // uid -> connection we initiated (outgoing voice)
    private final Map<Integer, PeerConnection> out = new HashMap<>();
    // uid -> connection they initiated (incoming voice)
    private final Map<Integer, PeerConnection> incomingConns = new HashMap<>();
    // uid -> the remote tracks we were handed, so deafen can mute them
    private final Map<Integer, List<AudioTrack>> heard = new HashMap<>();

    /**
     * -1 means the audio mode has not been changed; any value >= 0 is the mode audioOn saved and
     * will restore, and also marks that audioOn already ran.
     */
    private int oldMode = -1;
    private boolean oldSpeaker;

    Voice(Context ctx, Online online) {
        this.ctx = ctx.getApplicationContext();
        this.online = online;
    }

    /**
     * Built once on first use, with the hardware echo canceller and noise suppressor; later calls
     * return the same instance, which is why start() can use the field right after calling this.
     */
    private PeerConnectionFactory factory() {
        if (factory != null) return factory;
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions());
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(JavaAudioDeviceModule.builder(ctx)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule())
            .createPeerConnectionFactory();
        return factory;
    }

    /** A peer connection using the ICE servers the server advertises,
     *  or a public STUN server if it sends none. */
    private PeerConnection newPc(PeerConnection.Observer o) {
        List<PeerConnection.IceServer> ls = new ArrayList<>();
        JSONArray ice = online.ice;
        // Each entry may give "urls" as an array or as one string; entries with neither are
        // skipped. The fallback applies only when the list is null or empty, so a non-empty list
        // whose entries all lack URLs yields a configuration with no servers.
        if (ice != null && ice.length() != 0) {
            for (int i = 0; i < ice.length(); i++) {
                JSONObject s = ice.optJSONObject(i);
                if (s == null) continue;
                List<String> urls = new ArrayList<>();
                JSONArray arr = s.optJSONArray("urls");
                if (arr != null) {
                    for (int j = 0; j < arr.length(); j++) urls.add(arr.optString(j));
                } else if (!s.optString("urls").isEmpty()) {
                    urls.add(s.optString("urls"));
                }
                if (urls.isEmpty()) continue;
                PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(urls);
                // For example {"urls":"turn:h","username":"u","credential":"p"} becomes one server
                // with that URL, user name and password.
                if (s.has("username")) b.setUsername(s.optString("username"));
                if (s.has("credential")) b.setPassword(s.optString("credential"));
                ls.add(b.createIceServer());
            }
        } else {
            ls.add(PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer());
        }
        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(ls);
        // Unified Plan matches the per-track addTrack and onAddTrack API used by offer() and
        // msg().
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // The result can be null; both callers check for that and give up on the connection.
        return factory().createPeerConnection(cfg, o);
    }

    private void sendRtc(int to, JSONObject d) {
        // start() and stop() pass 0 as the recipient for their on and off notices.
        online.send(Online.o("t", "rtc", "to", to, "d", d), null);
    }

    private void fire() {
        if (changed != null) changed.run();
    }

    // True if this uid is a player of the current game; ids are compared
    // as strings.
    private boolean inGame(int uid) {
        // The player ids sit at game.s.ids; optString turns numbers into text, so uid 12 matches
        // both "12" and 12 in that array.
        JSONObject g = online.game;
        JSONArray ids = g == null ? null
            : (g.optJSONObject("s") == null ? null : g.optJSONObject("s").optJSONArray("ids"));
        if (ids == null) return false;
        for (int i = 0; i < ids.length(); i++)
            if (ids.optString(i).equals(String.valueOf(uid))) return true;
        return false;
    }

    // Switch to communication mode with the speaker on while voice is in
    // use, and put the phone back exactly as it was afterwards.
    private void audioOn() {
        // Without this guard a second call would save the already-changed mode and speaker state,
        // and audioOff would then restore those instead of the originals.
        if (oldMode >= 0) return;
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        oldMode = am.getMode();
        oldSpeaker = am.isSpeakerphoneOn();
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(true);
    }

    private void audioOff() {
        // Restores only once the mic is off and no incoming connection is left, so stop(TRUE),
        // which keeps incoming connections, leaves communication mode on.
        if (oldMode < 0 || live || !incomingConns.isEmpty()) return; // still needed
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(oldMode);
        am.setSpeakerphoneOn(oldSpeaker);
        oldMode = -1;
    }

    /** Open the mic and call every player who is on. */
    void start() {
        if (online.game == null) return;
        JSONObject s = online.game.optJSONObject("s");
        if (s.optInt("winner", -1) >= 0) return; // game is over
        MediaConstraints mc;
        // Throwable also catches Errors from the native library; on any failure the mic is not
        // opened, live stays false and nobody is called.
        try {
            mc = new MediaConstraints();
            for (String k : new String[]{
                "googEchoCancellation", "googNoiseSuppression",
                "googAutoGainControl", "googHighpassFilter"})
                mc.mandatory.add(new MediaConstraints.KeyValuePair(k, "true"));
            src = factory().createAudioSource(mc);
            micTrack = factory.createAudioTrack("rbmic", src);
            micTrack.setEnabled(true);
        } catch (Throwable t) {
            Dbg.add("voice start: " + t);
            toast("\u06af\u0641\u062a\u06af\u0648\u06cc \u0635\u0648\u062a\u06cc \u0631\u0648\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0631\u0627\u0647 \u0646\u06cc\u0641\u062a\u0627\u062f");
            return;
        }
        live = true;
        audioOn();
        // Announces ourselves before offering, so each player receiving an offer has already been
        // told we are on.
        sendRtc(0, Online.o("k", "on"));
        JSONArray pl = online.game.optJSONArray("players");
        if (pl != null) for (int i = 0; i < pl.length(); i++) {
            JSONObject p = pl.optJSONObject(i);
            if (p.optInt("uid") == online.uid) continue;
            // Only players marked on who have not left are called; others can still reach us later
            // through peerBack.
            if (p.optBoolean("on") && !p.optBoolean("left"))
                offer(p.optInt("uid"), false);
        }
        fire();
        toast("\u0645\u06cc\u06a9\u0631\u0648\u0641\u0648\u0646 \u0631\u0648\u0634\u0646 \u0634\u062f\u061b \u0628\u0642\u06cc\u0647 \u0635\u062f\u0627\u06cc\u062a \u0631\u0627 \u0645\u06cc\u200c\u0634\u0646\u0648\u0646\u062f");
    }

    private void toast(String m) {
        lastToast = m;
        if (toastHook != null) toastHook.run();
    }

    /** Close our outgoing connections and drop the mic. FALSE skips
     *  telling the others; TRUE keeps the incoming connections. */
    void stop(Boolean reconnect) {
        // null is the default: notify others and close everything. Only a live mic sends "off", so
        // stopping twice sends it once.
        if (live && !Boolean.FALSE.equals(reconnect))
            sendRtc(0, Online.o("k", "off"));
        live = false;
        for (PeerConnection pc : out.values()) pc.dispose();
        out.clear();
        if (micTrack != null) { micTrack.dispose(); micTrack = null; }
        if (src != null) { src.dispose(); src = null; }
        // With TRUE the incoming connections, heard tracks and talking set survive, so others stay
        // audible.
        if (!Boolean.TRUE.equals(reconnect)) {
            for (PeerConnection pc : incomingConns.values()) pc.dispose();
            incomingConns.clear();
            heard.clear();
            talking.clear();
        }
        // audioOff itself decides whether the saved audio mode can be restored yet.
        audioOff();
        fire();
    }

    void setDeaf(boolean d) {
        deaf = d;
        // Only tracks already stored in heard are affected; later arrivals read deaf themselves.
        for (List<AudioTrack> ts : heard.values())
            for (AudioTrack t : ts) t.setEnabled(!d);
        fire();
    }

    /** A player reconnected: re-establish our outgoing link to them. */
    void peerBack(int uid) {
        if (!live) return;
        offer(uid, false);
    }

    // Our outgoing connection to uid (we are the offerer).
    private void offer(int uid, boolean retried) {
        // Any existing outgoing connection to this player is closed first, so out holds at most
        // one per uid.
        PeerConnection old = out.remove(uid);
        if (old != null) old.dispose();
        // The observer is made before the connection exists, so it captures this holder, filled
        // once newPc returns; comparing out.get(uid) with me[0] lets callbacks from a replaced or
        // stopped connection be ignored.
        final PeerConnection[] me = new PeerConnection[1];
        PeerConnection pc = newPc(new PeerObserver() {
            @Override public void onIceCandidate(IceCandidate c) {
                handler.post(new Runnable() { public void run() {
                    // "o" tells the receiver the candidate belongs to its incoming connection from
                    // us.
                    if (out.get(uid) == me[0])
                        sendRtc(uid, Online.o(
                            "k", "ice", "dir", "o", "c", cand(c)));
                }});
            }
            @Override public void onConnectionChange(PeerConnection.PeerConnectionState st) {
                handler.post(new Runnable() { public void run() {
                    // Only the first attempt retries: the retry passes true, so a second failure
                    // schedules nothing.
                    if (st == PeerConnection.PeerConnectionState.FAILED
                        && out.get(uid) == me[0] && live && !retried) {
                        // One retry with a fresh offer.
                        handler.postDelayed(new Runnable() { public void run() {
                            // Checked again after the 2000 ms delay, since stop() may have run or a
                            // new connection may have replaced this one in between.
                            if (live && out.get(uid) == me[0]) offer(uid, true);
                        }}, 2000);
                    }
                }});
            }
        });
        if (pc == null) return;
        me[0] = pc;
        out.put(uid, pc);
        // Callers reach here only while live is true, after start() created micTrack.
        pc.addTrack(micTrack, Collections.singletonList("rbvoice"));
        // Offer flow: create the offer, set it locally, then on the main thread send it, but only
        // if this connection is still the stored one.
        pc.createOffer(new Sdp() {
            @Override public void onCreateSuccess(final SessionDescription sd) {
                pc.setLocalDescription(new Sdp() {
                    @Override public void onSetSuccess() {
                        handler.post(new Runnable() { public void run() {
                            if (out.get(uid) != pc) return;
                            sendRtc(uid, Online.o(
                                "k", "offer", "sdp", sdp(sd)));
                        }});
                    }
                }, sd);
            }
        }, new MediaConstraints());
    }

    /** Handles one 'rtc' message from another player. */
    void msg(final int from, JSONObject d) {
        // Messages from anyone not listed in the current game are dropped before any state
        // changes.
        if (d == null || online.game == null) return;
        if (!inGame(from)) return; // only see/hear people in our game
        String k = d.optString("k");
        if (k.equals("on")) {
            // Only marks the sender as talking; the audio arrives through their separate "offer".
            talking.add(from);
            fire();
        } else if (k.equals("off")) {
            talking.remove(from);
            // Tears down only the incoming side from this player; our outgoing connection to them
            // stays.
            PeerConnection old = incomingConns.remove(from);
            heard.remove(from);
            if (old != null) old.dispose();
            audioOff();
            fire();
        } else if (k.equals("offer")) {
            // A fresh offer from the same player replaces the previous incoming connection and its
            // remembered tracks.
            PeerConnection old = incomingConns.remove(from);
            if (old != null) old.dispose();
            heard.remove(from);
            final PeerConnection[] me = new PeerConnection[1];
            PeerConnection pc = newPc(new PeerObserver() {
                @Override public void onIceCandidate(IceCandidate c) {
                    handler.post(new Runnable() { public void run() {
                        if (incomingConns.get(from) == me[0])
                            sendRtc(from, Online.o(
                                "k", "ice", "dir", "i", "c", cand(c)));
                    }});
                }
                @Override public void onAddTrack(RtpReceiver r, MediaStream[] ss) {
                    // Runs on a WebRTC thread; only audio tracks are kept, and storing them waits
                    // for the main thread.
                    final MediaStreamTrack tr = r.track();
                    if (!(tr instanceof AudioTrack)) return;
                    handler.post(new Runnable() { public void run() {
                        if (incomingConns.get(from) != me[0]) return; // replaced
                        AudioTrack t = (AudioTrack) tr;
                        t.setEnabled(!deaf);
                        List<AudioTrack> ts = heard.get(from);
                        if (ts == null) { ts = new ArrayList<>(); heard.put(from, ts); }
                        ts.add(t);
                    }});
                }
            });
            if (pc == null) return;
            me[0] = pc;
            incomingConns.put(from, pc);
            // The sender counts as talking and the audio mode switches as soon as the connection
            // is registered, before any answer is made.
            talking.add(from);
            audioOn();
            fire();
            final SessionDescription offer = desc(d.optJSONObject("sdp"));
            // A missing or unparsable sdp stops here, with the connection already registered.
            if (offer == null) return;
            // Answer flow: apply their offer, create an answer, set it locally, then send it from
            // the main thread if this connection is still current.
            pc.setRemoteDescription(new Sdp() {
                @Override public void onSetSuccess() {
                    pc.createAnswer(new Sdp() {
                        @Override public void onCreateSuccess(final SessionDescription sd) {
                            pc.setLocalDescription(new Sdp() {
                                @Override public void onSetSuccess() {
                                    handler.post(new Runnable() { public void run() {
                                        if (incomingConns.get(from) != pc) return;
                                        sendRtc(from, Online.o(
                                            "k", "answer", "sdp", sdp(sd)));
                                    }});
                                }
                            }, sd);
                        }
                    }, new MediaConstraints());
                }
            }, offer);
        } else if (k.equals("answer")) {
            // The answer goes to whatever outgoing connection is stored for the sender; nothing
            // happens without one or with a bad sdp.
            PeerConnection pc = out.get(from);
            SessionDescription sd = desc(d.optJSONObject("sdp"));
            if (pc != null && sd != null)
                pc.setRemoteDescription(new Sdp(), sd);
        } else if (k.equals("ice")) {
            // dir is the sender's side: "o" comes from their outgoing
            // connection, which is our incoming one, and "i" from theirs
            // incoming, which is our outgoing one.
            PeerConnection pc = (d.optString("dir").equals("o")
                    ? incomingConns : out).get(from);
            JSONObject c = d.optJSONObject("c");
            // A candidate with an empty "candidate" string is ignored.
            if (pc == null || c == null || c.optString("candidate").isEmpty())
                return;
            pc.addIceCandidate(new IceCandidate(
                c.optString("sdpMid"), c.optInt("sdpMLineIndex"),
                c.optString("candidate")));
        }
    }

    /**
     * For example an offer becomes {"type":"offer","sdp":"v=0..."}, the form desc() reads back.
     */
    private static JSONObject sdp(SessionDescription sd) {
        return Online.o("type", sd.type.canonicalForm(), "sdp", sd.description);
    }

    /**
     * An unknown "type" makes fromCanonicalForm throw; that and any other failure return null,
     * which callers treat as no description.
     */
    private static SessionDescription desc(JSONObject d) {
        if (d == null) return null;
        try {
            return new SessionDescription(
                SessionDescription.Type.fromCanonicalForm(d.optString("type")),
                d.optString("sdp"));
        } catch (Exception e) { return null; }
    }

    /**
     * Carries the three fields the receiver passes to the IceCandidate constructor in msg().
     */
    private static JSONObject cand(IceCandidate c) {
        return Online.o(
            "candidate", c.sdp, "sdpMid", c.sdpMid, "sdpMLineIndex", c.sdpMLineIndex);
    }

    /**
     * Empty SDP callbacks so each use overrides only the step it needs; create and set failures
     * are logged and end that chain.
     */
    private static class Sdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription d) { }
        @Override public void onSetSuccess() { }
        @Override public void onCreateFailure(String e) { Dbg.add("voice sdp: " + e); }
        @Override public void onSetFailure(String e) { Dbg.add("voice sdp: " + e); }
    }

    /**
     * Empty observer, so connections override just the ICE-candidate, track and state callbacks
     * they use.
     */
    private static class PeerObserver implements PeerConnection.Observer {
        @Override public void onSignalingChange(PeerConnection.SignalingState s) { }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) { }
        @Override public void onIceConnectionReceivingChange(boolean r) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) { }
        @Override public void onIceCandidate(IceCandidate c) { }
        @Override public void onIceCandidatesRemoved(IceCandidate[] c) { }
        @Override public void onAddStream(MediaStream s) { }
        @Override public void onRemoveStream(MediaStream s) { }
        @Override public void onDataChannel(DataChannel d) { }
        @Override public void onRenegotiationNeeded() { }
        @Override public void onAddTrack(RtpReceiver r, MediaStream[] ss) { }
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState s) { }
    }
}
