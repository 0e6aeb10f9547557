package ir.gardetor.app;

import android.content.SharedPreferences;

/**
 * Graphics-quality ladder: decides shadows / bloom / fog, the render scale, and
 * (in auto mode) whether to step down after measuring frame pacing on-device.
 */
final class Quality {
    private static final String KEY = "gfxTier3";
    /* tier: 3 = highest, 0 = lite */
    static volatile int tier = 3;
    private static volatile boolean auto = true;
    private static SharedPreferences prefs;

    /** Measurement state. */
    private static final int WINDOW = 60;
    private static final float LATE = 1.5f;
    private static final float LATE_SHARE = 0.25f;
    private static final int SLOW_RUNS = 2;
    private static final int SETTLE = 30;
    private static float refreshMs = 1000f / 60f;
    private static int frameCount, late, slowRuns, skip = SETTLE;
    private static final int AUTO_FLOOR = 1;

    static void init(SharedPreferences p, String quality, float refreshHz) {
        prefs = p;
        // Rates below 30 Hz are ignored and the 60 Hz default (about 16.7 ms) stays, so a zero or
        // bogus rate can't make the lateness threshold huge or infinite.
        if (refreshHz >= 30f) refreshMs = 1000f / refreshHz;
        choose(quality);
    }

    /** "high", "lite" or "auto"; anything else starts from the saved tier like "auto". */
    static void choose(String q) {
        // Except for "high" and "lite", this reads prefs, so init must have run first.
        auto = q.equals("auto");
        tier = q.equals("high") ? 3 : q.equals("lite") ? 0
                : Math.min(3, prefs.getInt(KEY, 3) + 1);   /* one tier above the saved one */
        restart();
    }

    static boolean lite() { return tier == 0; }
    static boolean shadows() { return tier >= 1; }
    static boolean bloom() { return tier >= 1; }
    static boolean fullFog() { return tier >= 3; }

    static float dpr() { return tier >= 3 ? 2.2f : tier == 2 ? 1.8f : 1.5f; }

    /**
     * Call once per rendered frame with the smoothed frame ms. True when a step
     * down was just taken. The first SETTLE frames after a (re)start are skipped.
     */
    static boolean frame(float smoothMs) {
        // Auto never steps below AUTO_FLOOR, so only an explicit "lite" reaches tier 0. Frames
        // over 120 ms are treated as hitches; they count neither toward the settle period nor the
        // window.
        if (!auto || tier <= AUTO_FLOOR || smoothMs > 120f) return false;
        if (skip > 0) { --skip; return false; }
        // At 60 Hz a frame is late above 25 ms.
        if (smoothMs > refreshMs * LATE) ++late;
        if (++frameCount < WINDOW) return false;
        // A window is slow when more than 15 of its 60 frames are late.
        boolean tooLate = late > WINDOW * LATE_SHARE;
        late = frameCount = 0;
        // A good window resets the streak, so a step down needs two slow windows in a row (at
        // least 120 measured frames after the settle period).
        slowRuns = tooLate ? slowRuns + 1 : 0;
        if (slowRuns < SLOW_RUNS) return false;
        slowRuns = 0;
        --tier;
        prefs.edit().putInt(KEY, tier).apply();   /* persist the lowered tier */
        skip = SETTLE;
        Dbg.add("quality tier -> " + tier);
        return true;
    }

    static void restart() { late = frameCount = slowRuns = 0; skip = SETTLE; }
}
