/*
 * Drives LAN play in Robolectric, with each Main made by phone() recorded so that down() makes it
 * leave after every test, and any standalone GameServer stopped. The first test hosts from the UI,
 * fetches the served page over raw HTTP and joins with a raw WebSocket Peer. A second Main then
 * joins by typed address, and the two sides alternate moves. The second test drives GameServer
 * directly with two Peers, checking which messages from a non-admin take effect and that a
 * rejoining id keeps its seat. Every wait goes through until(), which gives T.until a six-second
 * limit.
 */
package ir.gardetor.app;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** LAN play; .ci/run runs it in a network namespace of its own. */
@RunWith(RobolectricTestRunner.class)
public class LanTest {
    /**
     * Every Main built by phone(), so down() can make each one leave its LAN session even when an
     * assertion failed midway.
     */
    final List<Main> mains = new CopyOnWriteArrayList<>();
    /**
     * Set only by the server test; it stays null elsewhere, which is why down() checks it before
     * stopping.
     */
    GameServer server;

    @After public void down() {
        for (Main m : mains) m.lan.leave();
        if (server != null) server.stop();
    }

    static void until(BooleanSupplier c) throws InterruptedException { T.until(6000, c); }

    Main phone(String id) {
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        m.id = id;
        mains.add(m);
        return m;
    }

    /** A raw client such as a browser's, keeping every message it gets. */
    static final class Peer implements WsClient.Listener {
        final WsClient ws = new WsClient();
        final List<JSONObject> got = new CopyOnWriteArrayList<>();
        volatile boolean open;
        /**
         * Waits up to 200 rounds of 10 ms, about 2 s, for onOpen; the constructor returns even if
         * the socket never opened.
         */
        Peer(int port) throws InterruptedException {
            ws.connect("127.0.0.1", port, this);
            for (int i = 0; i < 200 && !open; i++) Thread.sleep(10);
        }
        @Override public void onOpen() { open = true; }
        /**
         * A message that does not parse as JSON is dropped without a trace.
         */
        @Override public void onMessage(String t) { try { got.add(new JSONObject(t)); } catch (Exception e) { } }
        @Override public void onClose() { open = false; }
        /**
         * kv alternates keys and values, in the form that Online.o takes, and the JSON is sent as
         * one text message.
         */
        void send(Object... kv) { ws.send(Online.o(kv).toString()); }
        /**
         * Scans backwards, so it gives the newest message whose "t" field equals t, or null when
         * none has arrived yet.
         */
        JSONObject last(String t) {
            for (int i = got.size() - 1; i >= 0; i--) if (t.equals(got.get(i).optString("t"))) return got.get(i);
            return null;
        }
    }

    /**
     * Sends an HTTP/1.0 request, so the response ends when the server closes the socket, and
     * readAllBytes returns headers and body together.
     */
    static String get(int port) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
            InputStream in = s.getInputStream();
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Types an address and taps "go". */
    static void type(Main m, String addr) {
        // Uses the first shown EditText in tree order; get() throws if the screen shows none.
        T.texts(m.ui, new ArrayList<>()).stream().filter(t -> t instanceof EditText).findFirst().get().setText(addr);
        T.tap(m.ui, "برو");
    }

    @Test public void hostServesPageAndPlaysInSyncWithGuest() throws Exception {
        Main host = phone("h");
        T.tap(host.ui, "بازی با دوستان");
        T.tap(host.ui, "میزبان شو");
        // A count of one means the host alone is in the lobby, which also means its server is up
        // and port can be read.
        until(() -> host.lan.players.length() == 1);
        int port = host.lan.server.port;
        TextView link = T.texts(host.ui, new ArrayList<>()).stream().filter(t -> t.getText().toString().startsWith("http://")).findFirst().get();
        // The address link must be laid out left to right even inside the right-to-left UI.
        assertEquals(View.TEXT_DIRECTION_LTR, link.getTextDirection());
        String page = get(port);
        // The served page must have its <!--NET--> marker replaced by the script that sets RB_NET
        // and RB_URL.
        assertTrue(page.contains("window.RB_NET=1;window.RB_URL='http://"));
        assertFalse(page.contains("<!--NET-->"));
        Peer web = new Peer(port);
        web.send("t", "hello", "id", "web", "name", "Web");
        // The web client counts as a player only after its hello, and it must itself receive a
        // lobby message.
        until(() -> host.lan.players.length() == 2 && web.last("lobby") != null);
        assertNotNull(T.find(host.ui, "Web"));
        web.ws.close();
        // Closing the socket before any game starts removes that player from the lobby again.
        until(() -> host.lan.players.length() == 1);

        Main guest = phone("g");
        guest.lan.screen();
        // The port "abc" is not a number, so the join must fail and show the error text before the
        // retry with the real port.
        type(guest, "127.0.0.1:abc");   // a port that is no number can't be reached
        until(() -> T.all(guest.ui).toString().contains("وصل نشد"));
        T.tap(guest.ui, "برگشت");
        type(guest, "127.0.0.1:" + port);
        until(() -> host.lan.players.length() == 2 && guest.lan.players.length() == 2);
        assertTrue(T.all(guest.ui).toString().contains(" · میزبان"));
        T.tap(host.ui, "شروع برای ۲ نفر");
        until(() -> host.lan.playing && guest.lan.playing);
        // Until the host presses Go, the guest is waiting, and its own Go leaves the board in
        // "setup".
        assertTrue(guest.play.waitingHost());
        guest.play.onGo();   // a guest's Go does nothing
        assertEquals("setup", guest.play.b.phase);
        host.play.onGo();
        until(() -> "play".equals(guest.play.b.phase));
        for (int k = 0; k < 2; k++) {
            // Each round picks whichever Main owns the current turn, plays its first legal move
            // and waits until the other side shows that seat at the new cell with the turn moved
            // on. Two rounds mean the second mover is the side that only received moves before.
            Main mover = host.play.isMine(host.play.b.turn) ? host : guest, other = mover == host ? guest : host;
            assertTrue(mover.play.canAct());
            assertFalse(other.play.canAct());
            GameRules.Move mv = GameRules.moves(mover.play.b, mover.play.b.turn).get(0);
            int seat = mover.play.b.turn;
            mover.play.onMove(mv);
            until(() -> other.play.b.players[seat].row == mv.row && other.play.b.players[seat].column == mv.column
                    && other.play.b.turn != seat);
        }
    }

    @Test public void serverCountsOnlyAdminAndKeepsSeatOnRejoin() throws Exception {
        // The page passed in is only the marker, so the test does not depend on the app's real
        // page.
        server = new GameServer("<!--NET-->");
        // Owner "a" makes the Peer with id "a" the admin, which the lobby reports under "admin".
        server.owner = "a";
        server.start();
        Peer a = new Peer(server.port), b = new Peer(server.port);
        a.send("t", "hello", "id", "a", "name", "A");
        b.send("t", "hello", "id", "b", "name", "B");
        until(() -> b.last("lobby") != null && b.last("lobby").optJSONArray("players").length() == 2);
        assertEquals("a", b.last("lobby").optString("admin"));
        // b is not the admin, so its cfg, its state before any game and its start must all be
        // dropped.
        b.send("t", "cfg", "cfg", Online.o("sel", "race", "timer", 0));
        b.send("t", "state", "state", Online.o("x", 1));
        b.send("t", "start", "state", Online.o("x", 2));
        a.send("t", "cfg", "cfg", Online.o("sel", "gems", "timer", 30));
        // Once a's later cfg with "gems" shows up at b, b's earlier messages have been handled,
        // and none of them produced a state.
        until(() -> "gems".equals(b.last("lobby").optJSONObject("cfg").optString("sel")));
        assertEquals(null, b.last("state"));
        GameRules.Board g = GameRules.create("face", new String[]{"A", "B"}, null, new String[]{"a", "b"}, 0, 0, null, 0);
        // A start from the admin carries a real board and must reach b as a state.
        a.send("t", "start", "state", GameRules.toJson(g));
        until(() -> b.last("state") != null);
        b.send("t", "reset");
        // During a game a non-admin's state is relayed: a must end with two states, from the start
        // and from this one, the last with turn 1.
        b.send("t", "state", "state", GameRules.toJson(g).put("turn", 1));
        until(() -> a.got.stream().filter(o -> "state".equals(o.optString("t"))).count() == 2);
        assertEquals(1, a.last("state").optJSONObject("state").optInt("turn"));

        b.ws.close();
        // After the close, b stays in the player list at index 1 with "on" false instead of being
        // removed.
        until(() -> a.last("lobby").optJSONArray("players").optJSONObject(1).optBoolean("on") == false);
        Peer b2 = new Peer(server.port);
        b2.send("t", "hello", "id", "b", "name", "B");
        // Rejoining with the same id must bring both the running state and the lobby back to the
        // new socket.
        until(() -> b2.last("state") != null && b2.last("lobby") != null);
        assertEquals(2, b2.last("lobby").optJSONArray("players").length());
        assertEquals("b", b2.last("lobby").optJSONArray("players").optJSONObject(1).optString("id"));
        // Seat 1 of the board's ids still holds "b", so the seat was kept across the reconnect.
        assertEquals("b", b2.last("state").optJSONObject("state").optJSONArray("ids").optString(1));
        a.ws.close(); b2.ws.close();
    }
}
