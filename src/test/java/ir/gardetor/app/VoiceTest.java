package ir.gardetor.app;

import android.Manifest;
import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.AudioTrack;
import org.webrtc.PeerConnection;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Voice chat through the stand-in server and webrtc-java. WebRTC gathers no candidates on loopback
 * alone, so .ci/run runs this class in a network namespace with a dummy interface.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    Process server;

    @After public void down() { if (server != null) server.destroy(); }

    /**
     * Unchecked: the caller names the value type and gets the private map, which is keyed by uid.
     */
    static <V> Map<Integer, V> map(Voice v, String name) throws Exception { return T.field(v, name); }

    /**
     * False when there is no outgoing connection for uid; otherwise true only in webrtc-java's
     * CONNECTED state.
     */
    static boolean connected(Voice v, int uid) throws Exception {
        PeerConnection pc = VoiceTest.<PeerConnection>map(v, "out").get(uid);
        if (pc == null) return false;
        return T.<dev.onvoid.webrtc.RTCPeerConnection>field(pc, "pc").getConnectionState()
                == dev.onvoid.webrtc.RTCPeerConnectionState.CONNECTED;
    }

    /**
     * Null until a track from that uid has arrived.
     */
    static List<AudioTrack> heard(Voice v, int uid) throws Exception {
        return VoiceTest.<List<AudioTrack>>map(v, "heard").get(uid);
    }

    @Test public void twoPlayersTalk() throws Exception {
        int port = OnlineTest.freePort();
        server = OnlineTest.stand(port);
        // Grants the microphone permission up front so that turning the mic on needs no permission
        // dialog.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Main a = Robolectric.buildActivity(Main.class).setup().get(), b = Robolectric.buildActivity(Main.class).setup().get();
        a.prefs.edit().putString("server", "ws://127.0.0.1:" + port).apply();
        OnlineTest.meet(a, b);
        int ua = a.web.online.uid, ub = b.web.online.uid;
        int seatA = a.play.mySeat();
        // The server must hand the client exactly one ICE server entry.
        assertEquals(1, a.web.online.ice.length());

        // a uid outside the game is ignored
        b.web.voice.msg(999, Online.o("k", "on"));
        assertFalse(b.web.voice.talking.contains(999));

        T.tap(a.ui, "میکروفون");
        assertTrue(a.web.voice.live);
        // Turning a's mic on must show a's seat as talking on b, which proves the signal went
        // through the server.
        T.until(20000, () -> b.play.talking(seatA));
        T.tap(b.ui, "میکروفون");
        // BooleanSupplier cannot throw checked exceptions, so reflection failures are rethrown
        // unchecked.
        T.until(20000, () -> {
            try {
                return connected(a.web.voice, ub) && connected(b.web.voice, ua)
                        && heard(a.web.voice, ub) != null && heard(b.web.voice, ua) != null;
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        assertTrue(heard(b.web.voice, ua).get(0).enabled());

        // "off" drops the incoming connection; my own mic off keeps hearing the others
        T.tap(a.ui, "میکروفون روشن شد؛ بقیه صدایت را می‌شنوند");
        assertFalse(a.web.voice.live);
        T.until(5000, () -> !b.play.talking(seatA));
        assertTrue(VoiceTest.<PeerConnection>map(b.web.voice, "incomingConns").isEmpty());
        assertNotNull(heard(a.web.voice, ub));
        assertTrue(a.play.talking(b.play.mySeat()));

        // deaf mutes a track that arrives later
        T.tap(b.ui, "صدای بقیه: روشن");
        assertTrue(b.web.voice.deaf);
        T.tap(a.ui, "میکروفون");
        T.until(20000, () -> {
            try { return heard(b.web.voice, ua) != null; } catch (Exception e) { throw new RuntimeException(e); }
        });
        assertFalse(heard(b.web.voice, ua).get(0).enabled());
        assertNotNull(T.find(b.ui, "صدای بقیه: خاموش"));
        a.web.leave();
        b.web.leave();
    }
}
