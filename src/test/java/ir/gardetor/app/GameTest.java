package ir.gardetor.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    static Main main() { return Robolectric.buildActivity(Main.class).setup().get(); }

    /** Waits for a bot step: the worker thread, then the main looper. */
    static void waitBot(Play p) throws InterruptedException {
        for (int i = 0; i < 400 && p.b.winner < 0 && !p.canAct(); i++) { T.idle(700); Thread.sleep(5); }
    }

    @Test public void wholeGameAgainstBotReachesResult() throws Exception {
        Main m = main();
        T.tap(m.ui, "بازی با ربات");
        T.tap(m.ui, "شروع بازی");
        Play p = m.play;
        assertEquals("setup", p.b.phase);
        p.onGo();
        boolean walled = false;
        while (p.b.winner < 0) {
            waitBot(p);
            if (p.b.winner >= 0) break;
            assertTrue(p.canAct());
            int me = p.b.turn, other = 1 - me, walls = p.b.walls.size();
            if (!walled) {
                // a wall on the bot's path
                for (int[] c : GameRules.pathOf(p.b, other)) {
                    for (char o : new char[]{'h', 'v'})
                        if (!walled && c[0] < p.b.rows - 1 && c[1] < p.b.cols - 1 && GameRules.wallOk(p.b, o, c[0], c[1])) {
                            p.onWall(o, c[0], c[1]);
                            walled = true;
                        }
                    if (walled) break;
                }
                assertEquals(walls + 1, p.b.walls.size());
                continue;
            }
            p.onMove(T.greedy(p.b, me));
        }
        T.idle(1000);
        assertNotNull(T.find(m.ui, "بازی دوباره"));
        assertNotNull(T.find(m.ui, "منوی اصلی"));
        T.tap(m.ui, "بازی دوباره");
        assertEquals("setup", p.b.phase);
        assertEquals(-1, p.b.winner);
    }

    static void tap(View v, float x, float y) {
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(0, 0, a, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** A local game of the given mode, bots at level 1 unless levels are given. */
    static Play game(Main m, String mode, int[] levels, int per) {
        String[] names = new String[levels.length];
        for (int i = 0; i < names.length; i++) names[i] = "p" + i;
        m.play.me = null; m.play.link = null;
        m.play.start(GameRules.create(mode, names, levels, null, 0, per, null, 0));
        m.play.onGo();
        return m.play;
    }

    @Test public void wallThatClosesTheLastPathIsRefused() {
        Main m = main();
        Play p = game(m, "face", new int[]{0, 0}, 0);
        GameRules.Board b = p.b;
        // Box seat 1 in: walls on three sides leave one way out.
        int r = b.players[1].row, c = b.players[1].column;
        assertEquals(0, r);
        b.players[0].wallsLeft = 10;
        p.onWall('v', 0, c - 2);   // left of c-1 ... c
        assertEquals(1, b.walls.size());
        b.turn = 0;
        p.onWall('v', 0, c);       // right of c
        assertEquals(2, b.walls.size());
        b.turn = 0;
        int before = b.walls.size();
        p.onWall('h', 0, c - 1);   // would close cells c-1, c below row 0
        assertEquals(before, b.walls.size());
        assertTrue(GameRules.dist(b, 1) > 0);
        assertEquals(0, b.turn);
    }

    @Test public void eraserRemovesAnEnemyWallThroughErasePick() {
        Main m = main();
        Play p = game(m, "cards", new int[]{0, 0}, 0);
        GameRules.Board b = p.b;
        b.turn = 1;
        p.onWall('h', 3, 3);
        assertEquals(0, b.turn);
        int id = b.walls.get(0).id;
        b.players[0].hand.clear();
        b.players[0].hand.add(2);
        p.onCard(0);
        assertEquals(0, m.gv.erasePick);
        assertEquals(1, b.walls.size());
        p.onErase(id);
        assertTrue(b.walls.isEmpty());
        assertEquals(-1, m.gv.erasePick);
        assertTrue(b.players[0].hand.isEmpty());
        assertEquals(0, b.turn);   // a card does not end the turn
        // a card already used this move is refused
        b.players[0].hand.add(1);
        p.onCard(0);
        assertEquals(1, b.players[0].hand.size());
    }

    @Test public void secretGoalMoves() throws Exception {
        Main m = main();
        Play p = game(m, "secret", new int[]{0, 0}, 0);
        GameRules.Board b = p.b;
        GameRules.Player me = b.players[0];
        int r = me.gCellR, c = me.gCellC;
        int nc = c == 1 ? 2 : 1;
        int nr = r;
        if (!GameRules.goalOk(b, 0, nr, nc)) { nr = r == 1 ? 2 : 1; nc = c; }
        assertFalse(GameRules.goalOk(b, 0, r, c));
        // a tap on the goal button, then a tap on the new cell
        GameView gv = m.gv;
        gv.draw(new Canvas(Bitmap.createBitmap(gv.getWidth(), gv.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF btn = T.<java.util.List<RectF>>field(gv, "handBtns").get(0);
        tap(gv, btn.centerX(), btn.centerY());
        tap(gv, gv.bx + nc * gv.cp + gv.cs / 2, gv.by + nr * gv.cp + gv.cs / 2);
        assertEquals(nr, me.gCellR);
        assertEquals(nc, me.gCellC);
        assertEquals(1, me.goalsMade);
        assertEquals(1, b.turn);
    }

    @Test public void thirdGemWinsAndTheResultReadsPersianDigits() {
        Main m = main();
        Play p = game(m, "gems", new int[]{0, 0}, 0);
        GameRules.Board b = p.b;
        b.target = 3;
        b.players[0].gems = 2;
        GameRules.Move mv = GameRules.moves(b, 0).get(0);
        b.gems.add(new int[]{mv.row, mv.column});
        p.onMove(mv);
        assertEquals(0, b.winner);
        T.idle(1000);
        assertNotNull(T.find(m.ui, "۳ گنج"));
    }

    /** Seat 1 a step from its goal. */
    static void nearGoal(GameRules.Board b) {
        List<int[]> path = GameRules.pathOf(b, 1);
        int[] c = path.get(path.size() - 2);
        b.players[1].row = c[0]; b.players[1].column = c[1];
    }

    @Test public void aSureWinnerKeepsItsBanner() throws Exception {
        Main m = main();
        Play p = game(m, "face", new int[]{0, 0}, 0);
        nearGoal(p.b);
        p.b.players[0].wallsLeft = 0;
        p.onMove(GameRules.moves(p.b, 0).get(0));
        assertEquals(1, p.b.auto);
        Canvas c = new Canvas(Bitmap.createBitmap(m.gv.getWidth(), m.gv.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) { m.gv.draw(c); T.idle(50); }
        assertTrue(T.<Float>field(m.gv, "bannerT") > 0.25f);   // fully shown
    }

    @Test public void extraTurnsNeverHandTheRaceToTheSeatBehind() {
        Main m = main();
        Play p = game(m, "cards", new int[]{0, 0}, 0);
        GameRules.Board b = p.b;
        nearGoal(b);
        b.turn = 1;
        b.players[1].hand.clear();
        b.players[1].hand.add(0);
        b.players[1].hand.add(0);
        p.onCard(0);
        assertTrue(b.players[1].extra);
        assertNotEquals(0, GameRules.likelyWinner(b));
    }

    @Test public void timeoutEndsTwoSeatGameAndDropsSeatOfThree() {
        Main m = main();
        Play p = game(m, "face", new int[]{0, 0}, 30);
        p.tick(20000);
        assertEquals(-1, p.b.winner);
        p.tick(-1);   // an event, not time
        p.tick(-2);
        assertEquals(-1, p.b.winner);
        p.tick(10001);
        assertEquals(1, p.b.winner);

        p = game(m, "face", new int[]{0, 0, 0}, 30);
        p.tick(30001);
        assertEquals(-1, p.b.winner);
        assertTrue(p.b.players[0].out);
        assertEquals(1, p.b.turn);
    }

    @Test public void botsFinishEveryMode() throws Exception {
        Main m = main();
        for (String mode : GameRules.ORDER) {
            int n = mode.equals("team") ? 4 : 2;
            int[] lv = new int[n];
            for (int i = 0; i < n; i++) lv[i] = 1 + i % 4;
            Play p = game(m, mode, lv, 0);
            for (int i = 0; i < 3000 && p.b.winner < 0; i++) { T.idle(700); Thread.sleep(1); }
            assertTrue(mode, p.b.winner >= 0 && p.b.moves > 3);
        }
    }
}
