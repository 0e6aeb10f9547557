/*
 * Renders a loaded 3D board world with OpenGL ES 3.0: continuously, or once per second while
 * covered. It also publishes a small blurred snapshot of the window for a frost overlay. The UI
 * thread only stores the wanted theme, size and Stage in volatile fields. On the GL thread,
 * onDrawFrame loads a new W3Scene when the theme-plus-size key changes. render then gathers
 * visible meshes, ticks the animated Life props and lets the Stage add meshes and lamps. After
 * that it sets camera and lights, runs shadow, optional glass and main passes, and finishes with
 * bloom and vignette. Once the world has risen and no shake runs, motionless meshes are drawn into
 * a cached target keyed by a hash, and moving meshes are drawn over a copy of its colour and
 * depth.
 */
package ir.gardetor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own GLSurfaceView.Renderer, so every on* renderer callback below runs on the GL
 * thread, while setters such as setWorld, shake and layout are called from the UI thread.
 */
final class W3View extends GLSurfaceView implements GLSurfaceView.Renderer {
    static final float PLAY_Y = 0.73f, TOP = 0.16f;
    static final float SLAM_HIT = 0.42f;    // slam(): moment the board lands
    private static final float
        SLAM_LEN = 1.1f,         // slam() span
        SLAM_PEAK = 0.055f,      // max lift
        SLAM_DIP = -0.018f,      // bounce depth after landing
        SLAM_QUIET = 1.92f,      // frame timing is sampled only this long after a slam
        SHAKE_LEN = 0.75f,       // shake() span
        SNAP_EVERY = 1f;         // frost snapshot interval while not covered
    private static final int
        BLUR_R = 2,              // box blur radius of the frost snapshot
        SNAP_DIV = 10,           // frost snapshot downscale
        FLOW_EVERY = 4,          // water is redrawn every this many settled frames
        GLASS_EVERY = 3;         // glass pass every this many frames while nothing moves
    /**
     * Tangent of half the 30 degree vertical field of view passed to perspectiveM in camera(),
     * used to place the eye so one world unit spans ppu pixels.
     */
    private static final float TAN15 = (float) Math.tan(Math.toRadians(15));
    /**
     * Extra seconds after scene.riseEnd before render treats the world as settled and starts using
     * the still cache.
     */
    private static final float RISE_SLACK = 0.3f;
    /**
     * Upper clamp, in texels, on each shadow map dimension read from the scene's gpu data in
     * ensureScene.
     */
    private static final float SHADOW_MAX = 1024f;
    // opaque meshes grouped by program to cut program switches
    private static final Comparator<W3Scene.Mesh> BY_PROGRAM = new Comparator<W3Scene.Mesh>() {
        @Override public int compare(W3Scene.Mesh a, W3Scene.Mesh b) { return a.mat.p.id - b.mat.p.id; }
    };
    /**
     * Sorts by the mesh's order first, then by ascending view-space z; the camera looks down
     * negative z, so a mesh at z -12 sorts before one at z -5 and the farther one blends first.
     */
    private static final Comparator<W3Scene.Mesh> BACK_TO_FRONT = new Comparator<W3Scene.Mesh>() {
        @Override public int compare(W3Scene.Mesh a, W3Scene.Mesh b) {
            return a.order != b.order ? a.order - b.order : Float.compare(a.z, b.z);
        }
    };
    /**
     * While covered the render mode is WHEN_DIRTY, so this asks for one frame and re-posts itself
     * a second later; it stops on its own once covered is false, and setCovered also removes it.
     */
    private final Runnable coveredTick = new Runnable() { @Override public void run() {
        if (!covered) return;
        requestRender();
        postDelayed(this, 1000);
    } };

    // [0] exposure, [1] fog near offset, [2] fog far offset
    private static float[] look(String theme) {
        // Only "snow" picks the first set; any other theme, null included, gets the second, since
        // equals is called on the literal.
        return "snow".equals(theme)
            ? new float[]{0.8f, 60f, 120f, 0.35f, 0.4f, 0.97f, 0.5f}
            : new float[]{1.0f, 36f, 90f, 0.6f, 0.45f, 0.8f, 0.8f};
    }

    /**
     * Written by setWorld on the UI thread and read on the GL thread; shownKey is the
     * theme-plus-size key of the last finished frame and is what ready() compares against.
     */
    private volatile String wantTheme = "snow", wantSize = "9x9", shownKey;
    /**
     * Latest Stage handed in by setWorld; render attaches it on the GL thread whenever it differs
     * from built.
     */
    private volatile Stage stage;
    private int appliedTier = -1; // quality tier whose buffer size is on the surface
    /**
     * The -9 start lies far enough in the past that neither the camera shake nor the slam bounce
     * is active on the first frames.
     */
    private volatile float shakeT = -9f;   // shake(): time of the last shake
    private volatile float slamT = -9f;    // slam(): time of the last slam
    /**
     * Switches the render mode in setCovered, forces a frost snapshot every frame in render, and
     * stops Quality from sampling frame times.
     */
    private volatile boolean covered;
    /**
     * Posted to the UI thread at the end of each ensureScene that gets through its setup without
     * throwing.
     */
    private volatile Runnable onReady;
    /**
     * Settled state of the previous frame; onDrawFrame feeds frame times to Quality only while it
     * is true.
     */
    private boolean wasSettled;
    /**
     * Pixels per world unit, sized so a board of BX by BZ units plus half a unit of margin fits
     * inside area(); for a 900 by 1200 area and a 9 by 9 board, min(900 / 9.5, 1200 / 9.5) is
     * about 94.7. Returns 40 before any scene exists.
     */
    float ppu() {
        W3Scene s = scene;
        RectF r = area();
        return s == null ? 40f
            : Math.min(r.width() / (s.BX + 0.5f), r.height() / (s.BZ + 0.5f));
    }
    /**
     * Seconds since this view was constructed, taken from elapsedRealtime so it keeps counting
     * through sleep and ignores wall clock changes.
     */
    private float now() { return (SystemClock.elapsedRealtime() - t0) / 1000f; }
    private String haveKey = "";           // scene currently loaded
    /**
     * Null until the first load gets past the W3Scene constructor, and again after each surface
     * recreation; onDrawFrame only clears to black while it is null.
     */
    private W3Scene scene;
    private float sceneT0;                 // time of scene load

    private final long t0 = SystemClock.elapsedRealtime();
    /**
     * Time of the previous frame, giving both the capped dt and the raw frame time in onDrawFrame.
     */
    private float last;
    /**
     * proj, view and eye are filled by camera() each frame; tmp is scratch for point() and
     * dirTo(), and inv for the normal matrix in draw().
     */
    private final float[] proj = new float[16], view = new float[16],
        eye = new float[3], tmp = new float[16], inv = new float[16];
    /**
     * Light-space view and orthographic projection taken from the scene's shadow data in
     * ensureScene and loaded into the shared matrices by shadowPass.
     */
    private float[] shadowView, shadowProj = new float[16];
    /**
     * Limits draw error logging to the first failure after each surface creation.
     */
    private boolean drawFailed;
    /**
     * Whether the materials each effect needs were built for this scene; each is combined with the
     * matching Quality switch before use.
     */
    private boolean shadows, bloom;
    /**
     * fw and fh size the offscreen targets, surfW and surfH the window surface; onSurfaceChanged
     * sets both pairs to the same values.
     */
    private int fw, fh, surfW, surfH;
    /**
     * Meshes drawn live this frame; opaque and clear are scratch lists that scenePass refills on
     * every call.
     */
    private final List<W3Scene.Mesh> list = new ArrayList<W3Scene.Mesh>();
    private final List<W3Scene.Mesh> opaque = new ArrayList<W3Scene.Mesh>();
    private final List<W3Scene.Mesh> clear = new ArrayList<W3Scene.Mesh>();
    /**
     * Stage lamps for this frame, eight floats each, in point()'s order: position x, y, z, colour
     * r, g, b, distance, decay.
     */
    private final List<float[]> lamps = new ArrayList<float[]>();
    /**
     * Fog colour of the scene's first material, used as the scene clear colour and by skyColor().
     */
    private final float[] fogBg = new float[3];
    /**
     * stamp counts passes so use() can tell a program's first use in a pass; quad is the vertex
     * array of the fullscreen triangle.
     */
    private int stamp, quad;
    /**
     * Post and depth materials, rebuilt for each scene in ensureScene; blurH and blurV hold one
     * material per bloom blur level.
     */
    private W3Scene.Mat high, comp, copy, vig, depthMat, depthInstMat;
    private W3Scene.Mat[] blurH, blurV;
    /**
     * Small target the window is scaled into for the frost snapshot; snapPx is its readback
     * buffer, reallocated whenever the size changes.
     */
    private Gl3.Rt snap = new Gl3.Rt();
    private ByteBuffer snapPx;
    /**
     * Starts in the past so the first rendered frame takes a snapshot at once.
     */
    private float snapAt = -9f;

    // cached render of the meshes that stay still once the world has settled
    private long stillKey;                 // 0 asks for a rebuild
    /**
     * Colour and depth of the still meshes, drawn once per key change and copied under each later
     * frame.
     */
    private Gl3.Rt still = new Gl3.Rt();
    /**
     * Shadow map of the still meshes alone, copied into the scene's shadow target each frame
     * before the live casters are added.
     */
    private Gl3.Rt stillShadow = new Gl3.Rt();
    // `still` plus the water meshes, refreshed less often than every frame
    private Gl3.Rt flow = new Gl3.Rt();
    /**
     * Frame counters that space out water redraws and glass passes; sizeTargets resets glassTick
     * so the glass target is filled on the next eligible frame.
     */
    private int flowTick, glassTick;
    private final List<W3Scene.Mesh> stillList = new ArrayList<W3Scene.Mesh>();
    private final List<W3Scene.Mesh> flowList = new ArrayList<W3Scene.Mesh>();
    /**
     * Stage lamps set aside while the still image is drawn, so lights that come and go do not get
     * baked into the cache.
     */
    private final List<float[]> heldLamps = new ArrayList<float[]>();
    private volatile int vw, vh;           // view size, px
    /**
     * Animated props built by buildLife for the current scene, ticked once per frame.
     */
    private final List<Life> life = new ArrayList<Life>();
    /**
     * Identity matrix passed as the model-view for fullscreen post passes.
     */
    private final float[] ident = W3Scene.identity();
    private int curCull = -1;              // last cull mode set; see cull()

    interface Stage { // adds meshes and lamps to the world each frame
        /**
         * build runs on the GL thread when this stage is attached to the current scene; detach
         * runs before another stage or a new scene takes its place.
         */
        void build(W3Scene s, float rt) throws JSONException;
        void detach(W3Scene s);
        /**
         * Appends this frame's live meshes to list and its point lamps, in the eight-float form,
         * to lamps.
         */
        void frame(W3Scene s, float rt, float dt, List<W3Scene.Mesh> list, List<float[]> lamps);
        /**
         * True forces the glass pass on every frame instead of every third.
         */
        boolean moving();
        long stillKey(); // changes whenever something in the cached still image changes
    }
    private Stage built;                   // stage the world was built for; `stage` is merely latest

    /**
     * Asks for an OpenGL ES 3 context and keeps it across pause, so GL objects survive while the
     * view is paused.
     */
    W3View(Context c) {
        super(c);
        setEGLContextClientVersion(3);
        setPreserveEGLContextOnPause(true);
        setRenderer(this);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Covered views render only on coveredTick, once a second, which keeps the frost snapshot
     * current while the board is hidden.
     */
    void setCovered(boolean v) {
        if (v == covered) return;
        covered = v;
        removeCallbacks(coveredTick);
        setRenderMode(v ? RENDERMODE_WHEN_DIRTY : RENDERMODE_CONTINUOUSLY);
        if (v) post(coveredTick);
    }

    /**
     * Only records the request; the scene is loaded and the stage attached on the next GL frame.
     */
    void setWorld(String theme, String size, Stage st) { wantTheme = theme; wantSize = size; stage = st; }
    /**
     * Turns true once a frame has finished for the wanted key, even when the load failed, since
     * onDrawFrame also publishes haveKey then.
     */
    boolean ready() { return (wantTheme + wantSize).equals(shownKey); }

    /**
     * Packs fogBg into an opaque ARGB int; for example (0.5, 0.6, 0.7) rounds to 128, 153, 179 and
     * gives 0xFF8099B3.
     */
    int skyColor() {
        return 0xFF000000 | Math.round(fogBg[0] * 255f) << 16 | Math.round(fogBg[1] * 255f) << 8
            | Math.round(fogBg[2] * 255f);
    }

    /**
     * Keeps the view size for the GL thread and refits the drawing buffer to it.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        vw = w; vh = h;
        fitSurface();
    }
    // buffer size follows the quality tier's pixel ratio
    private void fitSurface() {
        // Scales the view from pixels to dp, then by min(density, Quality.dpr()); a 1080 px wide
        // view at density 3 with dpr 2 gets a 720 px wide buffer. A zero dimension means no layout
        // yet, so nothing is set.
        if (vw == 0 || vh == 0) return;
        float den = getResources().getDisplayMetrics().density, d = Math.min(den, Quality.dpr());
        getHolder().setFixedSize(Math.max(1, Math.round(vw / den * d)),
            Math.max(1, Math.round(vh / den * d)));
    }

    /**
     * Board rectangle in view pixels; camera(), ppu() and slamFrame() use it.
     */
    void layout(RectF r) { rect = r; }
    private volatile RectF rect;
    void shake() { shakeT = now(); }
    void slam() { slamT = now(); }
    void onReady(Runnable r) { onReady = r; }
    /**
     * Without a layout, falls back to the view inset by 5 percent on each side.
     */
    private RectF area() {
        RectF r = rect;
        return r != null ? r : new RectF(vw * .05f, vh * .05f, vw * .95f, vh * .95f);
    }

    /**
     * A new context invalidates every earlier GL object, so the scene is dropped to force a
     * reload, the render targets are replaced rather than resized, and stillKey 0 makes the cache
     * redraw.
     */
    @Override public void onSurfaceCreated(GL10 unused, EGLConfig cfg) {
        W3Scene.contextLost();
        scene = null; built = null; haveKey = ""; drawFailed = false;
        still = new Gl3.Rt();
        stillShadow = new Gl3.Rt();
        flow = new Gl3.Rt();
        snap = new Gl3.Rt();
        stillKey = 0;
        Dbg.add("gl " + GLES30.glGetString(GLES30.GL_RENDERER) + " | " + GLES30.glGetString(GLES30.GL_VERSION));
        // default values for vertex attributes a mesh leaves unset
        GLES30.glVertexAttrib4f(Gl3.A_COL, 1, 1, 1, 1);
        GLES30.glVertexAttrib2f(Gl3.A_RISE, -1, 0);
        GLES30.glVertexAttrib3f(Gl3.A_ICOL, 1, 1, 1);
        GLES30.glVertexAttrib3f(Gl3.A_NOR, 0, 1, 0);
        for (int c = 0; c < 4; c++) // identity instance matrix, one column per attribute
            GLES30.glVertexAttrib4f(Gl3.A_INST + c, c == 0 ? 1 : 0, c == 1 ? 1 : 0, c == 2 ? 1 : 0, c == 3 ? 1 : 0);
        // the one fullscreen triangle the post chain draws
        int[] v = new int[1];
        // The triangle spans (-1, 3), (-1, -1), (3, -1) in clip space and so covers the whole
        // screen; its UVs (0, 2), (0, 0), (2, 0) map the visible part to 0 to 1.
        GLES30.glGenVertexArrays(1, v, 0);
        GLES30.glBindVertexArray(quad = v[0]);
        // 36 bytes is the nine position floats; 24 below is the six UV floats.
        Gl3.buffer(GLES30.GL_ARRAY_BUFFER, Gl3.floats(new float[]{-1, 3, 0, -1, -1, 0, 3, -1, 0}),
            36, GLES30.GL_STATIC_DRAW);
        GLES30.glEnableVertexAttribArray(Gl3.A_POS);
        GLES30.glVertexAttribPointer(Gl3.A_POS, 3, GLES30.GL_FLOAT, false, 0, 0);
        Gl3.buffer(GLES30.GL_ARRAY_BUFFER, Gl3.floats(new float[]{0, 2, 0, 0, 2, 0}),
            24, GLES30.GL_STATIC_DRAW);
        GLES30.glEnableVertexAttribArray(Gl3.A_UV);
        GLES30.glVertexAttribPointer(Gl3.A_UV, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glBindVertexArray(0);
    }

    /**
     * Offscreen targets follow the new surface size right away when a scene exists; otherwise
     * ensureScene sizes them on load.
     */
    @Override public void onSurfaceChanged(GL10 unused, int w, int h) {
        fw = w; surfW = w; fh = h; surfH = h;
        if (scene != null) sizeTargets();
    }

    @Override public void onDrawFrame(GL10 unused) {
        // dt is capped at 50 ms so a stall does not jump the animations, while frameMs stays
        // uncapped for Quality.
        float rt = now(), frameMs = (rt - last) * 1000f, dt = Math.min(0.05f, rt - last); last = rt;
        // Frame times are sampled only while settled, uncovered, with a stage attached, and more
        // than SLAM_QUIET seconds after the last slam.
        if (wasSettled && !covered && stage != null && rt - slamT > SLAM_QUIET) Quality.frame(frameMs);
        // appliedTier starts at -1, so the first frame always posts a refit; later refits happen
        // on tier changes, on the UI thread.
        if (Quality.tier != appliedTier) { appliedTier = Quality.tier; post(this::fitSurface); }
        // ensureScene sets haveKey before loading, and setting it again here keeps a failed key
        // from being retried every frame.
        try { ensureScene(rt); } catch (Throwable e) {
            Dbg.add("w3d load failed: " + e);
            haveKey = wantTheme + wantSize;
        }
        // Without a scene the window is cleared to black and the key is still published as shown,
        // so a failed load does not leave ready() false.
        if (scene == null) {
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
            GLES30.glClearColor(0, 0, 0, 1);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            shownKey = haveKey;
            return;
        }
        // A draw failure is logged once; later frames keep trying to render.
        try {
            render(rt, dt);
        } catch (Throwable e) {
            if (!drawFailed) Dbg.add("w3d draw failed: " + e);
            drawFailed = true;
        }
        shownKey = haveKey;
    }

    private void render(float rt, float dt) {
        list.clear();
        lamps.clear();
        stillList.clear();
        flowList.clear();

        // once the world has risen and no shake runs, still meshes are drawn from a cache
        boolean settled = rt - sceneT0 >= scene.riseEnd + RISE_SLACK
            && rt - shakeT >= SHAKE_LEN;
        // Starts at 1 and folds in the index of each mesh put in the still list, so any change in
        // which meshes are cached changes the key.
        long key = 1;
        for (int i = 0; i < scene.statics.size(); i++) {
            W3Scene.Mesh m = scene.statics.get(i);
            if (!m.visible) continue;
            // Meshes marked late stay hidden until the rise animation ends.
            if (m.late && rt - sceneT0 < scene.riseEnd) continue;
            // Until settled, every visible static mesh is drawn live and no cache is used.
            if (!settled) { list.add(m); continue; }
            // Meshes with no material animation, no glass hiding and no live flag go to the cache,
            // water meshes to the less frequent flow layer, and the rest stay live.
            if (staysStill(m)) { stillList.add(m); key = key * 31 + i; }
            else if ("water".equals(m.mat.anim)) flowList.add(m);
            else list.add(m);
        }
        // Animated props always draw live, so they are never part of the cached image.
        for (Life L : life) L.tick(rt, dt, list);
        animateMats(rt, dt);
        Stage st = stage;
        // Also fires after a scene reload, because ensureScene clears built, so the stage is
        // rebuilt into the new scene.
        if (st != built) attach(st, rt);
        if (st != null) st.frame(scene, rt, dt, list, lamps);
        boolean moving = st != null && st.moving();
        wasSettled = settled;
        // Lets the stage invalidate the cache whenever its own still contents change.
        if (st != null) key = key * 31 + st.stillKey();

        // camera() must run before lights(), since point() and dirTo() move lights into view space
        // with the new view matrix.
        camera(rt);
        lights();
        scene.frameVal("uRise", 1)[0] = rt - sceneT0;

        Gl3.Rt srcRT = null;
        // Draws or reuses the cached base; it needs the camera and lights already set for this
        // frame.
        if (settled) srcRT = stillBase(key);

        // When settled, the pass starts from the cached still shadow map, so only the live casters
        // are drawn on top.
        if (Quality.shadows() && shadows)
            shadowPass(scene.rt("shadow"), settled ? stillShadow : null, list);
        // The glass target is drawn only when some live mesh hides under glass: every frame while
        // the stage moves, otherwise on every third frame (glassTick 0, 3, 6 and so on).
        if ("glass".equals(Look.style) && hasGlass() && (moving || glassTick++ % GLASS_EVERY == 0))
            scenePass(scene.rt("glass"), srcRT, list, true);
        Gl3.Rt target = scene.rt("EffectComposer.rt1");
        scenePass(target, srcRT, list, false);
        post(target);
        // The frost snapshot refreshes once per SNAP_EVERY second, or every frame while covered.
        if (covered || rt - snapAt > SNAP_EVERY) { snapAt = rt; snapshot(); }
    }

    // small blurred copy of the visible frame, published for the frost overlay
    private void snapshot() {
        // Size comes from the view, not the surface: a 1080 by 1920 view gives a 108 by 192
        // snapshot. Skipped until the surface has a size.
        int w = Math.max(1, vw / SNAP_DIV), h = Math.max(1, vh / SNAP_DIV);
        if (surfW == 0) return;
        if (snap.w != w || snap.h != h) {
            snap.resize(w, h, false, false);
            snapPx = ByteBuffer.allocateDirect(w * h * 4);
        }
        // Scales the whole window down into snap with linear filtering, then reads the small image
        // back into snapPx.
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, 0);
        GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, snap.fb);
        GLES30.glBlitFramebuffer(0, 0, surfW, surfH, 0, 0, w, h,
            GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, snap.fb);
        ((Buffer) snapPx).position(0);
        GLES30.glReadPixels(0, 0, w, h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, snapPx);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // GL rows run bottom-up and Bitmap rows top-down, so row y of the bitmap reads GL
                // row h - 1 - y.
                int o = ((h - 1 - y) * w + x) * 4; // flip GL rows to android rows
                px[y * w + x] = 0xFF000000 | (snapPx.get(o) & 0xFF) << 16
                    | (snapPx.get(o + 1) & 0xFF) << 8 | (snapPx.get(o + 2) & 0xFF);
            }
        // Two horizontal and vertical rounds of a radius-2 box blur give a softer, rounder falloff
        // than a single round.
        box(px, w, h, true); box(px, w, h, false);
        box(px, w, h, true); box(px, w, h, false);
        final Bitmap bm = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        // View pixels per snapshot pixel, such as 1080 / 108 = 10, so the overlay can scale the
        // bitmap back up.
        final float scale = (float) vw / w;
        // The snapshot fields belong to the UI side, so they are set in a posted runnable together
        // with the view's window position.
        post(new Runnable() { @Override public void run() {
            GameView.frostBmp = bm;
            GameView.frostScale = scale;
            getLocationInWindow(GameView.frostLoc);
        } });
    }

    /**
     * Averages each pixel with up to BLUR_R neighbours on each side along one axis; windows are
     * clipped at the edges, so an edge pixel averages 3 values and an interior one 5. The row or
     * column is copied to line first, so writes do not feed back into later averages.
     */
    private static void box(int[] px, int w, int h, boolean horiz) {
        final int r = BLUR_R, n = horiz ? w : h, m = horiz ? h : w;
        int[] line = new int[n];
        for (int j = 0; j < m; j++) {
            for (int i = 0; i < n; i++) line[i] = px[horiz ? j * w + i : i * w + j];
            for (int i = 0; i < n; i++) {
                int sr = 0, sg = 0, sb = 0, c = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(n - 1, i + r); k++, c++) {
                    sr += line[k] >> 16 & 0xFF; sg += line[k] >> 8 & 0xFF; sb += line[k] & 0xFF;
                }
                px[horiz ? j * w + i : i * w + j] =
                    0xFF000000 | (sr / c) << 16 | (sg / c) << 8 | (sb / c);
            }
        }
    }

    /**
     * Runs on every frame but returns at once unless the wanted theme or size changed. Any
     * exception leaves the scene only partly set up, and onDrawFrame catches it.
     */
    private void ensureScene(float rt) throws Exception {
        String key = wantTheme + wantSize;
        if (key.equals(haveKey)) return;
        haveKey = key;
        // The old stage detaches from the old scene before that scene is replaced.
        if (built != null && scene != null) built.detach(scene);
        // Clearing built makes the next render attach the current stage to the new scene.
        built = null;
        scene = new W3Scene(getContext().getAssets(), wantTheme, wantSize);
        sceneT0 = rt;
        // The first material's fog colour becomes the clear colour; when it has none, the previous
        // colour stays.
        float[] bg = scene.mats[0].get("fogColor");
        if (bg != null) System.arraycopy(bg, 0, fogBg, 0, 3);
        life.clear();
        buildLife();

        JSONObject gpu = scene.gpu;
        JSONObject sh = gpu.getJSONObject("shadow");
        JSONObject passes = gpu.getJSONObject("passes");
        JSONObject bp = passes.getJSONObject("bloom");
        shadowView = W3Scene.floatArray(sh.getJSONArray("view"));
        { JSONArray c = sh.getJSONArray("cam");
          // Array index 3 goes in as bottom and index 2 as top, in orthoM's left, right, bottom,
          // top, near, far order.
          Matrix.orthoM(shadowProj, 0,
            (float) c.getDouble(0), (float) c.getDouble(1),
            (float) c.getDouble(3), (float) c.getDouble(2),
            (float) c.getDouble(4), (float) c.getDouble(5)); }
        System.arraycopy(W3Scene.floatArray(sh.getJSONArray("m")), 0, scene.frameVal("directionalShadowMatrix[0]", 16), 0, 16);
        // Each shadow map dimension is capped at SHADOW_MAX before the shadow target and the
        // shader's map size use it.
        float[] size = {Math.min(SHADOW_MAX, (float) sh.getJSONArray("size").getDouble(0)),
            Math.min(SHADOW_MAX, (float) sh.getJSONArray("size").getDouble(1))};
        scene.frameVal("directionalLightShadows[0].shadowBias", 1)[0] = (float) sh.getDouble("bias");
        scene.frameVal("directionalLightShadows[0].shadowNormalBias", 1)[0] = (float) sh.getDouble("nbias");
        scene.frameVal("directionalLightShadows[0].shadowRadius", 1)[0] = (float) sh.getDouble("radius");
        System.arraycopy(size, 0, scene.frameVal("directionalLightShadows[0].shadowMapSize", 2), 0, 2);
        scene.rt("shadow").resize((int) size[0], (int) size[1], true, true);

        float[] look = look(wantTheme);
        scene.frameVal("toneMappingExposure", 1)[0] = look[0];
        // Depth-only materials for shadow casters: the first for plain meshes, the second for
        // instanced ones, chosen by depthIndex.
        depthMat = scene.pass(new JSONObject().put("p", depthIndex(0)).put("u", new JSONObject()));
        depthInstMat = scene.pass(new JSONObject().put("p", depthIndex(1)).put("u", new JSONObject()));
        high = scene.pass(bp.getJSONObject("high"));
        comp = scene.pass(bp.getJSONObject("comp"));
        copy = scene.pass(bp.getJSONObject("copy"));
        JSONArray blur = bp.getJSONArray("blur");
        // Each blur level reads the level before it: for three levels, bright to h0 to v0 to h1 to
        // v1 to h2 to v2. Uniforms are cloned through toString so each pass owns its own JSON.
        blurH = new W3Scene.Mat[blur.length()]; blurV = new W3Scene.Mat[blur.length()];
        for (int i = 0; i < blur.length(); i++) {
            JSONObject b = blur.getJSONObject(i);
            JSONObject u = b.getJSONObject("u");
            JSONObject uh = new JSONObject(u.toString())
                .put("colorTexture", rtRef(i == 0 ? "UnrealBloomPass.bright" : "UnrealBloomPass.v" + (i - 1)))
                .put("direction", new JSONArray("[1,0]"));
            JSONObject uv = new JSONObject(u.toString())
                .put("colorTexture", rtRef("UnrealBloomPass.h" + i))
                .put("direction", new JSONArray("[0,1]"));
            blurH[i] = scene.pass(new JSONObject().put("p", b.getInt("p")).put("u", uh));
            blurV[i] = scene.pass(new JSONObject().put("p", b.getInt("p")).put("u", uv));
        }
        vig = scene.pass(passes.getJSONObject("vig"));
        if (vig != null) vig.setTex("tDiffuse", scene.rt("EffectComposer.rt1").tex);
        // A missing depth program turns shadows off for this scene; any missing bloom material
        // turns bloom off.
        shadows = depthMat != null && depthInstMat != null;
        bloom = high != null && comp != null && copy != null && allBuilt(blurH) && allBuilt(blurV);
        built = null;
        // Target sizes depend on blurH, so this runs only after the blur materials exist.
        sizeTargets();
        Runnable ready = onReady; if (ready != null) post(ready);
    }

    /**
     * Detaches the previous stage first. A stage whose build throws still counts as built, so it
     * is not rebuilt every frame.
     */
    private void attach(Stage st, float rt) {
        if (built != null) built.detach(scene);
        built = st;
        if (st == null) return;
        try { st.build(scene, rt); }
        catch (JSONException e) { Dbg.add("w3d stage build failed: " + e); }
    }

    /**
     * Picks the depth program whose inst flag matches, 1 for instanced and 0 for plain meshes, and
     * falls back to the first entry; an empty depth array throws.
     */
    private int depthIndex(int inst) throws JSONException {
        JSONArray d = scene.gpu.getJSONArray("depth");
        int fallback = d.getJSONObject(0).getInt("p");
        for (int i = 0; i < d.length(); i++)
            if (d.getJSONObject(i).getInt("inst") == inst) return d.getJSONObject(i).getInt("p");
        return fallback;
    }

    /**
     * Uniform value that points a texture at a named render target of the scene.
     */
    private static JSONObject rtRef(String name) throws JSONException {
        return new JSONObject().put("t", "rt").put("n", name);
    }

    /**
     * The main target is full size, the glass target half, and the bloom levels start at half and
     * halve again: a 1080 by 1920 frame gives 540 by 960, then 270 by 480, then 135 by 240. Each
     * blur material's texSize follows its level.
     */
    private void sizeTargets() {
        scene.rt("EffectComposer.rt1").resize(fw, fh, true, false);
        scene.rt("glass").resize(fw >> 1, fh >> 1, true, false);
        glassTick = 0;
        float[] res = scene.frameVal("uRes", 2); res[0] = fw; res[1] = fh;
        int w = Math.round(fw / 2f), h = Math.round(fh / 2f);
        scene.rt("UnrealBloomPass.bright").resize(w, h, false, false);
        for (int i = 0; i < blurH.length; i++) {
            scene.rt("UnrealBloomPass.h" + i).resize(w, h, false, false);
            scene.rt("UnrealBloomPass.v" + i).resize(w, h, false, false);
            for (W3Scene.Mat m : new W3Scene.Mat[]{blurH[i], blurV[i]}) {
                float[] ts = m.get("texSize");
                if (ts != null) { ts[0] = w; ts[1] = h; }
            }
            w = Math.round(w / 2f); h = Math.round(h / 2f);
        }
    }

    // camera above the board, distanced so the board fills area(); shake jitters it
    private void camera(float rt) {
        // The eye sits d above the plane at height 0.89, so one world unit spans ppu pixels there;
        // with vh 1920 and ppu 100, d = 1920 / (2 * 0.268 * 100), about 35.8. tx and tz shift it
        // so the board lands in area() rather than in the view centre.
        RectF r = area();
        float vh = this.vh, vw = this.vw;
        float ppu = Math.min(r.width() / (scene.BX + .5f), r.height() / (scene.BZ + .5f));
        float d = vh / (2f * TAN15 * ppu);
        float tx = -(r.centerX() - vw / 2f) / ppu, tz = -(r.centerY() - vh / 2f) / ppu,
            h = .89f + d;
        // Shake strength fades as 0.45 * (1 - t / 0.7)^2: 0.35 s after shake() it is 0.45 * 0.25,
        // about 0.11, and after 0.7 s it is zero. Vertical jitter is 0.4 times the horizontal.
        float k = (float) Math.pow(Math.max(0, 1 - (rt - shakeT) / .7f), 2) * .45f;
        float dx = (float) (Math.random() - .5) * k;
        float dy = (float) (Math.random() - .5) * k * .4f;
        float dz = (float) (Math.random() - .5) * k;
        float ex = tx + dx;
        float ey = h + dy;
        float ez = tz + dz;
        eye[0] = ex; eye[1] = ey; eye[2] = ez;
        Matrix.perspectiveM(proj, 0, 30, vw / vh, .1f, d + 200);
        // Looks straight down with up along negative z, so world -z points to the top of the
        // screen.
        Matrix.setLookAtM(view, 0, ex, ey, ez, ex, dy, ez, 0, 0, -1);
        float[] look = look(wantTheme);
        // Fog distances follow the eye distance: for snow, near is d + 30 and far is d + 90.
        scene.frameVal("fogNear", 1)[0] = d + look[1] - 30;
        scene.frameVal("fogFar", 1)[0] = d + look[2] - 30;
        System.arraycopy(eye, 0, scene.frameVal("cameraPosition", 3), 0, 3);
    }

    /**
     * Fills one hemisphere slot, one sun slot, then numbered point light slots in order. Scene
     * lights with k 2 are left out while a stage exists, stage lamps follow the scene's, and any
     * slots left over are switched off. A JSON error stops the scene lights, but stage lamps still
     * apply.
     */
    private void lights() {
        int i = 0, nPoint = 0;
        try {
            for (; i < scene.lights.length(); i++) {
                JSONObject L = scene.lights.getJSONObject(i);
                String t = L.getString("t");
                float I = (float) L.getDouble("i");
                if (t.equals("hemi")) {
                    dirTo("hemisphereLights[0].direction", 0, 1, 0);
                    scaled("hemisphereLights[0].skyColor", L.getJSONArray("s"), I);
                    scaled("hemisphereLights[0].groundColor", L.getJSONArray("g"), I);
                } else if (t.equals("sun")) {
                    JSONArray p = L.getJSONArray("p");
                    dirTo("directionalLights[0].direction", (float) p.getDouble(0),
                        (float) p.getDouble(1), (float) p.getDouble(2));
                    scaled("directionalLights[0].color", L.getJSONArray("c"), I);
                } else if (stage != null && L.optDouble("k") == 2) {
                    // skipped while a stage is attached
                } else { // point
                    JSONArray p = L.getJSONArray("p"), c = L.getJSONArray("c");
                    point(nPoint++, (float) p.getDouble(0), (float) p.getDouble(1), (float) p.getDouble(2),
                        (float) c.getDouble(0) * I, (float) c.getDouble(1) * I, (float) c.getDouble(2) * I,
                        (float) L.getDouble("d"), (float) L.getDouble("k"));
                }
            }
        } catch (JSONException e) { Dbg.add("w3d lights failed: " + e); }
        for (float[] lamp : lamps)
            point(nPoint++, lamp[0], lamp[1], lamp[2], lamp[3], lamp[4], lamp[5], lamp[6], lamp[7]);
        // switch off the remaining point light slots
        while (scene.frame.containsKey("pointLights[" + nPoint + "].color"))
            point(nPoint++, 0, 0, 0, 0, 0, 0, 1, 1);
    }

    /**
     * A slot the shaders lack is ignored, so lights beyond the available slots are dropped.
     * Positions go into view space as points, with w = 1.
     */
    private void point(int i, float x, float y, float z, float r, float g, float b, float dist, float dec) {
        String base = "pointLights[" + i + "].";
        float[] col = scene.frame.get(base + "color");
        if (col == null) return;
        col[0] = r; col[1] = g; col[2] = b;
        float[] pos = scene.frame.get(base + "position");
        tmp[0] = x; tmp[1] = y; tmp[2] = z; tmp[3] = 1;
        Matrix.multiplyMV(tmp, 4, view, 0, tmp, 0);
        System.arraycopy(tmp, 4, pos, 0, 3);
        scene.frame.get(base + "distance")[0] = dist;
        scene.frame.get(base + "decay")[0] = dec;
    }

    /**
     * Normalises the world direction, rotates it into view space with w = 0 so translation is
     * ignored, and normalises again.
     */
    private void dirTo(String name, float x, float y, float z) {
        float[] u = scene.frame.get(name);
        if (u == null) return;
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        tmp[0] = x / l; tmp[1] = y / l; tmp[2] = z / l; tmp[3] = 0;
        Matrix.multiplyMV(tmp, 4, view, 0, tmp, 0);
        float n = Matrix.length(tmp[4], tmp[5], tmp[6]);
        u[0] = tmp[4] / n; u[1] = tmp[5] / n; u[2] = tmp[6] / n;
    }

    /**
     * Writes a colour multiplied by the light's intensity; a missing uniform is skipped.
     */
    private void scaled(String name, JSONArray c, float I) throws JSONException {
        float[] u = scene.frame.get(name);
        if (u == null) return;
        for (int i = 0; i < 3; i++) u[i] = (float) c.getDouble(i) * I;
    }

    /**
     * Water scrolls uvTransform[7], the v translation of a column-major 3x3, down by 0.35 per
     * second, and % 1 keeps it within (-1, 1). Frame materials pulse their emissive around 0.22
     * plus or minus 0.08 in dark scenes, or 0.05 plus or minus 0.03 otherwise, with a period of
     * about 2.6 s.
     */
    private void animateMats(float rt, float dt) {
        for (int mi = 0; mi < scene.mats.length; mi++) { W3Scene.Mat m = scene.mats[mi];
            if (m.anim == null) continue;
            if (m.anim.equals("water")) {
                float[] uv = m.get("uvTransform"); // scrolls the water texture
                if (uv != null) uv[7] = (uv[7] - .35f * dt) % 1;
            } else if (m.anim.equals("frame")) {
                float[] e = m.get("emissive");
                if (e != null && m.base != null) {
                    float k = (scene.dark ? .22f : .05f) + (float) Math.sin(rt * 2.4) * (scene.dark ? .08f : .03f);
                    for (int j = 0; j < 3; j++) e[j] = m.base[j] * k;
                }
            }
        }
    }

    private static boolean allBuilt(W3Scene.Mat[] a) {
        for (W3Scene.Mat m : a) if (m == null) return false;
        return true;
    }

    /**
     * Only meshes drawn live this frame count; cached still meshes never hide under glass.
     */
    private boolean hasGlass() {
        for (W3Scene.Mesh m : list) if (m.glassHide) return true;
        return false;
    }

    // the cached base image the live meshes are drawn over
    private Gl3.Rt stillBase(long key) {
        boolean flowPaint = !flowList.isEmpty() &&
            (flow.w != fw || flow.h != fh || flowTick++ % FLOW_EVERY == 0);
        if (!flowPaint && stillCurrent(key))
            return flowList.isEmpty() ? still : flow;
        withoutLamps(true);
        boolean painted = refreshStill(key);
        if (!flowList.isEmpty()) {
            if (flow.w != fw || flow.h != fh) {
                flow.resize(fw, fh, true, false);
                painted = true;
            }
            if (painted || flowPaint) scenePass(flow, still, flowList, false);
        }
        withoutLamps(false);
        return flowList.isEmpty() ? still : flow;
    }

    /**
     * lights() runs again on both switches, because the light uniforms are shared by the cache
     * pass and the live pass.
     */
    private void withoutLamps(boolean off) {
        if (off) { heldLamps.clear(); heldLamps.addAll(lamps); lamps.clear(); }
        else { lamps.addAll(heldLamps); heldLamps.clear(); }
        lights();
    }

    /**
     * Material animations, glass hiding and live meshes all change over time, so any one of them
     * keeps a mesh out of the cache.
     */
    private static boolean staysStill(W3Scene.Mesh m) {
        return m.mat.anim == null && !m.glassHide && !m.live;
    }

    private boolean stillCurrent(long key) { return stillKeyFor(key) == stillKey; }

    /**
     * Extends the mesh key with the whole view matrix, proj[0] (which follows the aspect ratio),
     * target size, scene identity and quality tier; a change in any of them redraws the cache.
     */
    private long stillKeyFor(long key) {
        for (float f : view) key = key * 31 + Float.floatToIntBits(f);
        key = key * 31 + Float.floatToIntBits(proj[0]);
        key = key * 31 + fw; key = key * 31 + fh;
        key = key * 31 + System.identityHashCode(scene);
        return key * 31 + Quality.tier;
    }

    /**
     * Returns false when nothing changed. When the key changed, it redraws the still shadow and
     * colour images, which rely on this frame's view and lights.
     */
    private boolean refreshStill(long key) {
        long k = stillKeyFor(key);
        if (k == stillKey) return false;
        stillKey = k;
        if (still.w != fw || still.h != fh) still.resize(fw, fh, true, false);
        if (Quality.shadows() && shadows) {
            Gl3.Rt sh = scene.rt("shadow");
            if (stillShadow.w != sh.w || stillShadow.h != sh.h)
                stillShadow.resize(sh.w, sh.h, true, true);
            // The scene's shadow target is reused for live casters every frame, so the still-only
            // result is kept in stillShadow.
            shadowPass(sh, null, stillList);
            copy(sh, stillShadow);
        }
        scenePass(still, null, stillList, false);
        return true;
    }

    /**
     * Leaves dst bound as the framebuffer. Equal sizes take one blit for colour and depth;
     * otherwise colour is scaled with linear filtering and depth separately.
     */
    private static void copy(Gl3.Rt src, Gl3.Rt dst) {
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, src.fb);
        GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, dst.fb);
        GLES30.glDepthMask(true);
        if (src.w == dst.w && src.h == dst.h)
            GLES30.glBlitFramebuffer(0, 0, src.w, src.h, 0, 0, dst.w, dst.h,
                GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT, GLES30.GL_NEAREST);
        else { // depth can only be blitted with nearest filtering
            GLES30.glBlitFramebuffer(0, 0, src.w, src.h, 0, 0, dst.w, dst.h,
                GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);
            GLES30.glBlitFramebuffer(0, 0, src.w, src.h, 0, 0, dst.w, dst.h,
                GLES30.GL_DEPTH_BUFFER_BIT, GLES30.GL_NEAREST);
        }
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, dst.fb);
    }

    /**
     * A fresh pass clears to white and full depth; otherwise it starts from a copy of depthFrom.
     * Cull sides are swapped (0 to 1, 1 to 0, 2 stays) and only meshes with sh bit 1 cast.
     */
    private void shadowPass(Gl3.Rt fb, Gl3.Rt depthFrom, List<W3Scene.Mesh> meshes) {
        if (depthFrom != null) copy(depthFrom, fb);
        fb.bind();
        if (depthFrom == null) {
            GLES30.glClearColor(1, 1, 1, 1);
            GLES30.glDepthMask(true);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
        }
        System.arraycopy(shadowProj, 0, scene.frameVal("projectionMatrix", 16), 0, 16);
        System.arraycopy(shadowView, 0, scene.frameVal("viewMatrix", 16), 0, 16);
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);
        GLES30.glDepthMask(true);
        GLES30.glDisable(GLES30.GL_BLEND);
        stamp++;
        for (W3Scene.Mesh m : meshes) {
            if ((m.sh & 1) == 0) continue;
            cull(m.mat.side == 0 ? 1 : m.mat.side == 1 ? 0 : 2);
            draw(m, m.g.inst > 0 ? depthInstMat : depthMat, shadowView);
        }
    }

    /**
     * Without depthFrom the target is cleared to the fog colour; with it, cached colour and depth
     * are copied in first so live meshes are tested against the still scene. noGlass leaves out
     * meshes that hide under glass.
     */
    private void scenePass(Gl3.Rt fb, Gl3.Rt depthFrom, List<W3Scene.Mesh> meshes, boolean noGlass) {
        if (depthFrom != null) copy(depthFrom, fb);
        fb.bind();
        if (depthFrom == null) {
            GLES30.glClearColor(fogBg[0], fogBg[1], fogBg[2], 1);
            GLES30.glDepthMask(true);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
        }
        System.arraycopy(proj, 0, scene.frameVal("projectionMatrix", 16), 0, 16);
        System.arraycopy(view, 0, scene.frameVal("viewMatrix", 16), 0, 16);

        opaque.clear();
        clear.clear();
        for (W3Scene.Mesh m : meshes) {
            if (noGlass && m.glassHide) continue;
            (m.mat.tr ? clear : opaque).add(m);
        }
        // Opaque meshes draw first, sorted by program, so transparent ones blend over a finished
        // depth buffer.
        Collections.sort(opaque, BY_PROGRAM);
        // view-space depth of each transparent mesh's origin
        for (W3Scene.Mesh m : clear)
            m.z = view[2] * m.model[12] + view[6] * m.model[13] + view[10] * m.model[14] + view[14];
        Collections.sort(clear, BACK_TO_FRONT);

        GLES30.glEnable(GLES30.GL_DEPTH_TEST);
        stamp++;
        for (W3Scene.Mesh m : opaque) {
            state(m.mat);
            draw(m, m.mat, view);
        }
        for (W3Scene.Mesh m : clear) {
            state(m.mat);
            draw(m, m.mat, view);
        }
        // Transparent materials may turn depth writes off, and later clears need them on.
        GLES30.glDepthMask(true);
    }

    // board lift after slam(): rise, fall, then a damped bounce with a slight shake
    private void slamFrame(float rt) {
        // Lifts to SLAM_PEAK with an ease-out over 0.252 s (0.041 at 0.126 s), then falls to
        // SLAM_DIP at SLAM_HIT: 0.055 - 0.073 = -0.018. The bounce starts from that same value and
        // fades as e^(-9t), with a small x and y wobble. After SLAM_LEN all values are zero.
        float e = rt - slamT, lift = 0, dx = 0, dy = 0;
        if (e >= 0 && e < SLAM_LEN) {
            if (e < .252f) {
                float s = 1 - e / .252f;
                lift = (1 - s * s) * SLAM_PEAK;
            } else if (e < SLAM_HIT) {
                float s = (e - .252f) / (SLAM_HIT - .252f);
                lift = -.073f * s * s + .055f;
            } else {
                float t = e - SLAM_HIT;
                float decay = (float) Math.exp(-9 * t);
                lift = SLAM_DIP * decay * (float) Math.cos(19 * t);
                float amp = decay * .0035f;
                dx = (float) Math.sin(53 * t) * amp;
                dy = amp * .7f * (float) Math.cos(41 * t);
            }
        }
        RectF r = area();
        scene.frameVal("rbLift", 1)[0] = lift;
        float[] ca = scene.frameVal("rbCenter", 2);
        ca[0] = vw > 0 ? r.centerX() / vw : .5f;
        ca[1] = vh > 0 ? 1 - r.centerY() / vh : .5f; // shader space is bottom-left; layout is top-left
        float[] sh = scene.frameVal("rbShift", 2);
        sh[0] = dx; sh[1] = dy;
    }

    // bloom chain, then vignette (or a plain blit) to the window
    private void post(Gl3.Rt src) {
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        GLES30.glDepthMask(false);
        cull(2);
        // The fullscreen triangle is already in clip space, so projection and model-view are both
        // identity.
        System.arraycopy(W3Scene.identity(), 0, scene.frameVal("projectionMatrix", 16), 0, 16);
        stamp++;

        if (Quality.bloom() && bloom) {
            fsq(high, scene.rt("UnrealBloomPass.bright"), false);
            for (int i = 0; i < blurH.length; i++) {
                fsq(blurH[i], scene.rt("UnrealBloomPass.h" + i), false);
                fsq(blurV[i], scene.rt("UnrealBloomPass.v" + i), false);
            }
            fsq(comp, scene.rt("UnrealBloomPass.h0"), false);
            fsq(copy, src, true);
        }

        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES30.glViewport(0, 0, surfW, surfH);
        if (vig != null) { slamFrame(now()); fsqDraw(vig); }
        else {
            GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, src.fb);
            GLES30.glBlitFramebuffer(0, 0, src.w, src.h, 0, 0, surfW, surfH,
                GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);
        }
        GLES30.glDepthMask(true);
    }

    /**
     * With add the material blends additively onto the target's contents; otherwise the target is
     * cleared to transparent black first.
     */
    private void fsq(W3Scene.Mat m, Gl3.Rt target, boolean add) {
        target.bind();
        if (add) {
            GLES30.glEnable(GLES30.GL_BLEND);
            GLES30.glBlendEquation(GLES30.GL_FUNC_ADD);
            GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE);
        } else {
            GLES30.glDisable(GLES30.GL_BLEND);
            GLES30.glClearColor(0, 0, 0, 0);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        }
        fsqDraw(m);
        GLES30.glDisable(GLES30.GL_BLEND);
    }

    private void fsqDraw(W3Scene.Mat m) {
        use(m, ident);
        GLES30.glBindVertexArray(quad);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3);
        GLES30.glBindVertexArray(0);
    }

    // side 0 culls back faces, 1 front faces, 2 none
    private void cull(int side) {
        // Caches the mode in curCull so repeated requests issue no GL calls.
        if (side == curCull) return;
        curCull = side;
        if (side == 2) GLES30.glDisable(GLES30.GL_CULL_FACE);
        else { GLES30.glEnable(GLES30.GL_CULL_FACE); GLES30.glCullFace(side == 0 ? GLES30.GL_BACK : GLES30.GL_FRONT); }
    }

    /**
     * Additive materials use source alpha with one, transparent ones blend colour over with alpha,
     * and the rest draw without blending.
     */
    private void state(W3Scene.Mat m) {
        cull(m.side);
        GLES30.glDepthMask(m.dw);
        if (m.add) {
            GLES30.glEnable(GLES30.GL_BLEND);
            GLES30.glBlendEquation(GLES30.GL_FUNC_ADD);
            GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE);
        } else if (m.tr) {
            GLES30.glEnable(GLES30.GL_BLEND);
            GLES30.glBlendEquation(GLES30.GL_FUNC_ADD);
            GLES30.glBlendFuncSeparate(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA,
                GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        } else GLES30.glDisable(GLES30.GL_BLEND);
    }

    /**
     * The normal matrix is the transposed upper 3x3 of the inverse model-view: nm column b, row a
     * takes inv column a, row b. Meshes receive shadows only with sh bit 2 set and shadows on.
     */
    private void draw(W3Scene.Mesh g, W3Scene.Mat m, float[] v) {
        float[] mv = scene.frameVal("modelViewMatrix", 16);
        Matrix.multiplyMM(mv, 0, v, 0, g.model, 0);
        System.arraycopy(g.model, 0, scene.frameVal("modelMatrix", 16), 0, 16);
        Matrix.invertM(inv, 0, mv, 0); // normalMatrix = inverse-transpose of the model view
        float[] nm = scene.frameVal("normalMatrix", 9);
        for (int a = 0; a < 3; a++) for (int b = 0; b < 3; b++) nm[b * 3 + a] = inv[a * 4 + b];
        boolean recv = (g.sh & 2) != 0 && Quality.shadows() && shadows;
        scene.frameVal("receiveShadow", 1)[0] = recv ? 1 : 0;
        use(m, null);
        GLES30.glBindVertexArray(g.g.vao);
        if (g.g.inst > 0) GLES30.glDrawElementsInstanced(GLES30.GL_TRIANGLES, g.g.count, g.g.itype, 0, g.g.inst);
        else GLES30.glDrawElements(GLES30.GL_TRIANGLES, g.g.count, g.g.itype, 0);
    }

    private void use(W3Scene.Mat m, float[] mv) {
        Gl3.Prog p = m.p;
        GLES30.glUseProgram(p.id);
        if (mv != null) System.arraycopy(mv, 0, scene.frameVal("modelViewMatrix", 16), 0, 16);
        // uniforms with src 1 are only sent on a program's first use in a pass
        // Frame and per-object values are read from the map, since frameVal may have replaced a
        // too-short array that this material still holds.
        boolean again = p.stamp != stamp; p.stamp = stamp;
        // Sampler uniforms bind their texture to the program's unit, or texture 0 when the
        // material has none. A src 0 value comes from the material; any other src reads
        // scene.frame by uniform name at send time.
        for (int i = 0; i < p.names.length; i++) {
            if (p.units[i] >= 0) {
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + p.units[i]);
                Gl3.Tex t = m.tex[i];
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, t == null ? 0 : t.id);
            } else if (m.src[i] == 1 && !again) {
                continue;
            } else Gl3.set(p.types[i], p.locs[i], p.sizes[i],
                m.src[i] == 0 ? m.val[i] : scene.frame.get(p.names[i]));
        }
    }

    /**
     * Builds one mesh per JSON entry through the scene, in array order.
     */
    private List<W3Scene.Mesh> meshes(JSONArray d) throws JSONException {
        List<W3Scene.Mesh> out = new ArrayList<W3Scene.Mesh>();
        for (int i = 0; i < d.length(); i++) out.add(scene.mesh(d.getJSONObject(i)));
        return out;
    }

    // interpolated path sample: x, z, then the unit tangent
    private static void samplePath(float[] p, float u, float[] out) {
        // The path holds at least 1025 samples of four floats, x, z and a tangent pair; u = 0.5
        // gives f = 512, i = 512 and t = 0. The min keeps u just under 1 interpolating between the
        // last two samples.
        float f = u * 1024; int i = Math.min(1023, (int) f); float t = f - i;
        for (int k = 0; k < 4; k++)
            out[k] = p[i * 4 + k] + t * (p[i * 4 + 4 + k] - p[i * 4 + k]);
        float l = (float) Math.hypot(out[2], out[3]);
        if (l > 0) { out[2] /= l; out[3] /= l; }
    }

    /**
     * Translates first and then yaws about the vertical axis, so the rotation happens in place at
     * (x, y, z).
     */
    private static void setTransform(float[] m, float x, float y, float z, float yaw) {
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, x, y, z);
        Matrix.rotateM(m, 0, (float) Math.toDegrees(yaw), 0, 1, 0);
    }

    /**
     * All meshes in body share one transform. place writes it into each mesh's model matrix and
     * adds the mesh to the frame list, so a mesh's model is overwritten on every tick.
     */
    private abstract static class Life {
        final List<W3Scene.Mesh> body = new ArrayList<W3Scene.Mesh>();
        final float[] tr = new float[16];
        abstract void tick(float rt, float dt, List<W3Scene.Mesh> out);
        void place(List<W3Scene.Mesh> ms, float[] m, List<W3Scene.Mesh> out) {
            for (W3Scene.Mesh g : ms) { System.arraycopy(m, 0, g.model, 0, 16); out.add(g); }
        }
    }

    // animated props of the scene: walkers, carts, boats, birds, hubs and bulbs
    private void buildLife() throws JSONException {
        JSONObject dyn = scene.dyn;
        float[] path = scene.path, river = scene.river;

        // Walkers follow the path at sp loops per second from u0 and stand off its centre by off
        // along the perpendicular (dz, -dx). They hop by up to 0.025 and face along the tangent,
        // turned by pi when walking backwards.
        JSONArray walk = dyn.optJSONArray("walk");
        for (int n = 0; walk != null && n < walk.length(); n++) {
            JSONObject e = walk.getJSONObject(n);
            final float u0 = (float) e.getDouble("u0"), sp = (float) e.getDouble("sp"),
                off = (float) e.getDouble("off");
            final int seed = e.getInt("i");
            Life L = new Life() { final float[] pt = new float[4];
                @Override void tick(float rt, float dt, List<W3Scene.Mesh> out) {
                    samplePath(path, mod1(u0 + sp * rt), pt);
                    setTransform(tr, pt[0] + pt[3] * off,
                        Math.abs((float) Math.sin(rt * 9 + seed)) * .025f,
                        pt[1] - off * pt[2],
                        (float) Math.atan2(pt[2], pt[3]) + (sp < 0 ? (float) Math.PI : 0));
                    place(body, tr, out);
                } };
            L.body.addAll(meshes(e.getJSONArray("d")));
            life.add(L);
        }
        JSONArray cart = dyn.optJSONArray("cart");
        for (int n = 0; cart != null && n < cart.length(); n++) {
            JSONObject e = cart.getJSONObject(n);
            final float u0 = (float) e.getDouble("u0"), sp = (float) e.getDouble("sp");
            // The offset sign follows the direction of travel, so carts moving in opposite
            // directions keep to opposite sides of the path.
            final float off = sp > 0 ? .12f : -.12f;
            Life L = new Life() { final float[] pt = new float[4];
                @Override void tick(float rt, float dt, List<W3Scene.Mesh> out) {
                    samplePath(path, mod1(u0 + rt * sp), pt);
                    setTransform(tr, pt[0] + pt[3] * off, 0, pt[1] - off * pt[2],
                        (float) Math.atan2(pt[2], pt[3]) + (sp < 0 ? (float) Math.PI : 0));
                    place(body, tr, out);
                } };
            L.body.addAll(meshes(e.getJSONArray("d")));
            life.add(L);
        }
        // Boats go round the river at 0.006 loops per second, about 167 s per loop; b moves one
        // half a loop ahead, puts it on the other side at plus or minus 0.18, and shifts its
        // bobbing phase.
        JSONArray boat = dyn.optJSONArray("boat");
        for (int n = 0; boat != null && n < boat.length(); n++) {
            JSONObject e = boat.getJSONObject(n);
            final int b = e.getInt("b");
            Life L = new Life() { final float[] pt = new float[4];
                @Override void tick(float rt, float dt, List<W3Scene.Mesh> out) {
                    samplePath(river, mod1(rt * .006f + b * .5f), pt);
                    setTransform(tr, pt[0] + (b != 0 ? .18f : -.18f),
                        (float) Math.sin(rt * 2 + b) * .015f,
                        pt[1], (float) Math.atan2(pt[2], pt[3]));
                    place(body, tr, out);
                } };
            L.body.addAll(meshes(e.getJSONArray("d")));
            life.add(L);
        }
        // Birds circle (cx, cz) at radius rad + lat and 0.12 rad per second, about 52 s per
        // circle. Odd f flies one way and even f the other, turned by pi to face forward. The
        // wings swing plus and minus 0.7 rad about the body's z axis.
        JSONArray bird = dyn.optJSONArray("bird");
        for (int n = 0; bird != null && n < bird.length(); n++) {
            JSONObject e = bird.getJSONObject(n);
            final float cx = (float) e.getDouble("cx"), cz = (float) e.getDouble("cz"),
                rad = (float) e.getDouble("rad"), lat = (float) e.getDouble("lat"),
                y0 = (float) e.getDouble("y0"), lag = (float) e.getDouble("lag"),
                ph = (float) e.getDouble("ph");
            final int f = e.getInt("f"), seed = e.getInt("i");
            JSONArray w = e.getJSONArray("w"); // one mesh list per wing
            final List<W3Scene.Mesh> wingA = meshes(w.getJSONArray(0)), wingB = meshes(w.getJSONArray(1));
            Life L = new Life() { final float[] wing = new float[16];
                @Override void tick(float rt, float dt, List<W3Scene.Mesh> out) {
                    float th = .12f * rt * (f % 2 != 0 ? 1 : -1) + f * 2 - lag;
                    setTransform(tr,
                        cx + (float) Math.cos(th) * (rad + lat),
                        y0 + (float) Math.sin(rt + seed) * .1f,
                        cz + (float) Math.sin(th) * (rad + lat),
                        -th + (f % 2 != 0 ? 0 : (float) Math.PI));
                    place(body, tr, out);
                    float flap = (float) Math.toDegrees(0.7 * Math.sin(11 * rt + ph));
                    // rotateM with separate source and result writes the rotated copy into wing
                    // and leaves tr unchanged for the second wing.
                    Matrix.rotateM(wing, 0, tr, 0, flap, 0, 0, 1);
                    place(wingA, wing, out);
                    Matrix.rotateM(wing, 0, tr, 0, -flap, 0, 0, 1);
                    place(wingB, wing, out);
                } };
            L.body.addAll(meshes(e.getJSONArray("d")));
            life.add(L);
        }
        JSONArray hubs = dyn.optJSONArray("hub");
        for (int n = 0; hubs != null && n < hubs.length(); n++) {
            JSONObject e = hubs.getJSONObject(n);
            // Hubs spin about their local z axis at 1 + 0.15 n radians per second, for example 1.3
            // for n = 2; s0 keeps the angle at zero when the scene loads.
            final float sp = 1.0f + .15f * (float) e.getInt("n");
            final float[] base = W3Scene.floatArray(e.getJSONArray("m"));
            final float s0 = sceneT0;
            Life L = new Life() {
                @Override void tick(float rt, float dt, List<W3Scene.Mesh> out) {
                    Matrix.rotateM(tr, 0, base, 0,
                        (float) Math.toDegrees((rt - s0) * sp), 0, 0, 1);
                    place(body, tr, out);
                } };
            L.body.addAll(meshes(e.getJSONArray("d")));
            life.add(L);
        }
        JSONArray bulbs = dyn.optJSONArray("bulb");
        for (int n = 0; bulbs != null && n < bulbs.length(); n++) {
            JSONObject e = bulbs.getJSONObject(n);
            final float[] at = W3Scene.floatArray(e.getJSONArray("m"));
            final int bi = n;
            Life L = new Life() {
                @Override void tick(float rt, float dt, List<W3Scene.Mesh> out) {
                    // Bulbs pulse by plus or minus 12 percent, each 1.7 rad out of phase with the
                    // one before.
                    float scale = 1 + .12f * (float) Math.sin(3 * rt + bi * 1.7f); // pulsing scale
                    System.arraycopy(at, 0, tr, 0, 16);
                    Matrix.scaleM(tr, 0, scale, scale, scale);
                    place(body, tr, out);
                } };
            L.body.addAll(meshes(e.getJSONArray("d")));
            life.add(L);
        }

    }

    // wraps into [0, 1), also for negative values
    private static float mod1(float u) { return ((u % 1) + 1) % 1; }
}
