/*
 * Provides view and looper helpers shared by the tests. texts() walks the view tree depth first,
 * collecting shown TextViews, and all(), find() and tap() build on it. tap() clicks the nearest
 * clickable ancestor and then runs the looper. until() polls a condition while advancing
 * Robolectric's paused main looper in 20 ms steps of real and looper time. greedy() plays a bot
 * move and field() reads private state by reflection.
 */
package ir.gardetor.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: find and tap views by their text, run the main looper. */
final class T {
    /**
     * isShown is false when the view or any ancestor is hidden, so views under a hidden group
     * never get in. out is filled in tree order and returned for chaining.
     */
    static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView && v.isShown()) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static List<String> all(View v) {
        List<String> s = new ArrayList<>();
        for (TextView t : texts(v, new ArrayList<>())) s.add(t.getText().toString());
        return s;
    }

    /**
     * The text is passed through L.t first, so the tests can name labels by their key whatever
     * language is active. The first exact match in tree order wins.
     */
    static TextView find(View root, String text) {
        String want = L.t(text);
        for (TextView t : texts(root, new ArrayList<>())) if (t.getText().toString().equals(want)) return t;
        return null;
    }

    /** A shown view whose content description is the text. */
    static View described(View v, String text) {
        // String.valueOf turns a missing description into "null", so views without one never match
        // and never throw.
        if (v.isShown() && L.t(text).equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = described(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Clicks the nearest clickable view that holds or describes the text. */
    static void tap(View root, String text) {
        // Visible text is tried before content descriptions, so a label wins over an icon with the
        // same description.
        View v = find(root, text);
        if (v == null) v = described(root, text);
        if (v == null) throw new AssertionError("no '" + L.t(text) + "' in " + all(root));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // idle(0) runs the tasks the click posted that are already due, without moving the clock.
        idle(0);
    }

    /** Runs the main looper, advancing the clock by ms. */
    static void idle(long ms) {
        // idleFor runs each task that falls due while the paused clock advances by ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** The move that most shortens the seat's way to its goal. */
    static GameRules.Move greedy(GameRules.Board b, int me) {
        // Moves the seat's player to each candidate cell in turn and asks GameRules.dist for the
        // remaining distance. Only strictly smaller, non-negative distances replace the best, so
        // ties keep the earlier move: distances 4, 3, 3 pick the second move. The original cell is
        // restored afterwards. The result is null when there are no moves or every distance is
        // negative.
        GameRules.Move best = null;
        int bd = Integer.MAX_VALUE;
        GameRules.Player p = b.players[me];
        int r = p.row, c = p.column;
        for (GameRules.Move mv : GameRules.moves(b, me)) {
            p.row = mv.row; p.column = mv.column;
            int d = GameRules.dist(b, me);
            if (d >= 0 && d < bd) { bd = d; best = mv; }
        }
        p.row = r; p.column = c;
        return best;
    }

    /** A private field's value. */
    @SuppressWarnings("unchecked")
    static <V> V field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (V) f.get(o);
    }

    static void until(long ms, java.util.function.BooleanSupplier c) throws InterruptedException {
        // The condition is checked before sleeping, so one already true returns at once. Each
        // round waits 20 ms of real time for the network and 20 ms of looper time for posted work.
        for (long end = System.currentTimeMillis() + ms; !c.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle(20);
        }
        // One last check after the deadline, so a condition that became true in the final round
        // still passes.
        if (!c.getAsBoolean()) throw new AssertionError("timed out");
    }
}
