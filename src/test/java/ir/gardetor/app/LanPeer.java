package ir.gardetor.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * One of two app instances in two network namespaces (.ci/lan-pair starts both, -Drole=host or
 * guest): the guest finds the host through Discovery, they meet in the lobby and play to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class LanPeer {
    @Test public void play() throws Exception {
        boolean host = "host".equals(System.getProperty("role"));
        String at = System.getProperty("hostIp") + ":8000";
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        m.id = host ? "h" : "g";
        T.tap(m.ui, "بازی با دوستان");
        if (host) {
            T.tap(m.ui, "میزبان شو");
            T.until(90000, () -> m.lan.players.length() == 2);
            T.tap(m.ui, "شروع برای ۲ نفر");
            T.until(10000, () -> m.lan.playing);
            m.play.onGo();
        } else {
            T.until(60000, () -> T.find(m.ui, at) != null);
            T.tap(m.ui, at);
            T.until(30000, () -> m.lan.playing && "play".equals(m.play.b.phase));
        }
        T.until(120000, () -> {
            if (m.play.canAct()) m.play.onMove(T.greedy(m.play.b, m.play.b.turn));
            return m.play.b.winner >= 0;
        });
        T.until(5000, () -> T.find(m.ui, "منوی اصلی") != null);
        System.out.println("peer result: winner=" + m.play.b.winner + " moves=" + m.play.b.moves
                + " gid=" + m.play.b.gameId);
        // stay a while so the other side sees the end before this one leaves
        for (int i = 0; i < 100; i++) { Thread.sleep(30); T.idle(30); }
        m.lan.leave();
    }
}
