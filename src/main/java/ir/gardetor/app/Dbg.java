package ir.gardetor.app;

import android.util.Log;

/** Debug log: one line per event under one tag. */
final class Dbg {
    private Dbg() {}
    static void add(String s) { Log.d("rb", s); }
}
