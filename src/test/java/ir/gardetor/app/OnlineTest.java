package ir.gardetor.app;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Online play through the stand-in server (stubs/online-server), on loopback. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    /**
     * Null in the test that uses a bare ServerSocket, so down() destroys only a process that was
     * started.
     */
    Process server;
    /**
     * Must be set before phone() is called, because phone() writes it into the server URL.
     */
    int port;

    /** Starts the stand-in server on a free port and waits until it listens. */
    static Process stand(int port) throws Exception {
        // Runs node on a relative script path, so it needs node on the PATH and the project root
        // as the working directory. stderr is merged into stdout so that errors show up in the
        // first line.
        Process p = new ProcessBuilder("node", "stubs/online-server/server.js", String.valueOf(port))
                .redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = r.readLine();
        // A null line means the process ended without output; any other first line is reported in
        // the failure.
        if (line == null || !line.contains("online stand-in")) throw new AssertionError("server: " + line);
        return p;
    }

    /** Both phones ask the server for a random opponent until they play each other. */
    static void meet(Main... ms) throws Exception {
        for (Main m : ms) {
            T.tap(m.ui, "بازی آنلاین");
            T.until(5000, () -> T.find(m.ui, "حریف تصادفی") != null);
            T.tap(m.ui, "حریف تصادفی");
        }
        // Uses ms[0] and ms[1] only, so exactly two phones are expected.
        T.until(5000, () -> ms[0].web.playing && ms[1].web.playing);
    }

    static int freePort() throws Exception { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }

    @After public void down() { if (server != null) server.destroy(); }

    Main phone() {
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        m.prefs.edit().putString("server", "ws://127.0.0.1:" + port).apply();
        return m;
    }

    @Test public void backWhileConnectingDropsTheConnection() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
            // accept() fails after 5 s if the app never connects, which fails the test.
            s.setSoTimeout(5000);
            Main m = phone();
            View go = T.find(m.ui, "بازی آنلاین");
            while (!go.isClickable()) go = (View) go.getParent();
            go.performClick();
            m.onBackPressed();   // before the connection is made
            try (Socket c = s.accept()) {
                c.setSoTimeout(5000);
                InputStream in = c.getInputStream();
                // Reads to end of stream; the 5 s read timeout fails the test if the client keeps
                // the connection open instead of closing it.
                while (in.read() >= 0) { }   // the client closes; no answer is awaited
            }
        }
    }

    @Test public void twoPlayersMeetAndAMoveReachesTheOther() throws Exception {
        server = stand(port = freePort());
        Main a = phone(), b = phone();
        meet(a, b);
        // The two phones must get distinct uids from the server.
        assertNotEquals(a.web.online.uid, b.web.online.uid);
        // Only a presses Go; b reaching "play" shows that the start came over the server.
        a.play.onGo();
        T.until(5000, () -> "play".equals(b.play.b.phase));
        Main mover = a.play.isMine(a.play.b.turn) ? a : b, other = mover == a ? b : a;
        assertFalse(other.play.canAct());
        int seat = mover.play.b.turn;
        GameRules.Move mv = GameRules.moves(mover.play.b, seat).get(0);
        mover.play.onMove(mv);
        T.until(5000, () -> other.play.b.players[seat].row == mv.row && other.play.b.turn != seat);
        assertTrue(other.play.canAct());
        // leaving tells the server; the other sees the seat left
        mover.web.leave();
        T.until(5000, () -> other.web.online.game.optJSONArray("players").optJSONObject(seat).optBoolean("left"));
        // The leaver's seat is flagged "left", and the other side's id at the remaining seat, 1 -
        // seat, is its own uid as a string.
        assertEquals(other.web.online.uid, Integer.parseInt(other.play.b.ids[1 - seat]));
    }
}
