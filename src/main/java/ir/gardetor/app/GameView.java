/*
 * A single Android view that draws a game in progress (board, pawns, walls, HUD, hand of cards and
 * particle effects) and turns touches into Host callbacks. The backdrop is either a flat Village
 * built on a background thread or an attached 3D view, which then draws the world itself while
 * this view draws only overlays, hand and HUD. Game state arrives through startGame or setState,
 * and setState compares the old board with the new one so that pawns tween and walls fade instead
 * of jumping. relayout works out the cell size, gap, pitch and board origin from the view size and
 * padding, and the drawing and hit-testing code relies on those values being set first. Each
 * onDraw advances a shared clock, ticks the Host and requests the next animation frame. Touch
 * handling leaves drag state in fields such as wallDrag, seatDrag and slot, which the next draw
 * pass reads back.
 */
package ir.gardetor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Draws a game in progress (board, pawns, walls, HUD and effects) over the
 * village backdrop or the 3D view, and hands touches back to the Host.
 */
final class GameView extends View {

    /**
     * Callbacks the view needs from its owner; it asks these questions while drawing and handling
     * touches, and reports player intents through the on* methods.
     */
    interface Host {
        /**
         * Gates every interactive path: move hint dots, wall dragging, taps on the board, goal
         * picking and erasing all check it first.
         */
        boolean canAct();
        /**
         * viewer() returns the first seat for which this is true, and the HUD appends a marker to
         * that player's name.
         */
        boolean isMine(int seat);
        /**
         * Checked on touch down in setup before a pawn standing on the touched cell may be
         * dragged.
         */
        boolean canSeat(int seat);
        /**
         * When true, a mint microphone badge is drawn on that player's HUD card.
         */
        boolean talking(int seat);
        /**
         * In setup, a true value dims the start button and switches its label.
         */
        boolean waitingHost();
        /** Frame time in milliseconds; -1 and -2 are sent on seat selection and wall slot changes. */
        void tick(int dtMs);
        /**
         * Receives the entry from GameRules.moves whose cell matches the tapped cell, for the
         * current turn.
         */
        void onMove(GameRules.Move m);
        /**
         * Sent after the dropped wall's fly-in animation finishes; a release over the board that
         * cannot place a wall sends 'x' with row and column 0.
         */
        void onWall(char o, int r, int c);
        /**
         * After a pawn drag in setup, the cell is rounded from the release point and may lie
         * outside the board; after a tap with a pawn selected, it is a free starting spot.
         */
        void onSeat(int seat, int r, int c);
        /**
         * Fired by a tap on the start button, which is only hit-tested in setup.
         */
        void onGo();
        /**
         * Given the index of the touched hand button, which in card modes is the card's index in
         * the hand.
         */
        void onCard(int i);
        /**
         * Only sent for a cell that GameRules.goalOk accepts for the current turn.
         */
        void onGoal(int r, int c);
        /**
         * Receives the id of the erasable wall nearest the tap, as chosen by eraseAt.
         */
        void onErase(int edge);
        /**
         * Fired on touch down inside the pause button, before any other hit test.
         */
        void onPauseBtn();
    }

    /**
     * Current board, null while the menu is shown; the draw and touch paths that read it run only
     * after inGame and s are set.
     */
    GameRules.Board s;
    /**
     * Owner callbacks; touches are ignored while it is null.
     */
    Host host;
    /**
     * True between startGame and showMenu; it selects the board layout over the menu backdrop and
     * controls the veil target.
     */
    boolean inGame;
    /**
     * Regular, bold and display faces set through fonts(); the display face is used for the banner
     * and the start button.
     */
    Typeface tf, tfb, tfd;
    /** flat 2D backdrop behind the board or the menu */
    private Village village;
    /**
     * When non-null, the 3D view draws the world; layout then uses fit3d and the 2D board bitmap
     * is not drawn.
     */
    W3View w3;
    /**
     * Created on first use in world() and handed to the 3D view only while a game is shown.
     */
    private World3 world3;
    /**
     * Refreshed from Quality.lite() at every onDraw; it skips frost, dust and some crater flames
     * and lowers the fire spawn rate.
     */
    boolean lite;
    /**
     * True while a Village build thread is running, so a second request is queued instead of
     * starting another thread.
     */
    private boolean building;
    private Village pending;
    /**
     * Cached menu backdrop (built without a hole), reused while menuKey still matches the size and
     * lite flag.
     */
    private Village menuVillage;
    private int menuKey;

    /**
     * Main-thread handler used to hand a finished Village back from its build thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Uptime of the previous frame, used to derive the frame delta.
     */
    private long last = SystemClock.uptimeMillis();
    /**
     * Seconds of animation time summed from clamped frame deltas; every pulse, bob and flicker is
     * a function of it.
     */
    float time;
    /**
     * Display density, the scale factor behind every dp-sized measurement here.
     */
    final float dp;
    /**
     * Paint and path for frosted panels and the veil; its alpha is changed temporarily and set
     * back to 255 after each use.
     */
    private final Paint fpaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Path fpath = new Path();

    /**
     * Static so that code outside this view can read the latest blurred backdrop, its scale to
     * view pixels, the lite flag and the view's window position, which drawFrame publishes.
     */
    static Bitmap frostBmp;
    static boolean frostLite;
    static float frostScale = 1f;
    static final int[] frostLoc = new int[2];

    /**
     * Eight player colours indexed by each player's col value; pc() masks a seat with 7 to stay
     * inside this array when no state applies.
     */
    static final int[] PC = {
        0xFFD55E00, 0xFF56B4E9, 0xFFF0E442, 0xFF009E73,
        0xFFCC79A7, 0xFF1F5FD0, 0xFFE69F00, 0xFFC9CED6,
    };
    /**
     * Two team colours picked by seat parity, so even seats share one colour and odd seats the
     * other.
     */
    static final int[] TEAM_COL = {0xFFFFC83D, 0xFFB07CFF};
    /**
     * Six card colours indexed by card kind modulo 6, matching GameRules.CARDS.
     */
    static final int[] CARD_COL = {
        0xFF2FBF71, 0xFF3B82F6, 0xFFE5484D, 0xFF38BDF8, 0xFFF59E0B, 0xFFA855F7
    };
    /** Player colour: the seat's chosen colour index, or the seat number without a state. */
    int pc(int seat) {
        // With a board and a seat in range the player's chosen col picks the colour; otherwise the
        // seat is masked, e.g. seat 9 gives 9 & 7 = 1 and PC[1].
        return PC[s != null && seat >= 0 && seat < s.players.length
            ? s.players[seat].col : seat & 7];
    }

    /** Digits in Persian form unless the UI is in English. */
    static String fa(Object o){
        // Works on the String.valueOf form, so any object or number can be passed.
        String str = String.valueOf(o);
        if (L.en) return str;
        StringBuilder b = new StringBuilder();
        // Shifts each ASCII digit by 1728 code points, so '0' (48) becomes U+06F0 and '9' (57)
        // becomes U+06F9; every other character is copied unchanged.
        for (char ch : str.toCharArray()) b.append(ch >= '0' && ch <= '9' ? (char)(ch + 1728) : ch);
        return b.toString();
    }

    /**
     * Layout set by relayout or fit3d: cs is the cell size, cg the gap, cp = cs + cg the pitch,
     * and bx, by, bw, bh the board rectangle in pixels.
     */
    float cs, cg, bx, by, bw, bh, cp;
    /**
     * The wall slot {row, col} under the dragged wall and whether GameRules.wallOk accepts it;
     * recomputed only when the slot changes.
     */
    int[] slot; boolean slotOk;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Additive paint for glows and flames; glowAt and crater change its colour filter and alpha on
     * every use.
     */
    private final Paint add = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap flame, fireS, glow;
    private final RectF rect = new RectF();
    private final RectF handR = new RectF();
    private final RectF boardArea = new RectF(), hudTop = new RectF(), foot = new RectF();
    private final RectF pauseR = new RectF(), trayR = new RectF();
    private final RectF pieceH = new RectF(), pieceV = new RectF(), goR = new RectF();
    private boolean dark = Look.dark;
    /**
     * Drawn pixel centres of each pawn, which differ from the cell centres during a tween or while
     * a pawn is dragged.
     */
    float[][] pawnPos;
    /**
     * Last {row, column} seen for each seat; syncPawns compares against it to notice moves.
     */
    private int[][] pawnCell;
    /**
     * Each tween is {seat, fromX, fromY, toX, toY, elapsed, duration}.
     */
    private final List<float[]> tweens = new ArrayList<>();
    /**
     * Wall id to {fade-in 0..1, fade-out (-1 when not fading), orient, row, column, owner seat};
     * entries outlive their walls until the fade-out ends.
     */
    private final Map<Integer, float[]> wallAnim = new HashMap<>();
    /**
     * Each label is {x, y, text, colour, age in seconds}, with the age advanced in drawOverlay.
     */
    private final List<Object[]> labels = new ArrayList<>();
    /**
     * HUD card centre x for each seat, eased toward the carousel position; it has room for eight
     * seats.
     */
    private float[] cardX = new float[8];
    private boolean cardInit;
    /**
     * The turn last announced by the banner, so a new banner starts only when the turn changes.
     */
    private int lastTurn = -1;
    /**
     * bannerT is the banner age in seconds, -1 when hidden; timerLeft is -1 when no timer is
     * shown.
     */
    private float bannerT = -1, timerLeft = -1, timerTotal = 1;
    private String bannerText = "";
    boolean bannerSticky;
    /**
     * seatDrag is the seat whose pawn is being dragged in setup, selected the seat picked by a
     * tap; -1 means none.
     */
    int seatDrag = -1, selected = -1;
    private float dragX, dragY;
    private float downX, downY;
    /**
     * 0 when no wall is dragged, otherwise 'h' or 'v' for the piece taken from the tray.
     */
    char wallDrag;
    /**
     * Centre of the floating wall, kept above the finger by moveWall.
     */
    private float wx, wy;
    /**
     * Progress 0..1 of a dropped wall flying into its slot, -1 when idle; hint dots and new wall
     * drags wait while it runs.
     */
    private float flyT = -1;
    private char flyO;
    private float[] flyFrom, flyTo;
    private int[] flySlot;
    /**
     * Each confetti piece is {x, y, vx, vy, angle, spin, age, colour}.
     */
    private final List<float[]> conf = new ArrayList<>();
    /**
     * dragMoved turns true once a pawn drag passes 6 dp; goalPick marks that the next board tap
     * chooses a new secret goal.
     */
    boolean dragMoved, goalPick;
    /**
     * The boardKey() the board bitmap was last drawn with; drawFrame redraws the bitmap when the
     * key changes.
     */
    String bmpKey = "";

    /**
     * Value of time when slam() ran, -1 when no dust is active.
     */
    private float slamAt = -1;
    private final Paint dustP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap puff;
    /**
     * Index in the hand of the card chosen for erasing a wall, -1 when none.
     */
    int erasePick = -1;
    /**
     * Key cells from the previous frame as "r,c" entries joined by ';', null until the first
     * drawKeys run.
     */
    private String keyWas;
    /**
     * Each key effect is {row, col, progress 0..1, kind}, where kind 0 is a key appearing and 1 a
     * key leaving.
     */
    private final List<float[]> keyFx = new ArrayList<>();
    private static final float KEY_FADE = 0.8f;
    private static final int DUST_PER_SIDE = 9;
    /**
     * Each dust puff is {x, y, vx, vy, size}, all in pixels.
     */
    private float[][] dust;
    private static final float DUST_LEN = 1.3f;
    /**
     * Seconds of 2D board shake left.
     */
    private float shakeT;
    /**
     * veilA eases toward 1 when the veil is on or no game is shown and toward 0 otherwise; veilOn
     * is set through veil().
     */
    private float veilA;
    private boolean veilOn;
    /**
     * Hit areas built by drawHand on each frame, so touches are tested against what was last
     * drawn, in hand order.
     */
    private final List<RectF> handBtns = new ArrayList<>();

    /**
     * Fractional number of fire particles carried over between frames.
     */
    private float fireAcc;
    /**
     * Previous focus-card centre, its smoothed velocity in pixels per second and the wind that
     * velocity produces; fcx is -1 before the first fire frame.
     */
    private float fcx = -1, fvel, fwind;
    /**
     * Each fire particle is {x, y, vx, vy, age, life, size, phase, spark flag}.
     */
    private final List<float[]> fire = new ArrayList<>();
    /**
     * Colour filters for the fire, sampled along heat() for heatCol and rebuilt only when the
     * colour changes.
     */
    private int heatCol;
    private final PorterDuffColorFilter[] heatF = new PorterDuffColorFilter[12];
    /**
     * When non-zero, frost() uses this tint instead of the theme glass tint; drawHud sets it for
     * one call and clears it.
     */
    private int frostTint;

    /**
     * boardBmp holds the static board as drawn by drawBoardBitmap; blurBmp and blurCv are the
     * small offscreen canvas used under the veil.
     */
    private Bitmap boardBmp, blurBmp;
    private Canvas blurCv;

    GameView(Context c){
        super(c);
        // A hardware layer for the whole view, so the additive blends and saveLayer calls are
        // drawn into it.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        dp = getResources().getDisplayMetrics().density;
        // ADD lets glows and flames brighten what lies below instead of covering it.
        add.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        // The flame bitmap is warm-coloured; the white fireS and glow bitmaps are tinted by colour
        // filters when drawn.
        flame = radial(new int[]{0xFFFFEFBE, 0xCCFFAA32, 0x40E6460A, 0x00A01400},
            new float[]{0f, .3f, .7f, 1f});
        fireS = radial(new int[]{0xFFFFFFFF, 0xCCFFFFFF, 0x40FFFFFF, 0x00FFFFFF},
            new float[]{0f, .3f, .7f, 1f});
        glow = radial(new int[]{0xFFFFFFFF, 0x59FFFFFF, 0x00FFFFFF},
            new float[]{0f, .35f, 1f});
    }

    /**
     * Makes a 64 by 64 radial gradient disc; callers stretch it to any size through drawBitmap
     * with a destination rectangle.
     */
    private static Bitmap radial(int[] col, float[] pos){
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new RadialGradient(32, 32, 32, col, pos, Shader.TileMode.CLAMP));
        new Canvas(b).drawCircle(32, 32, 32, p);
        return b;
    }

    void fonts(Typeface r, Typeface b, Typeface d){
        tf = r; tfb = b; tfd = d;
    }

    /** Re-render after a theme change. */
    void restyle(){
        dark = Look.dark;
        menuVillage = null;
        if (inGame && s != null) relayout(true); else rebuildVillage(null, 0);
    }

    /**
     * Clearing s is what stops the game drawing and touch paths; the rebuild uses no hole, so the
     * menu cache can serve it.
     */
    void showMenu(){ inGame = false; s = null; rebuildVillage(null, 0); }

    void startGame(GameRules.Board b){
        // cardInit false makes the HUD cards snap to place instead of sliding in from old
        // positions.
        s = b; inGame = true; cardInit = false; erasePick = -1;
        keyWas = null; keyFx.clear();
        lastTurn = -1; selected = -1;
        wallAnim.clear(); labels.clear(); tweens.clear(); conf.clear();
        // pawnPos null makes the next syncPawns rebuild the positions from the cells.
        fire.clear(); pawnPos = null;
        relayout(true);
    }

    void setState(GameRules.Board b){
        // A new game id, board size or player count counts as a new game; for example a 9x9 board
        // followed by a 7x7 one restarts all effects.
        boolean reset = s == null || !s.gameId.equals(b.gameId)
            || s.rows != b.rows || s.cols != b.cols
            || s.players.length != b.players.length;
        // The old board goes to syncWalls so only walls not seen before fade in and get a name
        // label.
        GameRules.Board old = s;
        s = b;
        if (reset){ startGame(b); return; }
        syncWalls(old); syncPawns(false); invalidate();
    }

    /**
     * A sticky banner stays at full opacity until another banner replaces it; otherwise it fades
     * out on its own.
     */
    void banner(String t, boolean sticky){ bannerText = t; bannerT = 0; bannerSticky = sticky; }
    void timer(float left, float total){ timerLeft = left; timerTotal = total; }

    /** confetti burst in the given colour and three fixed ones */
    void confetti(int color){
        // Pieces cycle through the four colours by index, so 140 pieces give 35 of each.
        int[] cols = {color, U.GOLD, U.BLUE, 0xFFFF5FA8};
        for (int i = 0; i < 140; i++){
            // Spawned just above the view centre; vx lies within ±180 dp/s and vy between -80 and
            // -440 dp/s, so most pieces are thrown upward before gravity pulls them down.
            conf.add(new float[]{
                getWidth()/2f, getHeight()*0.42f,
                (float)(Math.random()-0.5)*900*dp/2.5f,
                (float)(-Math.random()*900-200)*dp/2.5f,
                (float)(Math.random()*6), (float)(Math.random()-0.5)*12,
                0, cols[i%4]});
        }
    }

    /**
     * Builds the flat backdrop on a background thread, optionally with a hole cut around the board
     * and a cap height, and shows the result on the UI thread; only one build runs at a time.
     */
    private void rebuildVillage(RectF hole, float cap){
        int w = getWidth(), h = getHeight();
        // Nothing can be built before the first layout gives a size.
        if (w == 0 || h == 0) return;
        // the 3D view draws its own world
        if (w3 != null){ world(); invalidate(); return; }
        // Copied to a local so the thread builds with the lite value current at request time.
        boolean lite = this.lite;
        // Identifies a menu build by size and quality, e.g. 1080 by 2340 without lite gives 33480
        // + 16380 = 49860.
        int cacheKey = w*31 + h*7 + (lite?1:0);
        // Only hole-less menu builds are cached, so a menu shown again at the same size is reused
        // without a thread.
        if (hole == null && menuVillage != null && menuKey == cacheKey){
            village = menuVillage; queued = false; invalidate(); return;
        }
        // A build is already running: remember only the latest request, which is replayed once the
        // current build ends.
        if (building){ queued = true; queuedHole = hole; queuedCap = cap; return; }
        building = true;
        new Thread(() -> {
            Village v = new Village();
            // Errors from the build are swallowed; the built flag checked below decides whether
            // the result is used.
            try { v.build(getContext().getAssets(), w, h, dp, hole, cap, lite); }
            catch (Throwable ignored) {}
            // The view's fields are only touched on the UI thread, through this post.
            ui.post(() -> {
                building = false;
                if (v.built){
                    if (hole == null) { menuVillage = v; menuKey = cacheKey; }
                    // stale result (situation changed mid-build): don't show it
                    if (!queued && (hole == null) == !inGame) village = v;
                }
                // Replays the queued request so the latest layout wins even when several requests
                // came in during one build.
                if (queued){ queued = false; rebuildVillage(queuedHole, queuedCap); }
                invalidate();
            });
        }, "rb-village").start();
    }
    private boolean queued; private RectF queuedHole; private float queuedCap;

    /** Screen point relative to the board centre, in cell units. */
    float[] toWorld(float x, float y){
        return new float[]{(x - (bx + bw / 2)) / cs,
            (y - (by + bh / 2)) / cs};
    }

    /** Centre pixel of a column / a row. */
    private float cx(int c){ return bx + c*cp + cs/2f; }
    private float cy(int r){ return by + r*cp + cs/2f; }

    /** Whether move hints are shown: own turn in play, nothing dragging or animating. */
    boolean showMoves(){
        // The same test drawBoard2d uses for the hint dots, plus no slam under way.
        return slamAt < 0 && s != null && s.phase.equals("play")
            && s.winner < 0 && host != null && host.canAct()
            && wallDrag == 0 && flyT < 0;
    }

    /**
     * Hands the 3D view its world and the board rectangle; outside a game it gets a 9x9 key, no
     * world and no rectangle.
     */
    private void world(){
        boolean on = inGame && s != null;
        // The World3 is created once and kept across later games.
        if (on && world3 == null) world3 = new World3(this);
        w3.setWorld(Look.theme,
            on ? s.rows + "x" + s.cols : "9x9", on ? world3 : null);
        // board rectangle with a margin of 0.57 cells
        float out = cs * 0.57f;
        // Example: cs = 40 gives a 22.8 px margin around the board on every side.
        RectF r = on ? new RectF(bx - out, by - out,
            bx + bw + out, by + bh + out) : null;
        w3.layout(r);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh){
        // A size change in a game lays out again and rebuilds the backdrop hole; otherwise only
        // the menu backdrop is rebuilt.
        if (inGame && s != null) relayout(true);
        else rebuildVillage(null, 0);
    }

    /** Insets may arrive as padding after the first layout, so a vertical
     *  padding change lays the game out again. */
    @Override public void setPadding(int l, int t, int r, int b){
        // Compared before super.setPadding changes the values; horizontal changes alone do not
        // trigger a relayout.
        boolean vertical = t != getPaddingTop() || b != getPaddingBottom();
        super.setPadding(l, t, r, b);
        if (vertical && inGame && s != null && getWidth() > 0) relayout(true);
    }

    /**
     * Lays out the HUD strip, footer, pause button, wall tray and hand strip, then fits the board
     * into what remains and bakes its bitmap; moveVillage also rebuilds the backdrop hole around
     * the new board.
     */
    private void relayout(boolean moveVillage){
        // Without a width or a board nothing can be placed, and the old layout stays.
        int w = getWidth(), h = getHeight(); if (w == 0 || s == null) return;
        dark = Look.dark;
        float pad = 16*dp;
        // HUD and footer are shifted by the padding insets
        float top = getPaddingTop(), bot = getPaddingBottom();
        // HUD strip from 20 to 102 dp below the top inset; the footer ends 10 dp above the bottom
        // inset and is 86 dp tall.
        hudTop.set(0, top + 20*dp, w, top + 102*dp);
        foot.set(pad, h - bot - 96*dp, w - pad, h - bot - 10*dp);
        pauseR.set(foot.right - 58*dp, foot.top, foot.right, foot.top + 64*dp);
        trayR.set(foot.left, foot.top, pauseR.left - 10*dp, foot.top + 64*dp);
        // The tray keeps 50 dp in the middle for the wall counter; each piece area takes half of
        // the rest, the horizontal one on the right and the vertical one on the left.
        float pw = (trayR.width() - 50*dp) / 2f;
        pieceH.set(trayR.right - 5*dp - pw, trayR.top + 5*dp, trayR.right - 5*dp, trayR.bottom - 5*dp);
        pieceV.set(trayR.left + 5*dp, trayR.top + 5*dp, trayR.left + 5*dp + pw, trayR.bottom - 5*dp);
        // The start button covers the left 130 dp of the tray; it is only drawn and hit-tested in
        // setup, when the tray is not.
        goR.set(trayR.left, trayR.top, trayR.left + 130*dp, trayR.bottom);
        // Card and secret modes need the hand strip above the footer, so the board area stops 72
        // dp above it instead of 22 dp.
        boolean cards = s.mode.equals("cards") || s.mode.equals("secret");
        handR.set(pad, foot.top - 66*dp, w - pad, foot.top - 12*dp);
        // An active timer needs 18 dp under the HUD for its bar.
        boardArea.set(pad, hudTop.bottom + (s.timer > 0 ? 18*dp : 6*dp), w - pad,
            foot.top - (cards ? 72 : 22)*dp);
        float maxW = boardArea.width() - 20*dp, maxH = boardArea.height() - 20*dp;
        // In 3D the board keeps fractional sizes and no bitmap; syncWalls(null) snaps walls
        // without fade-ins or labels.
        if (w3 != null){
            fit3d(maxW, maxH);
            syncPawns(true); syncWalls(null);
            world(); invalidate(); return;
        }
        // Starting size: cells plus gaps of 0.24 cell each, rounded down; e.g. maxW 340 on a
        // 9-wide board gives floor(340 / 10.92) = 31.
        float unit = (float)Math.floor(Math.min(maxW/(s.cols+(s.cols-1)*0.24f),
            maxH/(s.rows+(s.rows-1)*0.24f)));
        float gap;
        do {
            // The gap is at least 4 dp, so on dense screens the cells shrink until the row fits:
            // at dp = 3 a 9-wide row needs unit 27, since 9*27 + 8*12 = 339 fits in 340.
            gap = Math.max(4*dp, Math.round(unit*0.24f));
            if (s.cols*unit+(s.cols-1)*gap <= maxW && s.rows*unit+(s.rows-1)*gap <= maxH) break;
        } while (--unit > 8);
        // Example without the dp floor: unit 31, gap round(7.44) = 7, pitch 38 and a 9-wide board
        // 279 + 56 = 335 px.
        cs = unit; cg = gap; cp = cs + cg;
        bw = s.cols*cs + (s.cols-1)*cg;
        bh = s.rows*cs + (s.rows-1)*cg;
        // whole pixels so the bitmap blit aligns
        bx = Math.round(boardArea.centerX()-bw/2);
        by = Math.round(boardArea.centerY()-bh/2);
        drawBoardBitmap(); syncPawns(true); syncWalls(null);
        // The hole is the board plus 10 dp, the same margin the bitmap frame uses; the HUD bottom
        // is passed as the cap.
        if (moveVillage) rebuildVillage(new RectF(bx-10*dp, by-10*dp,
            bx+bw+10*dp, by+bh+10*dp), hudTop.bottom);
        invalidate();
    }

    /** 3D layout: cells with 14% gaps between them. */
    private void fit3d(float maxW, float maxH){
        // One extra cell over each axis leaves half a cell of margin on each side; e.g. maxW 340
        // for 9 columns gives unit 340 / 11.26 ≈ 30.2.
        float unit = Math.min(maxW/(s.cols*1.14f+1), maxH/(s.rows*1.14f+1));
        cs = unit; cg = unit*0.14f; cp = unit*1.14f;
        // n cells at pitch cp minus one trailing gap: 9 * 34.4 - 4.2 ≈ 305.5 px.
        bw = s.cols*cp-cg;
        bh = s.rows*cp-cg;
        bx = boardArea.centerX()-bw/2;
        by = boardArea.centerY()-bh/2;
    }

    /**
     * Channel-wise linear blend that drops alpha, so the result is opaque; t = 0 keeps c1 and t =
     * 1 gives c2.
     */
    private int mix(int c1, int c2, float t){
        return Color.rgb((int)(Color.red(c1)+(Color.red(c2)-Color.red(c1))*t),
            (int)(Color.green(c1)+(Color.green(c2)-Color.green(c1))*t),
            (int)(Color.blue(c1)+(Color.blue(c2)-Color.blue(c1))*t));
    }

    /**
     * Bakes the parts of the board that only change with layout, theme or the secret goal: frame,
     * inner panel, cells with goal tints, the centre star and the viewer's secret goal.
     */
    private void drawBoardBitmap(){
        float pad = 10*dp;
        // The 10 dp pad on each side holds the frame, so the bitmap is 20 dp larger than the board
        // in both directions.
        int bmpW = (int)(bw+2*pad), bmpH = (int)(bh+2*pad);
        if (bmpW <= 0 || bmpH <= 0) return;
        boardBmp = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(boardBmp);
        int emptyCell = Look.cell;
        rect.set(0, 0, bmpW, bmpH);
        paint.setShader(new LinearGradient(0, 0, bmpW*0.4f, bmpH, lighten(Look.FRAME, 0.3f), darken(Look.FRAME, 0.3f), Shader.TileMode.CLAMP));
        c.drawRoundRect(rect, 20*dp, 20*dp, paint); paint.setShader(null);
        // A 3.5 dp inset leaves the gradient frame showing as a rim around the flat board colour.
        rect.inset(3.5f*dp, 3.5f*dp);
        paint.setColor(Look.board);
        c.drawRoundRect(rect, 17*dp, 17*dp, paint);
        int[][] owner = new int[s.rows][s.cols];
        for (int[]r:owner) Arrays.fill(r,-1);
        // goal rows/columns tint their cells; cells shared by several goals are marked -2
        for (int i=0;i<s.players.length;i++){
            // Players who are out, or whose goal is a gem count or a single cell, tint no row or
            // column.
            GameRules.Player p=s.players[i]; if (p.out || p.gGem || p.gCellR >= 0) continue;
            for (int j=0;j<(p.gRow>=0?s.cols:s.rows);j++){
                int rr=p.gRow>=0?p.gRow:j, cc=p.gRow>=0?j:p.gCol;
                // A cell claimed by two goals turns -2 and is drawn in gold; e.g. a goal row 0 and
                // a goal column 0 share cell (0,0).
                owner[rr][cc]=(owner[rr][cc]==-1)?i:-2;
            }
        }
        // In center mode the middle cell gets a gold tile with a star instead of any tint.
        int[] mid=s.mode.equals("center")?new int[]{GameRules.mid(s.rows),GameRules.mid(s.cols)}:null;
        int me=viewer();
        // Only the viewer's own secret goal is drawn, so other players' goals stay hidden on this
        // device.
        GameRules.Player sec=s.mode.equals("secret")&&me>=0?s.players[me]:null;
        // Recorded before drawing so drawFrame can tell when the secret goal moved and the bitmap
        // must be baked again.
        bmpKey=boardKey();
        for (int r=0;r<s.rows;r++) for (int cc=0;cc<s.cols;cc++){
            float x=pad+cc*cp, y=pad+r*cp;
            rect.set(x,y,x+cs,y+cs);
            if (sec!=null && r==sec.gCellR && cc==sec.gCellC){
                int pc=pc(me); paint.setColor(Color.argb(150,Color.red(pc),Color.green(pc),Color.blue(pc)));
                c.drawRoundRect(rect,cs*0.22f,cs*0.22f,paint);
            } else if (mid!=null && r==mid[0] && cc==mid[1]){
                paint.setColor(U.GOLD); c.drawRoundRect(rect,cs*0.22f,cs*0.22f,paint);
                textPaint.setTypeface(null); textPaint.setColor(0xFF6B4A10);
                textPaint.setTextSize(cs*0.5f); textPaint.setTextAlign(Paint.Align.CENTER);
                c.drawText("\u2605",x+cs/2,y+cs*0.68f,textPaint);
            } else {
                int o=owner[r][cc];
                // Goal cells lean 45% toward the player colour in dark theme and 30% in light
                // theme.
                int col=o==-1?emptyCell:mix(emptyCell,o==-2?U.GOLD:pc(o),dark?0.45f:0.3f);
                tile(c,rect,col);
                // A faint shape marker tells whose goal line the cell belongs to, since colours
                // can be close.
                if (o>=0){
                    int pc=pc(o); paint.setColor(Color.argb(60,Color.red(pc),Color.green(pc),Color.blue(pc)));
                    c.drawPath(shapePath(s.players[o].shade,x+cs/2,y+cs/2,cs*0.3f),paint);
                }
            }
        }
        // A translucent white shape over the secret goal cell marks it on top of its colour fill.
        if (sec!=null && sec.gCellR>=0){
            int pc=pc(me); paint.setColor(Color.argb(120,255,255,255));
            c.drawPath(shapePath(sec.shade,pad+sec.gCellC*cp+cs/2,
                pad+sec.gCellR*cp+cs/2,cs*0.3f),paint);
            paint.setColor(pc);
        }
    }

    /** a raised tile: drop shadow, darker base and a lit top face */
    private void tile(Canvas c, RectF r, int col){
        float rad = cs * 0.20f;
        paint.setColor(Color.argb(dark ? 90 : 34, 0, 0, 0));
        // Drop shadow 2 dp lower, darker in dark theme.
        r.offset(0, dp*2); c.drawRoundRect(r, rad, rad, paint); r.offset(0, -dp*2);
        paint.setColor(darken(col, dark ? 0.32f : 0.16f));
        c.drawRoundRect(r, rad, rad, paint);
        float bottom = r.bottom;
        // The lit top face stops 2.5 dp short, so the darker base shows as a lower lip.
        r.bottom -= dp*2.5f;
        paint.setShader(new LinearGradient(0, r.top, 0, r.bottom, lighten(col, dark?0.1f:0.5f), col, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, rad, rad, paint); paint.setShader(null);
        r.bottom = bottom;
    }
    int viewer(){
        if (s == null) return -1;
        // The first seat the host claims is the viewer; with no host or no claimed seat the turn
        // player is used.
        if (host != null) for (int i=0;i<s.players.length;i++) if (host.isMine(i)) return i;
        return s.turn;
    }
    String boardKey(){
        int me=viewer();
        // Empty outside secret mode; e.g. viewer 1 with a goal at (3,4) gives "/1:3,4".
        return s.mode.equals("secret")&&me>=0
            ? "/"+me+":"+s.players[me].gCellR+","+s.players[me].gCellC : "";
    }
    boolean fogged(int r, int c){
        // Fog applies only in fog mode during play with no winner.
        if (!s.mode.equals("fog") || s.winner >= 0 || !s.phase.equals("play")) return false;
        int me = viewer(); if (me < 0) return false;
        GameRules.Player p = s.players[me];
        // Chebyshev distance, so the viewer sees a 5x5 square: from (4,4), cell (6,6) at distance
        // 2 is clear and (7,4) at distance 3 is fogged.
        return Math.max(Math.abs(p.row-r),Math.abs(p.column-c)) > 2;
    }

    /**
     * Starts the 3D slam and a ring of dust puffs along the board edge; it does nothing in 2D or
     * in lite mode.
     */
    void slam(){
        if (w3==null || lite) return;
        w3.slam();
        slamAt=time; puff=null;
        float pad=cs*0.57f;
        float x0=bx-pad, y0=by-pad;
        float x1=bx+bw+pad, y1=by+bh+pad;
        // Nine puffs per side; side 0 is the top edge, 1 the bottom, 2 the left and 3 the right.
        int n=4*DUST_PER_SIDE;
        dust=new float[n][];
        for (int i=0;i<n;i++){
            int side=i/DUST_PER_SIDE;
            // Evenly spread along the side with jitter inside each ninth, e.g. puff 4 on a side
            // lands between 4/9 and 5/9.
            float a=((i%DUST_PER_SIDE)+(float)Math.random())/DUST_PER_SIDE;
            float sx=side<2?x0+a*(x1-x0):side==2?x0:x1;
            float sy=side<2?(side==0?y0:y1):y0+a*(y1-y0);
            // Each puff flies outward from its side at 0.9 to 2.3 cells per eased unit, with some
            // sideways jitter.
            float flX=side==2?-1:side==3?1:0, flY=side==0?-1:side==1?1:0;
            float sp=cs*(0.9f+(float)Math.random()*1.4f);
            dust[i]=new float[]{
                sx, sy,
                flX*sp+(float)(Math.random()-.5)*cs*0.6f,
                flY*sp+(float)(Math.random()-.5)*cs*0.6f,
                cs*(0.75f+(float)Math.random()*0.5f)};
        }
    }

    /**
     * True until half a second after the slam's hit moment.
     */
    boolean slamming(){ return slamAt>=0 && time-slamAt<W3View.SLAM_HIT+.5f; }

    private void drawDust(Canvas c){
        // Age counts from the hit moment, so the dust waits for the slam to land.
        float age=(time-slamAt)-W3View.SLAM_HIT, life=DUST_LEN;
        // After 1.3 s the dust is cleared and slamAt goes back to -1.
        if (age>life){ slamAt=-1; dust=null; return; }
        // Keeps frames coming while waiting for the hit even though nothing is drawn yet.
        invalidate();
        if (age<0) return;
        // Cubic ease-out for distance and growth to 2.2 times the size; e.g. t = 0.5 gives ease
        // 0.875, size 2.05x and alpha 120 * 0.25 = 30.
        float t=age/life, ease=1-(1-t)*(1-t)*(1-t), pop=1+1.2f*ease;
        // Built lazily with the theme colour; slam() clears it so a theme change takes effect on
        // the next slam.
        if (puff==null) puff=puffBitmap(dark?0xB9C2D6:0xD9CDB4);
        dustP.setAlpha((int)(120*(1-t)*(1-t)));
        RectF d=new RectF();
        for (float[] p:dust){
            float x=p[0]+p[2]*ease, y=p[1]+p[3]*ease, sz=p[4]*pop;
            d.set(x-sz, y-sz, x+sz, y+sz);
            c.drawBitmap(puff,null,d,dustP);
        }
    }

    /**
     * The colour's RGB is combined with three alpha bytes: opaque centre, about half at 45% of the
     * radius, transparent edge.
     */
    private static Bitmap puffBitmap(int color){
        Bitmap b=Bitmap.createBitmap(64,64,Bitmap.Config.ARGB_8888);
        Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new RadialGradient(32,32,32,
            new int[]{0xFF000000|color,0x88000000|color,0x00000000|color},
            new float[]{0,.45f,1},Shader.TileMode.CLAMP));
        new Canvas(b).drawCircle(32,32,32,p);
        return b;
    }

    private void loadingLabel(Canvas c){
        textPaint.setTypeface(tf); textPaint.setTextSize(15*dp);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Alpha pulses between 80 and 220 with the clock.
        textPaint.setColor(Color.argb((int)(150+70*Math.sin(time*2.4f)),255,255,255));
        c.drawText("\u062f\u0631 \u062d\u0627\u0644 \u0686\u06cc\u062f\u0646 \u0635\u0641\u062d\u0647\u2026",
            getWidth()/2f,getHeight()/2f,textPaint);
    }

    /**
     * Draws a text glyph centred on a cell; the baseline is pushed down by 0.36 of the text size
     * so the glyph sits near the centre.
     */
    private void glyph(Canvas c, String g, int r, int col, int color, float k){
        textPaint.setTypeface(tfb); textPaint.setColor(color);
        textPaint.setTextSize(cs*k); textPaint.setTextAlign(Paint.Align.CENTER);
        c.drawText(g, cx(col), cy(r)+cs*k*0.36f, textPaint);
    }

    /**
     * Keeps pawnPos in step with the players' cells: a reset snaps every pawn, otherwise a changed
     * cell starts a 0.3 s tween from wherever the pawn is drawn.
     */
    private void syncPawns(boolean reset){
        if (s == null) return;
        int n = s.players.length;
        // A changed player count also forces a rebuild, since the arrays are sized by it.
        if (pawnPos == null || pawnPos.length != n || reset){
            pawnPos = new float[n][2];
            pawnCell = new int[n][2];
            for (int i=0;i<n;i++){
                pawnPos[i][0] = cx(s.players[i].column); pawnPos[i][1] = cy(s.players[i].row);
                pawnCell[i][0] = s.players[i].row; pawnCell[i][1] = s.players[i].column;
            }
            // Pending tweens would pull the snapped pawns back, so they are dropped.
            tweens.clear();
            return;
        }
        for (int i=0;i<n;i++){
            // Only a changed cell starts a tween; a tween begun from a mid-tween position
            // continues without a jump.
            if (pawnCell[i][0] != s.players[i].row || pawnCell[i][1] != s.players[i].column){
                pawnCell[i][0] = s.players[i].row; pawnCell[i][1] = s.players[i].column;
                // a pawn being dragged follows the finger, not a tween
                if (seatDrag != i)
                    tweens.add(new float[]{i, pawnPos[i][0], pawnPos[i][1], cx(s.players[i].column), cy(s.players[i].row), 0, 0.3f});
            }
        }
    }

    /** Starts fade-ins for new walls (with a name label) and fade-outs for removed ones. */
    void syncWalls(GameRules.Board old){
        // A wall not seen before fades in, unless old is null (layout or reset), when it appears
        // at once.
        if (s == null) return;
        Set<Integer> ids = new HashSet<>();
        for (GameRules.Wall wl : s.walls){
            ids.add(wl.id);
            if (wallAnim.containsKey(wl.id)) continue;
            boolean instant = old == null;
            wallAnim.put(wl.id, new float[]{instant?1:0, -1, wl.orient, wl.row, wl.column, wl.by});
            // Name labels are only added for a wall placed during play by a known owner, and never
            // in fog mode, where they would give away positions.
            if (!instant && wl.by >= 0 && !s.mode.equals("fog"))
                labels.add(new Object[]{bx + (wl.column*cp + cs + cg/2f), by + wl.row*cp + cs + cg/2f,
                    L.t(s.players[wl.by].name + " \u062f\u06cc\u0648\u0627\u0631 \u06af\u0630\u0627\u0634\u062a"),
                    pc(wl.by), 0f});
        }
        // A wall missing from the new state starts its fade-out once. drawBoard2d drops it from the
        // map when that fade reaches 1.
        for (Map.Entry<Integer,float[]> e : wallAnim.entrySet())
            if (!ids.contains(e.getKey()) && e.getValue()[1] < 0) e.getValue()[1] = 0;
        // With no old board there is nothing to fade from, so vanished walls are dropped
        // immediately.
        if (old == null){
            for (Iterator<Map.Entry<Integer,float[]>> it = wallAnim.entrySet().iterator(); it.hasNext();)
                if (!ids.contains(it.next().getKey())) it.remove();
        }
    }

    /**
     * Call order matters: walls first, so the new wall's label and fade start in the same frame as
     * the pawn tween.
     */
    void syncAfterAction(GameRules.Board old){ syncWalls(old); syncPawns(false); }

    void select(int seat){ selected = seat; }

    @Override
    protected void onDraw(Canvas c){
        // Read at every frame so a quality change takes effect without a relayout.
        lite = Quality.lite();
        drawFrame(c);
    }

    private void drawFrame(Canvas c){
        // In 2D the board is baked again when the viewer's secret goal changed since the last
        // bake.
        if (w3 == null && s != null && cs > 0 && !boardKey().equals(bmpKey)) drawBoardBitmap();
        long now = SystemClock.uptimeMillis();
        // The delta is capped at 50 ms, so after a pause the animations advance at most one short
        // step instead of jumping.
        float dt = Math.min(0.05f, (now - last)/1000f);
        last = now;
        time += dt;
        // The Host gets whole milliseconds, e.g. a 16.4 ms frame reports 16.
        if (host != null) host.tick((int)(1000*dt));
        if (w3 == null && village != null && village.built){
            // The backdrop was built at its own width and is scaled to the view width.
            village.draw(c, dt, (float)getWidth()/village.W);
            if (village.blur != null){
                // Publishes the blurred backdrop and this view's window position for the static
                // frost fields.
                frostBmp = village.blur;
                frostScale = (float)getWidth()/village.blur.getWidth();
                getLocationInWindow(frostLoc);
            }
        } else if (w3 == null) c.drawColor(0xFF10182A);
        // Until the 3D view is ready, its sky colour fills the view and a pulsing loading label
        // shows in a game; the redraw is requested again.
        if (w3 != null && !w3.ready()){
            c.drawColor(w3.skyColor());
            if (inGame) loadingLabel(c);
            invalidate();
        }
        if (slamAt >= 0) drawDust(c);
        frostLite = lite;
        U.Frost.tick();
        // Moves veilA a share 12*dt of the way to its target per frame, e.g. about 19% at 16 ms,
        // so the veil fades in or out within a few tenths of a second.
        veilA += ((!veilOn && inGame ? 0 : 1) - veilA)*Math.min(1, 12*dt);
        // The 3D view is told it is covered only when the veil is almost opaque and really
        // painted.
        if (w3 != null) w3.setCovered(veilA > 0.97f && frostBmp != null && !lite);
        if (veilA > 0.03f && frostBmp != null && !lite){
            fpaint.setAlpha((int)(veilA*255));
            c.save(); c.scale(frostScale, frostScale);
            c.drawBitmap(frostBmp, 0, 0, fpaint);
            c.restore();
            fpaint.setAlpha(255);
            // The tint alpha scales with the veil and is moved into the top byte, e.g. veilA = 1
            // in a game gives 70 << 24.
            int a = (int)((inGame ? 70 : 60)*veilA) << 24;
            paint.setColor((!dark && inGame ? 0xFFFFFF : 0x0A1020) | a);
            c.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
        if (inGame && s != null && (boardBmp != null || w3 != null)){
            // Below 3% veil the game is drawn directly at full size.
            if (veilA < 0.03f){
                drawBoard(c, dt); drawHud(c, dt);
            } else {
                // under the veil the game is drawn at 1/9 size and scaled up as a blur
                int smallW = Math.max(1, getWidth()/9), smallH = Math.max(1, getHeight()/9);
                // The offscreen bitmap is reused until the view size changes.
                if (blurBmp == null || blurBmp.getWidth() != smallW || blurBmp.getHeight() != smallH){
                    blurBmp = Bitmap.createBitmap(smallW, smallH, Bitmap.Config.ARGB_8888);
                    blurCv = new Canvas(blurBmp);
                }
                blurBmp.eraseColor(0);
                blurCv.save();
                blurCv.scale((float)smallW/getWidth(), (float)smallH/getHeight());
                // Drawn through a scaled canvas, so the board and HUD code needs no change for the
                // small size.
                drawBoard(blurCv, dt); drawHud(blurCv, dt);
                blurCv.restore();
                // Stretched back to full size, the small render looks blurred; its alpha drops to
                // half as the veil completes.
                fpaint.setAlpha((int)((1 - veilA*0.5f)*255));
                rect.set(0, 0, getWidth(), getHeight());
                c.drawBitmap(blurBmp, null, rect, fpaint);
                fpaint.setAlpha(255);
            }
        }
        drawConfetti(c, dt);
        // Requests the next animation frame unconditionally, which keeps time, the clock-driven
        // effects and host ticks running.
        postInvalidateOnAnimation();
    }

    /**
     * Draws one wall in the gap beside its anchor cell: 'h' lies under row r across two cells and
     * the gap between them, 'v' right of column col down two cells.
     */
    private void wallShape(Canvas c, char o, int r, int col, float ox, float oy, int color, float alpha, float crack){
        float x = ox + col*cp, y, w, h;
        // Example with cs = 31, cg = 7: a horizontal wall is 69 px long and 7 px thick.
        if (o == 'h'){ y = oy + r*cp + cs; w = cs*2 + cg; h = cg; }
        else { x += cs; y = oy + r*cp; w = cg; h = cs*2 + cg; }
        float rad = cg/2f;
        int a = (int)(255*alpha);
        // Shadow 1.5 dp right and 3 dp down, at 35% of the wall alpha.
        paint.setColor(Color.argb((int)(0.35f*a), 0, 0, 0));
        rect.set(x+1.5f*dp, y+3*dp, x+w+1.5f*dp, y+h+3*dp);
        c.drawRoundRect(rect, rad, rad, paint);
        paint.setColor(darken(color, 0.38f)); paint.setAlpha(a);
        rect.set(x, y, x+w, y+h);
        c.drawRoundRect(rect, rad, rad, paint);
        // The lit face stops short by at most 2.5 dp or 30% of the thickness, leaving a darker
        // lip.
        rect.bottom -= Math.min(h*0.3f, dp*2.5f);
        paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom, lighten(color, 0.3f), color, Shader.TileMode.CLAMP));
        paint.setAlpha(a);
        c.drawRoundRect(rect, rad, rad, paint); paint.setShader(null);
        // highlight along the top / left edge
        paint.setColor(Color.argb((int)(a*0.7f), 255, 255, 255));
        paint.setStrokeWidth(Math.max(1, dp*0.8f)); paint.setStrokeCap(Paint.Cap.ROUND);
        if (o == 'h') c.drawLine(x+rad, y+1.2f*dp, x+w-rad, y+1.2f*dp, paint);
        else c.drawLine(x+1.2f*dp, y+rad, x+1.2f*dp, y+h-rad-2.5f*dp, paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
        // Crumbling walls get crack lines about every 8 dp, at least one, darker as crack nears 1.
        if (crack > 0){
            paint.setColor(Color.argb((int)(140*crack*alpha), 0, 0, 0));
            paint.setStrokeWidth(dp);
            // n segments give n - 1 cracks, e.g. a 69 px wall at dp = 1 gives round(69 / 8) = 9
            // and eight cracks.
            int n = Math.max(2, Math.round((o == 'h' ? w : h)/(dp*8)));
            for (int k = 1; k < n; k++){
                float t = (float)k/n;
                if (o == 'h'){ float lx = x + t*w; c.drawLine(lx, y, lx - 3*dp, y+h, paint); }
                else { float ly = y + t*h; c.drawLine(x, ly, x+w, ly - 3*dp, paint); }
            }
        }
    }

    private void drawBoard(Canvas c, float dt){
        // With the 3D view only the tweens, overlay and hand are handled here; walls, pawns and
        // board are left to the 3D view.
        if (w3!=null) { stepTweens(dt); drawOverlay(c,dt); drawHand(c); return; }
        boolean shake=shakeT>0;
        if (shake){
            // The offset amplitude falls linearly from 7 dp to 0 over 0.6 s, and the offset is
            // random on each frame.
            shakeT-=dt; float m=(shakeT/0.6f)*7*dp;
            c.save(); c.translate((float)(Math.random()-.5)*2*m, (float)(Math.random()-.5)*2*m);
        }
        // The smoke is drawn inside the shake, so it moves with the board.
        drawBoard2d(c,dt); drawSmoke(c,dt);
        if (shake) c.restore();
        // The hand is drawn after restore and does not shake.
        drawHand(c);
    }

    private void drawBoard2d(Canvas c, float dt){
        // The bitmap carries a 10 dp frame, so it is drawn 10 dp up and left of the board origin.
        c.drawBitmap(boardBmp, bx-10*dp, by-10*dp, null);
        boolean setup = s.phase.equals("setup");
        if (!setup && s.winner < 0){
            int col=pc(s.turn);
            float breath=0.7f+0.3f*(float)Math.sin(time*3);
            paint.setStyle(Paint.Style.STROKE);
            // Four outline strokes in the turn colour: the innermost thin and solid, the three
            // wider ones faint and breathing with the clock.
            for (int i=3;i>=0;i--){
                paint.setStrokeWidth((3+i*5)*dp);
                paint.setColor(Color.argb((int)((i==0?235:34)*(i==0?1:breath)),Color.red(col),Color.green(col),Color.blue(col)));
                rect.set(bx-10*dp,by-10*dp,bx+bw+10*dp,by+bh+10*dp);
                c.drawRoundRect(rect,20*dp,20*dp,paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }
        if (setup){
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f*dp);
            paint.setColor(dark?0xCC8D9BBA:0xCC8E99B4);
            for (int r=0;r<s.rows;r++) for (int c2=0;c2<s.cols;c2++){
                // Free starting spots get a ring during setup.
                if (GameRules.isSpot(s,r,c2) && GameRules.occ(s,r,c2)<0)
                    c.drawCircle(cx(c2),cy(r),cs*0.32f,paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }
        // slot markers while anyone is dragging a wall
        if (wallDrag != 0){
            paint.setColor(dark?0xB38D9BBA:0xB38E99B4);
            for (int r=0;r<s.rows-1;r++) for (int c2=0;c2<s.cols-1;c2++)
                c.drawCircle(bx+c2*cp+cs+cg/2f, by+r*cp+cs+cg/2f, 1.6f*dp, paint);
        }
        if (s.gems!=null){ for (int i=0;i<s.gems.size();i++){
            int[] g=s.gems.get(i); float x=cx(g[1]), y=cy(g[0]);
            // Gems pulse by 8% with a phase per index so they do not throb together.
            float gs=cs*0.36f*(1+0.08f*(float)Math.sin(time*4+i));
            glowAt(c,x,y,gs*3,0xFF6FE3FF,0.5f);
            c.save(); c.rotate(45,x,y);
            paint.setShader(new LinearGradient(x-gs,y-gs,x+gs,y+gs,new int[]{0xFFE9FBFF,0xFF5EE0FF,0xFF7A5CFF,0xFF3B1FA8},new float[]{0,.35f,.75f,1},Shader.TileMode.CLAMP));
            rect.set(x-gs*0.7f,y-gs*0.7f,x+gs*0.7f,y+gs*0.7f); c.drawRoundRect(rect,gs*0.2f,gs*0.2f,paint);
            paint.setShader(null); c.restore();
        }}
        if (s.ports!=null){ for (int i=0;i<s.ports.size();i++){
            int[] pr=s.ports.get(i);
            // Portal pairs are colour-coded, the first pair purple and the rest teal; the two ends
            // of a pair spin in opposite directions.
            int col=i==0?0xFFA77BFF:0xFF22B8CF;
            vortex(c,pr[0],pr[1],col,1); vortex(c,pr[2],pr[3],col,-1);
        }}
        if (s.cards!=null){ for (int i=0;i<s.cards.size();i++){
            int[] cd=s.cards.get(i);
            magicCard(c, cx(cd[1]), cy(cd[0]), cs*0.62f, cd[2], i);
        }}
        if (s.keys!=null) drawKeys(c,dt);
        if (s.boom!=null) for (int[] z:s.boom) crater(c,z[0],z[1],dt);
        // In goal-pick mode every cell GameRules.goalOk accepts for the viewer pulses with a ring.
        if (goalPick && viewer()>=0){
            float pulse=0.5f+0.5f*(float)Math.sin(time*5);
            int col=pc(viewer());
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2*dp);
            for (int r=0;r<s.rows;r++) for (int c2=0;c2<s.cols;c2++)
                if (GameRules.goalOk(s,viewer(),r,c2)){
                    paint.setColor(Color.argb((int)(120+120*pulse),Color.red(col),Color.green(col),Color.blue(col)));
                    c.drawCircle(cx(c2),cy(r),cs*(0.28f+0.06f*pulse),paint);
                }
            paint.setStyle(Paint.Style.FILL);
        }
        // in crumble mode a wall wears out over three moves per active player
        int vanishK=GameRules.actives(s).size()*3;
        // Animations are keyed by id, so the live walls are looked up by id to find their age.
        Map<Integer,GameRules.Wall> alive=new HashMap<>();
        for (GameRules.Wall wl:s.walls) alive.put(wl.id,wl);
        for (Iterator<Map.Entry<Integer,float[]>> it=wallAnim.entrySet().iterator();it.hasNext();){
            Map.Entry<Integer,float[]> e=it.next(); float[] a=e.getValue();
            // Fade-in over 0.22 s; a fade-out over 0.6 s multiplies the alpha and drops the entry
            // when it ends.
            if (a[0]<1) a[0]=Math.min(1,a[0]+dt/0.22f);
            float alpha=a[0];
            if (a[1]>=0){ a[1]+=dt/0.6f; if (a[1]>=1){ it.remove(); continue; } alpha*=(1-a[1]); }
            GameRules.Wall wall=alive.get(e.getKey());
            // Example: two active players give vanishK 6, so a wall placed at move 10 shows crack
            // 0.5 at move 13 and 1 from move 16.
            float vanish=s.mode.equals("crumble")&&wall!=null?
                Math.min(1,(s.moves-wall.time)/(float)vanishK):0;
            // walls fully inside the fog are not drawn
            if (fogged((int)a[3],(int)a[4])&&fogged((int)a[3]+1,(int)a[4]+1)) continue;
            wallShape(c,(char)a[2],(int)a[3],(int)a[4],bx,by,
                (int)a[5]<0?0xFF7D8494:pc((int)a[5]),alpha,vanish);
        }
        if (eraseLive()) eraseMarks(c);

        // Runs after walls and before pawns, so pawns are drawn at this frame's tweened positions.
        stepTweens(dt);

        // A turn ring widens from 0.42 to 0.62 cells while fading, once every 1.5 s; s.turn is
        // checked against the array length first.
        if (s.phase.equals("play") && s.winner < 0 && s.turn < pawnPos.length){
            float w = (time%1.5f)/1.5f;
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2*dp);
            int col=pc(s.turn);
            paint.setColor(Color.argb((int)((1-w)*230),Color.red(col),Color.green(col),Color.blue(col)));
            c.drawCircle(pawnPos[s.turn][0],pawnPos[s.turn][1],cs*(0.42f+w*0.2f),paint);
            paint.setStyle(Paint.Style.FILL);
        }
        if (setup && selected>=0 && selected<pawnPos.length){
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2*dp);
            paint.setColor(pc(selected));
            c.drawCircle(pawnPos[selected][0],pawnPos[selected][1],cs*0.48f,paint);
            paint.setStyle(Paint.Style.FILL);
        }

        // Hint dots for the turn player's legal moves, hidden while a wall is dragged or flying.
        if (s.phase.equals("play") && s.winner < 0 && host != null && host.canAct()
            && wallDrag == 0 && flyT < 0){
            int col=pc(s.turn);
            for (GameRules.Move m : GameRules.moves(s, s.turn)){
                paint.setColor(Color.argb(230,Color.red(col),Color.green(col),Color.blue(col)));
                c.drawCircle(cx(m.column),cy(m.row),cs*0.17f,paint);
            }
        }
        int me=viewer();
        for (int i=0;i<s.players.length;i++){
            if (s.players[i].out) continue;
            // Other players' pawns in the fog are hidden; the viewer's own pawn is always shown.
            if (i!=me && fogged(s.players[i].row,s.players[i].column)) continue;
            float x=pawnPos[i][0], y=pawnPos[i][1];
            // A pawn being dragged is drawn 25% larger so it stays visible under the finger.
            float size=cs*0.41f*(seatDrag==i&&dragMoved?1.25f:1);
            if (s.mode.equals("team")) teamRing(c,x,y,i);
            pawn(c,x,y,size,pc(i),s.players[i].shade); num(c,x,y,size,i);
        }
        // Clouds are drawn over the pawns so fogged cells stay covered.
        fogClouds(c);
        // A ghost of the dragged wall shows at the snapped slot at half alpha, in the turn colour
        // when allowed and in the error colour when not.
        if (wallDrag!=0 && slot!=null)
            wallShape(c,wallDrag,slot[0],slot[1],bx,by,
                slotOk?pc(s.turn):U.BAD,0.5f,0);

        drawOverlay(c,dt);
    }

    /**
     * Advances each tween and writes the eased point into pawnPos; finished tweens are removed.
     */
    private void stepTweens(float dt){
        if (pawnPos==null) return;
        for (Iterator<float[]> it = tweens.iterator(); it.hasNext();){
            float[] tw = it.next();
            tw[5] += dt; float u = Math.min(1, tw[5]/tw[6]);
            // Cubic ease-out; e.g. halfway through (u = 0.5) the pawn has covered 87.5% of the
            // distance.
            float e = 1 - (float)Math.pow(1-u, 3);
            int i = (int)tw[0];
            // A tween for a seat no longer present is skipped but still runs out.
            if (i < pawnPos.length){
                pawnPos[i][0] = tw[1]+(tw[3]-tw[1])*e;
                pawnPos[i][1] = tw[2]+(tw[4]-tw[2])*e;
            }
            if (u >= 1) it.remove();
        }
    }

    private void drawOverlay(Canvas c, float dt){
        // The dragged piece is drawn 8% larger than a placed wall, centred on wx, wy.
        if (wallDrag!=0){
            float len=cs*2+cg;
            float pw=len, ph=len;
            if (wallDrag=='h')ph=cg;else pw=cg;
            flyPiece(c,wx,wy,pw*1.08f,ph*1.08f,pc(s.turn));
        }
        if (flyT>=0){
            // The flight lasts 0.18 s with cubic ease-out.
            flyT=Math.min(1,flyT+dt/0.18f); float e=1-(float)Math.pow(1-flyT,3);
            float len=cs*2+cg; float pw=len, ph=len;
            if (flyO=='h')ph=cg;else pw=cg;
            flyPiece(c,flyFrom[0]+(flyTo[0]-flyFrom[0])*e,flyFrom[1]+(flyTo[1]-flyFrom[1])*e,pw,ph,pc(s.turn));
            if (flyT>=1){
                flyT=-1;
                // The wall is only reported after landing, so the Host change arrives after the
                // animation.
                if (host != null) host.onWall(flyO, flySlot[0], flySlot[1]);
            }
        }
        textPaint.setTypeface(tfb); textPaint.setTextSize(11*dp);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (Iterator<Object[]> it = labels.iterator(); it.hasNext();){
            Object[] lb = it.next();
            float age=(Float)lb[4]+dt; lb[4]=age;
            // Labels live 2 s, fade in over the first 12% and out over the last 25%, and rise 16
            // dp over that time.
            if (age>=2){ it.remove(); continue; }
            float u=age/2;
            float a=u<0.12f?u/0.12f:u>0.75f?1-(u-0.75f)/0.25f:1;
            float x=(Float)lb[0], bottom=(Float)lb[1]-14*dp-u*16*dp;
            String txt=(String)lb[2];
            float w=textPaint.measureText(txt)+16*dp;
            int col=(Integer)lb[3];
            paint.setColor(Color.argb((int)(a*255),Color.red(col),Color.green(col),Color.blue(col)));
            rect.set(x-w/2,bottom-11*dp,x+w/2,bottom+9*dp);
            c.drawRoundRect(rect,8*dp,8*dp,paint);
            textPaint.setColor(Color.argb((int)(a*255),16,24,42));
            c.drawText(txt,x,bottom+3.5f*dp,textPaint);
        }
    }

    private void pawn(Canvas c, float x, float y, float s, int col, int shape){
        // Glass falls back to coin in lite mode.
        String style = Look.style.equals("glass")&&lite?"coin":Look.style;
        paint.setColor(0x55000000);
        // Every style sits on the same dark shadow of the shape, offset down and right.
        c.drawPath(shapePath(shape,x+0.1f*s,y+0.24f*s,1.04f*s),paint);
        if (style.equals("glass")) glassPawn(c,x,y,s,col,shape);
        else if (style.equals("tower")) towerPawn(c,x,y,s,col,shape);
        else coinPawn(c,x,y,s,col,shape);
    }

    /**
     * Glass pawn: coloured glow, translucent outline and radial body, a core in a shade of the
     * colour, and two white arcs as reflections.
     */
    private void glassPawn(Canvas c, float x, float y, float s, int col, int shape){
        glowAt(c,x,y,s*3.2f,col,dark?0.5f:0.3f);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(0.12f*s);
        paint.setColor((col&0xFFFFFF)|0x99000000);
        c.drawPath(shapePath(shape,x,y+0.1f*s,1.02f*s),paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(x-0.25f*s,y-0.3f*s,1.3f*s,
            new int[]{(lighten(col,0.55f)&0xFFFFFF)|0xCC000000,(col&0xFFFFFF)|0x99000000,(darken(col,0.3f)&0xFFFFFF)|0xD9000000},
            new float[]{0f,0.55f,1f},Shader.TileMode.CLAMP));
        c.drawPath(shapePath(shape,x,y,s),paint); paint.setShader(null);
        // inner core in a shade of the colour
        paint.setColor(dark?darken(col,0.55f):lighten(col,0.82f));
        c.drawPath(shapePath(shape,x,y+0.04f*s,0.62f*s),paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(0.07f*s);
        paint.setColor(lighten(col,0.45f));
        c.drawPath(shapePath(shape,x,y,0.97f*s),paint);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(0.1f*s);
        paint.setColor(0xD9FFFFFF);
        rect.set(x-0.74f*s,y-0.74f*s,x+0.74f*s,y+0.74f*s);
        c.drawArc(rect,200,70,false,paint);
        paint.setStrokeWidth(0.06f*s); paint.setColor(0x66FFFFFF);
        c.drawArc(rect,20,40,false,paint);
        paint.setStrokeCap(Paint.Cap.BUTT); paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Coin pawn: a darker rim below, a diagonal gradient face and a near-white inset outlined in
     * the colour.
     */
    private void coinPawn(Canvas c, float x, float y, float s, int col, int shape){
        int rim=darken(col,0.45f);
        paint.setColor(rim);
        c.drawPath(shapePath(shape,x,y+0.16f*s,s),paint);
        paint.setShader(new LinearGradient(x-s,y-s,x+s,y+s,
            new int[]{lighten(col,0.5f),col,darken(col,0.2f),lighten(col,0.25f)},
            new float[]{0,0.45f,0.7f,1},Shader.TileMode.CLAMP));
        c.drawPath(shapePath(shape,x,y,s),paint); paint.setShader(null);
        paint.setColor(0xF2FFFFFF);
        c.drawPath(shapePath(shape,x,y,0.7f*s),paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(s*0.05f);
        paint.setColor(darken(col,0.1f));
        c.drawPath(shapePath(shape,x,y,0.7f*s),paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Tower pawn: a dark base, a lighter body, eight battlement squares at 45 degree steps, then a
     * lit top.
     */
    private void towerPawn(Canvas c, float x, float y, float s, int col, int shape){
        int dark2=darken(col,0.4f), dark3=darken(col,0.15f);
        paint.setColor(dark2); c.drawPath(shapePath(shape,x,y+0.1f*s,s),paint);
        paint.setColor(dark3); c.drawPath(shapePath(shape,x,y,0.9f*s),paint);
        paint.setColor(lighten(col,0.3f));
        for (int i=0;i<8;i++){
            double a=i*Math.PI/4;
            float bx=x+(float)Math.cos(a)*s*0.72f, by=y+(float)Math.sin(a)*s*0.72f;
            rect.set(bx-0.13f*s,by-0.13f*s,bx+0.13f*s,by+0.13f*s);
            c.drawRect(rect,paint);
        }
        paint.setColor(darken(col,0.3f));
        c.drawPath(shapePath(shape,x,y+0.05f*s,0.58f*s),paint);
        paint.setShader(new RadialGradient(x-0.2f*s,y-0.25f*s,0.7f*s,
            lighten(col,0.4f),col,Shader.TileMode.CLAMP));
        c.drawPath(shapePath(shape,x,y,0.54f*s),paint); paint.setShader(null);
    }

    /**
     * Builds an outline for a shape code: 1 an upright square shrunk to 92%, 2 an upward triangle
     * nudged down to look centred, 3 a diamond, 4 a hexagon with a vertex on the right, 5 a
     * five-pointed star; other values give a circle.
     */
    static Path shapePath(int sh, float x, float y, float s){
        Path p = new Path();
        if (sh <= 0 || sh > 5){ p.addCircle(x,y,s,Path.Direction.CW); return p; }
        int sides = sh==1?4 : sh==3?4 : sh==2?3 : sh==4?6 : 10;
        double start = sh==1?Math.PI/4 : sh==4?0 : -Math.PI/2;
        float stretch = sh==1?0.92f : 1;
        float lift = sh==2 ? s*0.14f : 0;
        for (int i=0;i<sides;i++){
            double a = start + i*2*Math.PI/sides;
            // Star points alternate between full and half radius over ten vertices.
            float r = s*(sh==5 && (i&1)==1 ? 0.5f : 1);
            float px = x + (float)Math.cos(a)*r*stretch;
            float py = y + (float)Math.sin(a)*r*stretch + lift;
            if (i==0) p.moveTo(px,py); else p.lineTo(px,py);
        }
        p.close(); return p;
    }

    /**
     * Draws a portal as four 200 degree arcs that spin at different speeds, in the direction given
     * by dir, over a glow and a dark core.
     */
    private void vortex(Canvas c, int r, int col, int color, int dir){
        float x=cx(col),y=cy(r);
        glowAt(c,x,y,cs*1.5f,color,0.45f);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
        for (int a=0;a<4;a++){
            float rr=cs*(0.12f+a*0.085f);
            // The inner arc turns at 220 degrees per second and each outer one 35 slower; the 70
            // degree offset per ring staggers them.
            float start=(time*(220-a*35)*dir+a*70)%360;
            paint.setStrokeWidth((2.6f-a*0.4f)*dp);
            paint.setColor(Color.argb(230-a*40,Color.red(color),Color.green(color),Color.blue(color)));
            rect.set(x-rr,y-rr,x+rr,y+rr);
            c.drawArc(rect,start,200,false,paint);
        }
        paint.setStyle(Paint.Style.FILL); paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setColor(darken(color,0.55f));
        c.drawCircle(x,y,cs*0.08f,paint);
    }

    /**
     * Draws a floating board card that flips around its vertical axis: front face with its icon
     * while the cosine is positive, a dark back with a star otherwise.
     */
    private void magicCard(Canvas c, float x, float y, float s, int kind, int i){
        int col=CARD_COL[kind%6];
        float w=s*0.7f;
        float flip=(float)Math.cos(time*1.4+i*1.7);
        // The width never drops under 12%, so the card does not vanish edge-on.
        float sx=Math.max(0.12f,Math.abs(flip));
        float bob=(float)Math.sin(time*2+i)*cs*0.04f;
        glowAt(c,x,y,cs*1.3f,col,0.35f+0.15f*(float)Math.sin(time*3+i));
        // Drawn about the origin after translating, so the flip scale squeezes the card around its
        // centre.
        c.save(); c.translate(x,y+bob); c.scale(sx,1);
        rect.set(-w/2,-s/2,w/2,s/2);
        paint.setShader(new LinearGradient(0,-s/2,0,s/2,flip>0?lighten(col,0.3f):0xFF3A2A6E,flip>0?darken(col,0.25f):0xFF1B1440,Shader.TileMode.CLAMP));
        c.drawRoundRect(rect,0.18f*w,0.18f*w,paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp*1.2f);
        paint.setColor(0xCCFFE7A3);
        rect.inset(0.1f*w,0.1f*w); c.drawRoundRect(rect,0.12f*w,0.12f*w,paint);
        paint.setStyle(Paint.Style.FILL);
        if (flip>0){
            CardIcon.draw(c,kind,0,0,w*0.62f,0xFFFFFFFF);
        } else {
            textPaint.setTypeface(tfb); textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(0xFFFFFFFF); textPaint.setTextSize(0.42f*s);
            c.drawText("\u2726",0,0.14f*s,textPaint);
        }
        c.restore();
    }

    /**
     * Draws a key at a given angle: a ring bow, a shaft with two teeth, and a glow under it.
     */
    private void key(Canvas c, float x, float y, float s, float ang){
        glowAt(c,x,y,s*4,0xFFFFC93C,0.5f+0.2f*(float)Math.sin(time*4));
        c.save(); c.rotate(ang-35,x,y);
        paint.setColor(0xFFD99A1A);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(0.28f*s);
        c.drawCircle(x-0.5f*s,y,0.38f*s,paint);
        paint.setStyle(Paint.Style.FILL);
        rect.set(x-0.14f*s,y-0.12f*s,x+1.05f*s,y+0.12f*s); c.drawRect(rect,paint);
        rect.set(x+0.6f*s,y,x+0.76f*s,y+0.38f*s); c.drawRect(rect,paint);
        rect.set(x+0.88f*s,y,x+1.05f*s,y+0.3f*s); c.drawRect(rect,paint);
        paint.setColor(0x88FFF3C4);
        c.drawCircle(x-0.62f*s,y-0.14f*s,0.1f*s,paint);
        c.restore();
    }

    /**
     * Draws a crater at a cell with cracks, scorch marks on neighbours, flames and smoke; the
     * random values are seeded by the cell, so cracks stay the same from frame to frame.
     */
    private void crater(Canvas c, int r, int col, float dt){
        // Example: cell (2,3) gives seed 2*7919 + 3*104729 = 330025.
        float x=cx(col),y=cy(r); long seed=r*7919L+col*104729L;
        Random rnd=new Random(seed);
        paint.setShader(new RadialGradient(x,y,cs*0.5f,new int[]{0xFF120C08,0xCC3A2614,0x003A2614},new float[]{0,0.55f,1},Shader.TileMode.CLAMP));
        c.drawCircle(x,y,cs*0.5f,paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f*dp);
        paint.setColor(0xAA1A1008);
        for (int k=0;k<7;k++){
            double a=rnd.nextDouble()*6.28;
            float len=cs*(0.45f+0.55f*rnd.nextFloat());
            float mx=x+(float)Math.cos(a+0.3)*len*0.5f, my=y+(float)Math.sin(a+0.3)*len*0.5f;
            c.drawLine(x,y,mx,my,paint);
            c.drawLine(mx,my,x+(float)Math.cos(a)*len,y+(float)Math.sin(a)*len,paint);
        }
        paint.setStyle(Paint.Style.FILL);
        // A scorch mark falls on each GameRules.DIRS neighbour that lies on the board.
        for (int[] d:GameRules.DIRS){
            int nr=d[0]+r, nc=col+d[1];
            if (nr<0||nc<0||nr>=s.rows||nc>=s.cols) continue;
            paint.setColor(0x40201008);
            float sx=cx(nc)-d[1]*cs*0.3f+(rnd.nextFloat()-0.5f)*cs*0.2f, sy=cy(nr);
            c.drawCircle(sx,sy-d[0]*cs*0.3f,cs*0.16f,paint);
        }
        // in lite mode only about half of the craters burn
        if (lite && rnd.nextInt(2)==0) return;
        add.setColorFilter(null);
        float flick = 0.7f + 0.3f*(float)Math.sin(time*11+seed);
        for (int j = 0; j < 5; j++){
            // Five flame puffs per crater rise over 0.55 cells in a looped cycle, with a
            // per-crater phase from the seed.
            float u = (time*1.6f + j*0.2f + (seed % 10)*0.1f) % 1;
            float wob = (float)Math.sin(time*5 + j*2);
            float fx = x + wob*cs*0.12f, fy = y - u*cs*0.55f;
            float fs = cs*0.22f*(1-u)*flick;
            add.setAlpha((int)(220*(1-u)));
            rect.set(fx-fs, fy-fs*1.6f, fx+fs, fy+fs);
            c.drawBitmap(flame, null, rect, add);
        }
        // About five smoke puffs per second per burning crater, in the shared smoke list drawn by
        // drawSmoke.
        smokeAcc += dt*5;
        while (smokeAcc > 1){
            smokeAcc -= 1;
            smoke.add(new float[]{x+(float)(Math.random()-.5)*cs*0.3f, y-cs*0.2f,
                0, 1.8f+(float)Math.random()});
        }
    }

    private float smokeAcc;
    private final List<float[]> smoke = new ArrayList<>();
    private final Paint smokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Ages and draws the smoke puffs, tinted darker in dark theme; they rise 18 dp/s and sway.
     */
    private void drawSmoke(Canvas c, float dt){
        if (smoke.isEmpty()) return;
        smokePaint.setColorFilter(new PorterDuffColorFilter(dark?0xFF3A3F4A:0xFF6B6560, PorterDuff.Mode.MULTIPLY));
        for (Iterator<float[]> it=smoke.iterator();it.hasNext();){
            float[] s=it.next(); s[2]+=dt; float u=s[2]/s[3];
            if (u>=1){ it.remove(); continue; }
            s[1]-=18*dp*dt; s[0]+=(float)Math.sin(time+s[3]*5)*6*dp*dt;
            float r=cs*(0.25f+0.6f*u);
            // Alpha ramps up over the first fifth of life and then falls, e.g. u = 0.1 gives 110 *
            // 0.9 * 0.5 ≈ 49.
            smokePaint.setAlpha((int)(110*(1-u)*Math.min(1,u*5)));
            rect.set(s[0]-r,s[1]-r,s[0]+r,s[1]+r);
            c.drawBitmap(glow,null,rect,smokePaint);
        }
        // Above 240 puffs the oldest are dropped.
        if (smoke.size()>240) smoke.subList(0,smoke.size()-240).clear();
    }

    /**
     * Ring around a pawn in its team colour, by seat parity.
     */
    private void teamRing(Canvas c, float x, float y, int seat){
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(cs*0.08f);
        paint.setColor(TEAM_COL[seat&1]); paint.setAlpha(230);
        c.drawCircle(x,y,cs*0.47f,paint);
        paint.setStyle(Paint.Style.FILL); paint.setAlpha(255);
    }

    /**
     * Team pill on the top edge of a HUD card, numbered 1 for even seats and 2 for odd ones.
     */
    private void teamTag(Canvas c, RectF r, int seat){
        int col=TEAM_COL[seat&1];
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2*dp); paint.setColor(col);
        c.drawRoundRect(r,16*dp,16*dp,paint);
        paint.setStyle(Paint.Style.FILL);
        String txt=L.t("\u062a\u06cc\u0645 "+fa((seat&1)+1));
        textPaint.setTypeface(tfb); textPaint.setTextSize(10*dp); textPaint.setTextAlign(Paint.Align.CENTER);
        float w=textPaint.measureText(txt)+16*dp;
        float tx=r.left+12*dp;
        RectF p=new RectF(tx,r.top-9*dp,tx+w,r.top+9*dp);
        paint.setColor(0x40000000); p.offset(0,2*dp);
        c.drawRoundRect(p,9*dp,9*dp,paint); p.offset(0,-2*dp);
        paint.setColor(col); c.drawRoundRect(p,9*dp,9*dp,paint);
        textPaint.setColor(0xFF1D1530);
        c.drawText(txt,p.centerX(),p.centerY()+3.5f*dp,textPaint);
    }
    /**
     * Runs every frame from drawBoard2d and on each board tap, so a pick that stops being valid is
     * cleared on the next of either.
     */
    boolean eraseLive(){
        if (erasePick<0) return false;
        // Valid only on the viewer's own turn, while the host allows acting, with the picked index
        // still inside the hand, that card being kind 2 and p.cardTurn not equal to moves+1. Otherwise
        // the pick is cleared as a side effect.
        GameRules.Player me=s.phase.equals("play")&&s.winner<0
            &&s.turn==viewer()?s.players[s.turn]:null;
        boolean live=me!=null && host!=null&&host.canAct()&&me.hand!=null&&erasePick<me.hand.size()
            &&me.hand.get(erasePick)==2&&me.cardTurn!=s.moves+1;
        if (!live) erasePick=-1;
        return live;
    }
    // centre of the crossing point a wall is anchored at
    private float wallMidX(GameRules.Wall w){
        return bx+w.column*cp+cs+cg/2f;
    }
    private float wallMidY(GameRules.Wall w){
        return by+w.row*cp+cs+cg/2f;
    }

    /**
     * Every wall GameRules.erasable allows for the turn player gets a pulsing disc in the erase
     * card colour.
     */
    private void eraseMarks(Canvas c){
        float p=0.5f+0.5f*(float)Math.sin(time*5);
        int col=CARD_COL[2];
        for (int id:GameRules.erasable(s,s.turn)) for (GameRules.Wall w:s.walls)
            if (w.id==id){
            float mx=wallMidX(w), my=wallMidY(w);
            glowAt(c,mx,my,cs*1.4f,col,0.45f+0.3f*p);
            paint.setColor(col); paint.setAlpha((int)(255*(0.55f+0.3f*p)));
            c.drawCircle(mx,my,cs*0.3f,paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2*dp); paint.setColor(0xFFFFFFFF);
            c.drawCircle(mx,my,cs*0.3f,paint);
            paint.setStyle(Paint.Style.FILL); paint.setAlpha(255);
        }
    }
    /**
     * Picks the erasable wall whose anchor is nearest the tap, within 0.7 cells; e.g. with cs = 40
     * only taps within 28 px count, and -1 means none.
     */
    private int eraseAt(float x, float y){
        int best=-1; double bd=cs*0.7f;
        for (int id:GameRules.erasable(s,s.turn)) for (GameRules.Wall w:s.walls)
            if (w.id==id){
            double d=Math.hypot(x-wallMidX(w),y-wallMidY(w));
            if (d<bd){ bd=d; best=id; }
        }
        return best;
    }

    /** Keys on the board: a newly placed key grows in, a removed one
     *  floats up and fades out. */
    private void drawKeys(Canvas c, float dt){
        // Key cells are compared as strings between frames to detect keys that appeared or left.
        List<String> now=new ArrayList<>();
        for (int[] k:s.keys) now.add(k[0]+","+k[1]);
        String nowSet=String.join(";",now);
        // On the first frame keyWas is null, so keys present at the start do not animate in.
        if (keyWas!=null && !keyWas.equals(nowSet)){
            List<String> before=Arrays.asList(keyWas.split(";"));
            for (String k:now) if (!before.contains(k)){
                String[] rc=k.split(","); keyFx.add(new float[]{Integer.parseInt(rc[0]),Integer.parseInt(rc[1]),0,0});
            }
            // Splitting an empty string gives one empty entry, which is skipped here.
            for (String k:before) if (!k.isEmpty() && !now.contains(k)){
                String[] rc=k.split(","); keyFx.add(new float[]{Integer.parseInt(rc[0]),Integer.parseInt(rc[1]),0,1});
            }
        }
        keyWas=nowSet;
        // Effects run 0.8 s and are removed when done.
        for (Iterator<float[]> it=keyFx.iterator();it.hasNext();){
            float[] fx=it.next(); fx[2]+=dt/KEY_FADE;
            if (fx[2]>=1) it.remove();
        }
        for (int i=0;i<s.keys.size();i++){
            int[] k=s.keys.get(i);
            float[] ins=keyFade(k[0],k[1],0);
            // A new key fades in with the square of progress and grows with overshoot from 40% of
            // its size.
            float fade=ins==null?1:ins[2]*ins[2];
            float grow=ins==null?1:0.4f+0.6f*easeBack(ins[2]);
            keyLayer(c,k[0],k[1],i,fade,grow,0);
        }
        // A removed key is drawn from its effect alone, rising 0.8 cells while growing and fading.
        for (float[] fx:keyFx) if (fx[3]==1) keyLayer(c,(int)fx[0],(int)fx[1],0,1-fx[2],1+0.6f*fx[2],fx[2]*cs*0.8f);
    }

    /**
     * Returns the running effect of the given kind at a cell, or null if there is none.
     */
    private float[] keyFade(int r,int c,int kind){
        for (float[] fx:keyFx) if ((int)fx[0]==r&&(int)fx[1]==c&&fx[3]==kind) return fx;
        return null;
    }

    private void keyLayer(Canvas c, int r, int col, int i, float alpha, float grow, float lift){
        float x=cx(col), y=cy(r)+(float)Math.sin(time*2.4+i)*cs*0.05f-lift;
        boolean faded=alpha<1||grow!=1;
        if (faded){
            // A faded or scaled key is drawn into a layer over a 3 by 3 cell square, so the whole
            // key fades as one.
            c.saveLayerAlpha(x-cs*1.5f,y-cs*1.5f,x+cs*1.5f,y+cs*1.5f,(int)(255*Math.max(0,alpha)));
            c.scale(grow,grow,x,y);
        }
        key(c,x,y,cs*0.34f,(float)(Math.sin(time*1.3+i)*18));
        if (faded) c.restore();
    }

    /**
     * Back-out easing from 0 to 1 that overshoots on the way, e.g. t = 0.6 gives about 1.099
     * before settling at 1.
     */
    private static float easeBack(float t){
        float s=1.70158f,u=t-1;
        return 1+2.70158f*u*u*u+s*u*u;
    }

    /**
     * Covers each fogged cell with an opaque square and a drifting cloud sprite; it only runs in
     * fog mode during play with no winner.
     */
    private void fogClouds(Canvas c){
        if (!s.mode.equals("fog") || s.winner >= 0 || !s.phase.equals("play")) return;
        smokePaint.setColorFilter(new PorterDuffColorFilter(dark?0xFF5A6478:0xFFEEF0F4, PorterDuff.Mode.MULTIPLY));
        int tint = dark?0xF0283246:0xF2E9EBEF;
        for (int r = 0; r < s.rows; r++) for (int cc = 0; cc < s.cols; cc++){
            if (!fogged(r,cc)) continue;
            float x = cx(cc), y = cy(r);
            paint.setColor(tint);
            // Each square covers a full pitch plus half a pixel on every side, so neighbouring
            // squares overlap and no seam shows between cells.
            rect.set(x - cp/2 - 0.5f, y - cp/2 - 0.5f, x + cp/2 + 0.5f, y + cp/2 + 0.5f);
            c.drawRect(rect, paint);
            float driftX = (float)Math.sin(time*0.35 + r*1.3 + cc) * cs*0.2f;
            float driftY = (float)Math.cos(time*0.27 + cc*1.7) * cs*0.15f;
            float size = cs * (1.05f + 0.15f*(float)Math.sin(time*0.5 + r + cc));
            smokePaint.setAlpha(235);
            rect.set(x + driftX - size, y + driftY - size, x + driftX + size, y + driftY + size);
            c.drawBitmap(glow, null, rect, smokePaint);
        }
    }

    /**
     * Sets 0.6 s of 2D shake and shakes the 3D view as well when present.
     */
    void shake(){ shakeT = 0.6f; if (w3!=null) w3.shake(); }
    void veil(boolean on){ veilOn = on; }

    /**
     * Draws the bottom strip for the viewer: a goal button in secret mode, or the hand of cards,
     * and records its hit areas in handBtns.
     */
    private void drawHand(Canvas c){
        handBtns.clear();
        // Outside play or after a win nothing is drawn and handBtns stays empty, so no hand
        // touches register.
        if (!s.phase.equals("play") || s.winner >= 0) return;
        int me = viewer(); if (me < 0) return;
        GameRules.Player p = s.players[me];
        // myTurn needs the Host to allow acting and the viewer to hold the turn.
        boolean myTurn = host != null && host.canAct() && s.turn == me;
        boolean fresh = p.cardTurn == s.moves+1;
        textPaint.setTextAlign(Paint.Align.CENTER);

        if (s.mode.equals("secret")){
            // The button shows while goalsMade < 2, and its label counts 2 - goalsMade remaining.
            if (p.goalsMade < 2){
                float btnW = 170*dp;
                RectF r = new RectF(handR.centerX()-btnW/2, handR.top+6*dp, handR.centerX()+btnW/2, handR.bottom-6*dp);
                // The secret button is the only entry in handBtns, so its index is 0.
                handBtns.add(r);
                int col = pc(me);
                paint.setColor(goalPick ? col : (myTurn ? 0xE6FFFFFF : 0x80FFFFFF));
                c.drawRoundRect(r,20*dp,20*dp,paint);
                textPaint.setTypeface(tfb); textPaint.setTextSize(14*dp);
                textPaint.setColor(goalPick?0xFFFFFFFF:0xFF16203A);
                c.drawText(L.t(goalPick?"\u0644\u063a\u0648":"\u062c\u0627\u0628\u0647\u200c\u062c\u0627\u06cc\u06cc \u0647\u062f\u0641")
                    +"  \u00b7  "+fa(2-p.goalsMade)+" "+L.t("\u0628\u0627\u0631"),
                    r.centerX(), r.centerY()+5*dp, textPaint);
                // With the button drawn, no cards are drawn below it.
                return;
            }
        } else if (p.hand != null){
            if (p.hand.isEmpty()){
                textPaint.setTypeface(tf); textPaint.setTextSize(12*dp);
                textPaint.setColor(0xD9FFFFFF);
                textPaint.setShadowLayer(4*dp,0,dp,0xFF000000);
                c.drawText(L.t("\u06a9\u0627\u0631\u062a\u06cc \u0646\u062f\u0627\u0631\u06cc\u061b \u0631\u0648\u06cc \u06a9\u0627\u0631\u062a\u200c\u0647\u0627\u06cc \u0635\u0641\u062d\u0647 \u0628\u0631\u0648"),
                    handR.centerX(),handR.centerY()+4*dp,textPaint);
                textPaint.clearShadowLayer();
                return;
            }
            int total=p.hand.size();
            float cardW=92*dp, gap=8*dp;
            // Cards are laid out from the right: e.g. three cards 92 dp wide with 8 dp gaps span
            // 292 dp, card 0 ends at centre + 146 dp and card 1 ends 100 dp further left.
            float x0=handR.centerX()+(total*cardW+(total-1)*gap)/2;
            for (int i=0;i<total;i++){
                int kind=p.hand.get(i), col=CARD_COL[kind%6];
                // Cards are dimmed and still when it is not the viewer's turn, or when p.cardTurn equals
                // moves+1.
                boolean playable = myTurn && !fresh;
                // playable cards bob gently; the card picked for erasing is raised
                float lift = playable ? (float)Math.sin(time*2.5+i*1.3)*2*dp : 0;
                boolean picked = i == erasePick;
                if (picked) lift -= 8*dp;
                // Card i is at index i in handBtns, which is the index onTouchEvent passes to
                // onCard.
                RectF card = new RectF(x0-(i+1)*cardW-i*gap,handR.top+lift,x0-i*cardW-i*gap,handR.bottom+lift);
                handBtns.add(card);
                if (playable) glowAt(c,card.centerX(),card.centerY(),card.width()*1.3f,col,
                    0.35f+0.15f*(float)Math.sin(time*3+i));
                paint.setShader(new LinearGradient(0,card.top,0,card.bottom,lighten(col,0.25f),darken(col,0.3f),Shader.TileMode.CLAMP));
                // Cards that cannot be played are drawn at reduced alpha with dimmer trim and
                // text.
                paint.setAlpha(playable?255:110);
                c.drawRoundRect(card,12*dp,12*dp,paint); paint.setShader(null); paint.setAlpha(255);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp*1.2f);
                paint.setColor(playable?0xDDFFE7A3:0x66FFFFFF);
                rect.set(card); rect.inset(3*dp,3*dp);
                c.drawRoundRect(rect,9*dp,9*dp,paint);
                paint.setStyle(Paint.Style.FILL);
                textPaint.setTypeface(tfb); textPaint.setColor(playable?0xFFFFFFFF:0xB3FFFFFF);
                CardIcon.draw(c,kind,card.centerX(),card.top+17*dp,20*dp,playable?0xFFFFFFFF:0xB3FFFFFF);
                textPaint.setTextSize(11*dp);
                c.drawText(ellipsize(L.t(GameRules.CARDS[kind%6]),cardW-8*dp),card.centerX(),card.bottom-9*dp,textPaint);
                if (picked){
                    glowAt(c,card.centerX(),card.centerY(),card.width()*1.6f,col,0.6f);
                    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2*dp); paint.setColor(0xFFFFFFFF);
                    c.drawRoundRect(card,12*dp,12*dp,paint); paint.setStyle(Paint.Style.FILL);
                }
            }
        }
    }

    /**
     * Draws the seat number, one-based, outlined dark under a white fill so it reads on any pawn
     * colour.
     */
    private void num(Canvas c, float x, float y, float s, int seat){
        String n=String.valueOf(seat+1);
        textPaint.setTypeface(tfb); textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(1.15f*s);
        textPaint.clearShadowLayer();
        float base=y+0.4f*s;
        textPaint.setStyle(Paint.Style.STROKE); textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeWidth(s*0.26f); textPaint.setColor(0xE6101828);
        c.drawText(n,x,base,textPaint);
        textPaint.setStyle(Paint.Style.FILL); textPaint.setColor(0xFFFFFFFF);
        c.drawText(n,x,base,textPaint);
    }

    /**
     * Draws a wall piece as a pill with a shadow 2 dp right and 6 dp down.
     */
    private void flyPiece(Canvas c, float x, float y, float w, float h, int col){
        paint.setColor(0x66000000);
        rect.set(x-w/2+2*dp,y-h/2+6*dp,x+w/2+2*dp,y+h/2+6*dp);
        c.drawRoundRect(rect,Math.min(w,h)/2,Math.min(w,h)/2,paint);
        paint.setColor(col); rect.set(x-w/2,y-h/2,x+w/2,y+h/2);
        c.drawRoundRect(rect,Math.min(w,h)/2,Math.min(w,h)/2,paint);
    }

    /**
     * The white glow bitmap is multiplied by the colour and then added to the canvas; the alpha is
     * clamped to 0..1 before scaling.
     */
    private void glowAt(Canvas c, float x, float y, float size, int col, float a){
        add.setColorFilter(new PorterDuffColorFilter(col | 0xFF000000, PorterDuff.Mode.MULTIPLY));
        add.setAlpha((int)(Math.max(0, Math.min(1, a))*255));
        rect.set(x-size/2, y-size/2, x+size/2, y+size/2);
        c.drawBitmap(glow, null, rect, add);
    }

    /** Frosted-glass panel cut from the blurred backdrop, or a plain fill in lite mode. */
    private void frost(Canvas c, RectF r, float rad, int fallback){
        if (!lite && frostBmp != null){
            fpath.reset();
            fpath.addRoundRect(r, rad, rad, Path.Direction.CW);
            c.save(); c.clipPath(fpath);
            c.save(); c.scale(frostScale, frostScale);
            c.drawBitmap(frostBmp, 0, 0, fpaint);
            c.restore();
            paint.setColor(frostTint == 0 ? U.glassTint() : frostTint);
            c.drawRect(r, paint);
            c.restore();
            U.sheen(c, r, rad, paint, dp);
            return;
        }
        paint.setColor(frostTint != 0 ? 0xF0000000 | frostTint : fallback);
        c.drawRoundRect(r, rad, rad, paint);
    }

    private int glassColor(){ return dark ? 0xDB0E1A42 : 0xDBFFFFFF; }
    private int inkColor(){ return dark ? 0xFFEEF2FB : 0xFF16203A; }
    private int mutedColor(){ return dark ? 0xFF9AA6C4 : 0xFF5D6886; }

    /**
     * Draws a microphone from strokes: a capsule, a half arc below it and a stem.
     */
    private void micGlyph(Canvas c, float x, float y, float s){
        Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG);
        mp.setColor(0xFF06281C);
        mp.setStyle(Paint.Style.STROKE);
        mp.setStrokeWidth(0.26f*s);
        mp.setStrokeCap(Paint.Cap.ROUND);
        float hw = 0.3f*s, top = s*0.85f;
        c.drawRoundRect(new RectF(x-hw, y-top, x+hw, y+0.2f*s), hw, hw, mp);
        float aw = 0.62f*s, ah = s*0.5f, ab = y+ah;
        c.drawArc(new RectF(x-aw, y-ah, x+aw, ab), 0, 180, false, mp);
        c.drawLine(x, ab, x, y+top, mp);
    }

    /**
     * Draws the HUD: a carousel of player cards centred on the focus (winner or turn), the timer
     * bar, the banner, the pause button, and either the start button in setup or the wall tray.
     */
    private void drawHud(Canvas c, float dt){
        int n = s.players.length;
        int focus = s.winner >= 0 ? s.winner : s.turn;
        float w = getWidth();
        float cardW = 148*dp, cardH = 54*dp;
        float top = hudTop.top + 10*dp;
        boolean setup = s.phase.equals("setup");
        // An automatic winner keeps a sticky banner, set again every frame; its fade-in starts once.
        if (s.auto >= 0 && s.winner < 0){
            bannerText = s.players[s.auto].name
                + " \u0642\u0637\u0639\u0627\u064b \u0628\u0631\u0646\u062f\u0647 \u0627\u0633\u062a!";
            if (!bannerSticky) bannerT = 0;
            bannerSticky = true;
        } else if (!setup && s.turn != lastTurn && s.winner < 0){
            lastTurn = s.turn;
            bannerText = host != null && host.isMine(s.turn) ? "\u0646\u0648\u0628\u062a \u062a\u0648\u0626\u0647!"
                : "\u0646\u0648\u0628\u062a " + s.players[s.turn].name;
            bannerT = 0; bannerSticky = false;
        }
        // Before the first HUD frame the fire is centred on the screen, since cardX is not set
        // yet.
        float fx = cardInit ? cardX[focus] : w/2;
        float half = cardW/2, bottom = top + cardH;
        RectF focusR = new RectF(fx - half, top, fx + half, bottom);
        if (s.winner < 0) drawFire(c, focusR, dt, pc(focus));
        // player cards slide so the focused one sits in the middle
        for (int i = 0; i < n; i++){
            // Signed distance from the focus around the seat ring: with 4 players and focus 3,
            // seat 0 is +1, seat 1 is +2 and seat 2 is -1.
            int off = ((i - focus) % n + n) % n;
            if (off > n/2f) off -= n;
            // Cards sit 138 dp apart; with cardInit set they ease toward the target at a rate of 9
            // per second, so the carousel slides when the focus changes.
            float target = w/2 - off*138*dp;
            if (!cardInit) cardX[i] = target;
            else cardX[i] += (target - cardX[i])*Math.min(1, dt*9);
            // Only the focus and two cards on each side are drawn.
            if (Math.abs(off) > 2) continue;
            float scale = off == 0 ? 1 : 0.84f;
            float fade = off == 0 ? 1 : 0.82f;
            float x = cardX[i];
            c.save();
            float midY = top + cardH/2;
            c.scale(scale, scale, x, midY);
            paint.setColor(0x33000000);
            float left = x - half, right = x + half;
            rect.set(left, top + 4*dp, right, bottom + 6*dp);
            c.drawRoundRect(rect, 16*dp, 16*dp, paint);
            int glass = glassColor();
            rect.set(left, top, right, bottom);
            GameRules.Player p = s.players[i];
            // The focused card is frosted with a darkened tint of the player colour; other cards
            // are plain glass, fainter when the player is out.
            if (off == 0 && !p.out){
                int d = darken(pc(i), 0.42f);
                frostTint = Color.argb(210, Color.red(d), Color.green(d), Color.blue(d));
                frost(c, rect, 16*dp, glass);
                frostTint = 0;
            } else {
                paint.setColor(Color.argb((int)(Color.alpha(glass)*fade*(p.out ? 0.4f : 1)),
                    Color.red(glass), Color.green(glass), Color.blue(glass)));
                c.drawRoundRect(rect, 16*dp, 16*dp, paint);
            }
            if (s.mode.equals("team")) teamTag(c, new RectF(left, top, right, bottom), i);
            paint.setColor(pc(i));
            c.drawCircle(right - 20*dp, midY, 9*dp, paint);
            num(c, right - 20*dp, midY, 8*dp, i);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setTypeface(tfb);
            textPaint.setTextSize(14*dp);
            textPaint.setColor(off == 0 && !p.out ? 0xFFFFFFFF : inkColor());
            // The name is shortened to fit 46 dp less than the card width; the viewer's own name
            // gets a suffix.
            String name = L.t(ellipsize(L.t(p.name + (host != null && host.isMine(i) ? " (\u062a\u0648)" : "")),
                cardW - 46*dp));
            c.drawText(name, right - 34*dp, top + 23*dp, textPaint);
            textPaint.setTypeface(tf);
            textPaint.setTextSize(11*dp);
            textPaint.setColor(off == 0 && !p.out ? 0xD9FFFFFF : mutedColor());
            String info;
            if (p.out) info = "\u062d\u0630\u0641 \u0634\u062f";
            else if (s.mode.equals("gems"))
                info = fa(p.gems) + "/" + fa(s.target) + " \u06af\u0646\u062c \u00b7 " + fa(p.wallsLeft) + " \u062f\u06cc\u0648\u0627\u0631";
            else
                info = fa(p.wallsLeft) + " \u062f\u06cc\u0648\u0627\u0631 \u00b7 " + fa(GameRules.dist(s, i)) + " \u0642\u062f\u0645";
            c.drawText(ellipsize(L.t(info), cardW - 46*dp), right - 34*dp, top + 41*dp, textPaint);
            if (host != null && host.talking(i)){
                float mx = U.RTL ? right - 4*dp : left + 4*dp;
                float my = top + 4*dp;
                paint.setColor(U.MINT);
                c.drawCircle(mx, my, 9*dp, paint);
                micGlyph(c, mx, my, 6.5f*dp);
            }
            c.restore();
        }
        cardInit = true;
        // Timer bar: a faint track from 16 dp to 50 dp from the right edge, with a gold fill
        // anchored at the right end and shrinking as time runs out.
        if (timerLeft >= 0 && s.timer > 0 && s.winner < 0){
            float ty = hudTop.bottom - 4*dp;
            paint.setColor(0x4DFFFFFF);
            rect.set(16*dp, ty, w - 50*dp, ty + 6*dp);
            c.drawRoundRect(rect, 3*dp, 3*dp, paint);
            paint.setColor(U.GOLD);
            float k = Math.max(0, timerLeft/timerTotal);
            // Example: half the time left fills the right half of the (w - 66 dp) track.
            rect.set(w - 50*dp - (w - 66*dp)*k, ty, w - 50*dp, ty + 6*dp);
            c.drawRoundRect(rect, 3*dp, 3*dp, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(tfb);
            textPaint.setTextSize(12*dp);
            textPaint.setColor(0xFFFFFFFF);
            c.drawText(fa((int)Math.ceil(timerLeft)), w - 30*dp, ty + 6*dp, textPaint);
        }
        if (bannerT >= 0){
            bannerT += dt;
            float a;
            // A normal banner fades in over 0.25 s, holds until 1.2 s, fades out over about a
            // third of a second and is hidden at 1.6 s; a sticky one fades in and stays.
            if (bannerSticky) a = Math.min(1, bannerT*4);
            else if (bannerT < 0.25f) a = bannerT*4;
            else if (bannerT > 1.2f) a = Math.max(0, 1 - (bannerT - 1.2f)*3);
            else a = 1;
            if (!bannerSticky && bannerT > 1.6f) bannerT = -1;
            else {
                textPaint.setTypeface(tfd);
                textPaint.setTextSize(20*dp);
                textPaint.setTextAlign(Paint.Align.CENTER);
                float bannerW = textPaint.measureText(L.t(bannerText)) + 40*dp;
                // placed in the larger gap, below or above the board
                boolean cards = s.mode.equals("cards") || s.mode.equals("secret");
                float belowTop = by + bh + 12*dp;
                float belowBot = (cards ? handR : foot).top - 4*dp;
                float aboveBot = by - 12*dp;
                float aboveTop = hudTop.bottom + (s.timer > 0 ? 6*dp : 0);
                float below = belowBot - belowTop, above = aboveBot - aboveTop;
                // The banner goes into the larger free band, below the board or above it, and uses
                // smaller text when neither band reaches 30 dp.
                float mid = below >= above ? (belowTop + belowBot)/2 : (aboveTop + aboveBot)/2;
                if (Math.max(below, above) < 30*dp) textPaint.setTextSize(15*dp);
                // The banner slides down 10 dp into place as it fades in.
                float bTop = mid - 19*dp - (1 - a)*10*dp;
                int col = pc(focus);
                int alpha = (int)(a*255);
                paint.setColor(Color.argb(alpha, Color.red(col), Color.green(col), Color.blue(col)));
                rect.set(w/2 - bannerW/2, bTop, w/2 + bannerW/2, bTop + 38*dp);
                c.drawRoundRect(rect, 19*dp, 19*dp, paint);
                textPaint.setColor(Color.argb(alpha, 16, 24, 42));
                c.drawText(L.t(bannerText), w/2, bTop + 26*dp, textPaint);
            }
        }
        int glass = glassColor();
        paint.setColor(0x40000000);
        rect.set(pauseR);
        rect.offset(0, 4*dp);
        c.drawRoundRect(rect, 20*dp, 20*dp, paint);
        frost(c, pauseR, 20*dp, glass);
        paint.setColor(inkColor());
        // The pause icon is two bars 4.5 dp wide, the second shifted 9.5 dp right.
        rect.set(pauseR.centerX() - 7*dp, pauseR.centerY() - 8*dp,
            pauseR.centerX() - 2.5f*dp, pauseR.centerY() + 8*dp);
        c.drawRoundRect(rect, 1.5f*dp, 1.5f*dp, paint);
        rect.offset(9.5f*dp, 0);
        c.drawRoundRect(rect, 1.5f*dp, 1.5f*dp, paint);
        if (setup){
            boolean waiting = host != null && host.waitingHost();
            paint.setShader(new LinearGradient(0, goR.top, 0, goR.bottom, 0xFFFF8A7E, U.CORAL, Shader.TileMode.CLAMP));
            paint.setAlpha(waiting ? 140 : 255);
            c.drawRoundRect(goR, 20*dp, 20*dp, paint);
            paint.setShader(null);
            paint.setAlpha(255);
            String label = L.t(waiting ? "\u0645\u0646\u062a\u0638\u0631 \u0645\u06cc\u0632\u0628\u0627\u0646"
                : "\u0634\u0631\u0648\u0639");
            textPaint.setTypeface(tfd);
            textPaint.setTextSize(22*dp);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(0xFF2A0D09);
            float tw = textPaint.measureText(label), room = goR.width() - 20*dp;
            // A label wider than the button shrinks the text size in proportion, e.g. 1.25 times
            // too wide gives 80% of 22 dp.
            if (tw > room) textPaint.setTextSize(22*dp*room/tw);
            c.drawText(label, goR.centerX(), goR.centerY() + 8*dp, textPaint);
            // In setup the wall tray is not drawn.
            return;
        }
        paint.setColor(0x40000000);
        rect.set(trayR);
        rect.offset(0, 4*dp);
        c.drawRoundRect(rect, 20*dp, 20*dp, paint);
        frost(c, trayR, 20*dp, glass);
        GameRules.Player cur = s.players[s.turn];
        boolean canWall = host != null && host.canAct() && cur.wallsLeft > 0;
        int col = pc(s.turn);
        // Pieces are drawn at about 30% alpha when the turn player cannot place a wall.
        int piece = canWall ? col : Color.argb(77, Color.red(col), Color.green(col), Color.blue(col));
        // The piece being dragged is faded further in the tray to show it has been picked up.
        float hA = wallDrag == 'h' ? 0.3f : 1, vA = wallDrag == 'v' ? 0.3f : 1;
        paint.setColor(Color.argb((int)(Color.alpha(piece)*hA), Color.red(col), Color.green(col), Color.blue(col)));
        rect.set(pieceH.centerX() - 26*dp, pieceH.centerY() - 5*dp,
            pieceH.centerX() + 26*dp, pieceH.centerY() + 5*dp);
        c.drawRoundRect(rect, 5*dp, 5*dp, paint);
        paint.setColor(Color.argb((int)(Color.alpha(piece)*vA), Color.red(col), Color.green(col), Color.blue(col)));
        rect.set(pieceV.centerX() - 5*dp, pieceV.centerY() - 21*dp,
            pieceV.centerX() + 5*dp, pieceV.centerY() + 21*dp);
        c.drawRoundRect(rect, 5*dp, 5*dp, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(tfb);
        textPaint.setTextSize(18*dp);
        textPaint.setColor(inkColor());
        c.drawText(fa(cur.wallsLeft), trayR.centerX(), trayR.centerY() + 2*dp, textPaint);
        textPaint.setTypeface(tf);
        textPaint.setTextSize(10*dp);
        textPaint.setColor(mutedColor());
        c.drawText(L.t("\u062f\u06cc\u0648\u0627\u0631"), trayR.centerX(), trayR.centerY() + 17*dp, textPaint);
        textPaint.setTextSize(12*dp);
        textPaint.setColor(0xD9FFFFFF);
        textPaint.setShadowLayer(4*dp, 0, dp, 0xFF000000);
        c.drawText(L.t("\u062f\u06cc\u0648\u0627\u0631 \u0631\u0627 \u0628\u06a9\u0634 \u0631\u0648\u06cc \u0635\u0641\u062d\u0647"),
            trayR.centerX(), trayR.bottom + 18*dp, textPaint);
        textPaint.clearShadowLayer();
    }

    /**
     * Drops characters from the end until the text plus an ellipsis fits; at least one character
     * is kept even if it still overflows.
     */
    private String ellipsize(String s, float max){
        if (textPaint.measureText(s) <= max) return s;
        while (s.length()>1 && textPaint.measureText(s+"\u2026")>max) s = s.substring(0, s.length()-1);
        return s+"\u2026";
    }

    /**
     * Opaque channel-wise blend from a to b by k.
     */
    private static int lerpC(int a, int b, float k){
        return Color.rgb((int)(Color.red(a)+(Color.red(b)-Color.red(a))*k),
            (int)(Color.green(a)+(Color.green(b)-Color.green(a))*k),
            (int)(Color.blue(a)+(Color.blue(b)-Color.blue(a))*k));
    }
    private static int lerpWhite(int c, float k){ return lerpC(c, 0xFFFFFF, k); }
    static int lighten(int c,float k){return lerpC(c,0xFFFFFF,k);}
    /**
     * Scales each channel toward black, e.g. darken(red 200, 0.5) gives 100.
     */
    static int darken(int c,float k){return Color.rgb((int)(Color.red(c)*(1-k)),(int)(Color.green(c)*(1-k)),(int)(Color.blue(c)*(1-k)));}

    /** Flame colour over a particle's life: near-white core, the player colour, then darkening. */
    private static int heat(int base, float t){
        // halo is 80% of the way to white and hot 30%; e.g. t = 0.41 lies halfway between hot and
        // the base colour.
        int halo = lerpWhite(base, 0.80f);
        int hot = lerpWhite(base, 0.30f);
        int ember = lerpC(base, 0x000000, 0.60f);
        // Three stages over t in 0..1: halo to hot by 0.22, hot to the base colour by 0.60, then
        // toward ember (60% darker) by 1.
        if (t < 0.22f) return lerpC(halo, hot, t/0.22f);
        if (t < 0.60f) return lerpC(hot, base, (t-0.22f)/0.38f);
        return lerpC(base, ember, (t-0.60f)/0.40f);
    }

    /**
     * Builds twelve MULTIPLY filters sampled at t = i/11 along heat(col, t), cached until the
     * colour changes.
     */
    private void heatFor(int col){
        if (col == heatCol && heatF[0] != null) return;
        heatCol = col;
        for (int i = 0; i < heatF.length; i++)
            heatF[i] = new PorterDuffColorFilter(heat(col, (float)i/(heatF.length-1)) | 0xFF000000,
                PorterDuff.Mode.MULTIPLY);
    }

    /** Flames licking around the focused player card; card motion bends them like wind. */
    private void drawFire(Canvas c, RectF r, float dt, int col){
        // Wind from the card's sliding: e.g. moving 10 px in a 16 ms frame gives 625 px/s; a move
        // over 220 dp in one frame counts as a snap and gives no wind.
        float mid = r.centerX();
        float v = fcx >= 0 && dt > 0 && Math.abs(mid - fcx) <= 220*dp ? (mid - fcx)/dt : 0;
        fcx = mid;
        // Velocity is smoothed at a rate of 10 per second; the wind blows against the motion at
        // 0.55 of the speed, capped at 420 dp/s.
        fvel += (v - fvel)*Math.min(1, 10*dt);
        fwind = Math.max(-420*dp, Math.min(420*dp, -fvel*0.55f));
        float flick = (float)Math.sin(time*9)*0.12f + 0.8f + (float)Math.sin(time*19 + 1.3)*0.08f
            + (float)Math.sin(time*31 + 4)*0.06f;
        paint.setStyle(Paint.Style.STROKE);
        // Four wide faint outline strokes form a flickering halo around the card.
        for (int i = 0; i < 4; i++){
            paint.setStrokeWidth((i*9 + 6)*dp);
            paint.setColor(Color.argb((int)(11*flick), Color.red(col), Color.green(col), Color.blue(col)));
            c.drawRoundRect(r, 18*dp, 18*dp, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        heatFor(col);
        // Spawns 230 particles per second (120 in lite) with the fraction carried over: at 16 ms,
        // 3.68 gives three now and 0.68 saved.
        float acc = fireAcc + (lite ? 120 : 230)*dt;
        int spawn = (int)acc;
        fireAcc = acc - spawn;
        for (int k = 0; k < spawn; k++){
            float perim = (r.width() + r.height())*2;
            float px, py, keep;
            // a point on the border; top edge always kept, sides often, bottom rarely
            do {
                float d = (float)Math.random()*perim;
                if (d < r.width()){ px = r.left + d; py = r.top; keep = 1; }
                else if (d < r.width() + r.height()){ px = r.right; py = r.top + d - r.width(); keep = 0.7f; }
                else if (d < r.width()*2 + r.height()){ px = r.right - (d - r.width() - r.height()); py = r.bottom; keep = 0.25f; }
                else { px = r.left; py = r.bottom - (d - r.width()*2 - r.height()); keep = 0.7f; }
            } while (!(Math.random() < keep));
            // Flames from the sides and bottom rise less than those from the top.
            float rise = keep == 1 ? 1 : keep == 0.25f ? 0.35f : 0.6f;
            // A slowly moving wave along the edge varies flame height and size, so the fire has
            // tongues rather than an even sheet.
            float wave = (float)(Math.sin(px/dp*0.05 + time*3.2)
                * Math.sin(px/dp*0.021 - time*1.7 + 2.0))*0.45f + 0.55f;
            // About 5% of spawns are sparks: faster, longer-lived, small and drawn with the glow
            // bitmap.
            boolean spark = Math.random() < 0.05;
            float vx = fvel*0.25f + (float)(Math.random() - 0.5)*(spark ? 36 : 9)*dp;
            float rnd = (float)Math.random();
            float vy = -(spark ? rnd*50 + 40 : (rnd*30 + 22)*(0.5f + wave))*rise*dp;
            float rnd2 = (float)Math.random();
            fire.add(new float[]{px, py, vx, vy, 0,
                spark ? rnd2*0.8f + 0.9f : rnd2*0.42f + 0.38f + 0.25f*wave,
                (spark ? (float)Math.random()*1.2f + 1.6f
                    : ((float)Math.random()*5 + 4.5f)*rise*(wave*0.6f + 0.7f))*dp,
                (float)(Math.random()*6.28), spark ? 1 : 0});
        }
        for (Iterator<float[]> it = fire.iterator(); it.hasNext();){
            float[] f = it.next();
            f[4] += dt;
            float u = f[4]/f[5];
            if (u >= 1){ it.remove(); continue; }
            boolean spark = f[8] > 0;
            float sway = (float)Math.sin(time*6 + f[7] + f[1]*0.06f/dp)*34;
            // Each particle sways, is damped toward zero sideways speed and is pushed by wind that
            // grows with its age.
            f[2] += (sway*dp - f[2]*0.8f + fwind*1.6f*(u*1.2f + 0.4f))*dt;
            f[3] -= (spark ? 2 : 14)*dp*dt;
            f[0] += f[2]*dt;
            f[1] += f[3]*dt;
            // Flames grow to 1.0 by a fifth of their life and then shrink; sparks keep their size.
            float size = spark ? f[6] : f[6]*(u < 0.2f ? u*2 + 0.6f : 1 - (u - 0.2f)*1.05f);
            // Colour follows the particle's age through the heat filters; sparks stay at the
            // third, near-white one.
            add.setColorFilter(spark ? heatF[2] : heatF[Math.min(heatF.length - 1, (int)(heatF.length*u))]);
            float left = 1 - u;
            add.setAlpha((int)((spark ? left*((float)Math.sin(f[4]*30)*0.4f + 0.6f)
                : Math.pow(left, 1.25)*0.8)*255));
            rect.set(f[0] - size, f[1] - (spark ? 1 : 1.9f)*size, f[0] + size, f[1] + size*(spark ? 1 : 1.2f));
            c.drawBitmap(spark ? glow : fireS, null, rect, add);
        }
        // The colour filter is cleared because the add paint is shared with glowAt and crater.
        add.setColorFilter(null);
    }

    /**
     * Moves and draws confetti pieces, spinning rectangles that fade over 2.6 s.
     */
    private void drawConfetti(Canvas c, float dt){
        for (Iterator<float[]> it = conf.iterator(); it.hasNext();){
            float[] f = it.next();
            f[6] += dt;
            if (f[6] > 2.6f){ it.remove(); continue; }
            // Gravity of 360 dp/s²; the sideways damping is applied per frame, so it depends on
            // the frame rate.
            f[3] += dp*900/2.5f*dt;
            f[2] *= 0.985f;
            f[0] += f[2]*dt;
            f[1] += f[3]*dt;
            f[4] += f[5]*dt;
            paint.setColor((int)f[7]);
            paint.setAlpha((int)(Math.max(0, 1 - f[6]/2.6f)*255));
            c.save();
            c.rotate((float)Math.toDegrees(f[4]), f[0], f[1]);
            c.drawRect(f[0] - 4*dp, f[1] - 2*dp, f[0] + 4*dp, f[1] + 2*dp, paint);
            c.restore();
        }
        paint.setAlpha(255);
    }

    /** Nearest wall slot {row, col} for a point, or null when off the board. */
    private int[] slotAt(float x, float y){
        // Points up to 0.6 pitch before the board and 0.4 past it still snap, so edge slots can be
        // reached.
        float lx = x - bx, ly = y - by;
        if (lx < -cp*0.6f || ly < -cp*0.6f) return null;
        if (lx > s.cols*cp + cp*0.4f || ly > s.rows*cp + cp*0.4f) return null;
        // Rounds to the nearest crossing and clamps to 0..rows-2 and 0..cols-2; e.g. lx = 100 with
        // cs = 31, cg = 7 gives (100 - 34.5) / 38 ≈ 1.72, so column 2.
        return new int[]{
            Math.max(0, Math.min(s.rows - 2, Math.round((ly - cs - cg/2f)/cp))),
            Math.max(0, Math.min(s.cols - 2, Math.round((lx - cs - cg/2f)/cp)))};
    }

    @Override
    public boolean onTouchEvent(MotionEvent e){
        // Returning false without a game lets touches fall through to views below.
        if (!inGame || s == null || host == null) return false;
        float x = e.getX(), y = e.getY();
        boolean setup = s.phase.equals("setup");
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE){
            // While a wall is dragged, moves only reposition it and re-snap the slot.
            if (wallDrag != 0){ moveWall(x, y); return true; }
            if (seatDrag >= 0){
                // A pawn drag starts following the finger only after it passes 6 dp, so a tap
                // stays a selection.
                if (Math.hypot(x - dragX, y - dragY) > 6*dp) dragMoved = true;
                if (dragMoved){ pawnPos[seatDrag][0] = x; pawnPos[seatDrag][1] = y; }
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
            if (wallDrag != 0){
                char o = wallDrag;
                wallDrag = 0;
                // Only a release (not a cancel) over an allowed slot on an actionable turn places
                // the wall; anything else with a slot reports 'x'.
                if (slot != null && slotOk && host.canAct() && action == MotionEvent.ACTION_UP){
                    // the piece flies into the slot; the wall is reported when it lands
                    float len = cs*2 + cg;
                    flyFrom = new float[]{wx, wy};
                    // Flight target is the wall's centre: a horizontal wall centres on the middle
                    // of its two cells and sits in the gap below row slot[0].
                    flyTo = o == 'h'
                        ? new float[]{bx + slot[1]*cp + len/2, by + slot[0]*cp + cs + cg/2}
                        : new float[]{bx + slot[1]*cp + cs + cg/2, by + slot[0]*cp + len/2};
                    flyO = o;
                    flySlot = slot;
                    flyT = 0;
                } else if (slot != null) host.onWall('x', 0, 0);
                slot = null;
                return true;
            }
            if (seatDrag >= 0){
                int seat = seatDrag;
                seatDrag = -1;
                if (dragMoved){
                    // The drop cell rounds the finger position to the nearest cell centre and can
                    // be outside the board.
                    int col = Math.round((x - bx - cs/2)/cp);
                    int row = Math.round((y - by - cs/2)/cp);
                    host.onSeat(seat, row, col);
                } else {
                    // A tap on a pawn toggles its selection and sends tick(-1).
                    selected = selected == seat ? -1 : seat;
                    host.tick(-1);
                }
                // The dragged pawn snaps back to its cell; the Host's new state, if any, moves it
                // later.
                syncPawns(true);
                return true;
            }
            // A board tap is a release within 12 dp of the press; downX set to NaN makes the
            // distance NaN, so the test fails.
            if (!setup && Math.hypot(x - downX, y - downY) < 12*dp && host.canAct()){
                // Floor of position over pitch, so a tap in the gap right of or below a cell
                // counts as that cell.
                int col = (int)Math.floor((x - bx)/cp);
                int row = (int)Math.floor((y - by)/cp);
                if (goalPick){
                    goalPick = false;
                    if (GameRules.goalOk(s, s.turn, row, col)) host.onGoal(row, col);
                    return true;
                }
                // While an erase card is picked, board taps choose a wall to erase instead of a
                // move.
                if (eraseLive()){
                    int id = eraseAt(x, y);
                    if (id >= 0) host.onErase(id);
                    return true;
                }
                for (GameRules.Move m : GameRules.moves(s, s.turn))
                    if (m.row == row && m.column == col){ host.onMove(m); break; }
            }
            return true;
        }
        // Other actions, such as extra pointers, are consumed without effect.
        if (action != MotionEvent.ACTION_DOWN) return true;
        downX = x; downY = y;
        // Order of checks on press: pause, hand buttons, start button, wall tray, then setup pawns
        // and spots.
        if (pauseR.contains(x, y)){ host.onPauseBtn(); return true; }
        for (int i = 0; i < handBtns.size(); i++){
            if (handBtns.get(i).contains(x, y)){
                if (s.mode.equals("secret")){
                    // In secret mode the button only toggles goal picking on the viewer's own
                    // turn.
                    if (host.canAct() && s.turn == viewer()) goalPick = !goalPick;
                } else host.onCard(i);
                downX = Float.NaN;   // the release of a button press is no tap on the board
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                return true;
            }
        }
        if (setup && goR.contains(x, y)){ host.onGo(); return true; }
        // A new wall can only be picked up when no wall is flying and the turn player has walls
        // left.
        if (!setup && flyT < 0 && host.canAct() && s.players[s.turn].wallsLeft > 0
            && (pieceH.contains(x, y) || pieceV.contains(x, y))){
            wallDrag = pieceH.contains(x, y) ? 'h' : 'v';
            slot = null;
            moveWall(x, y);
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            return true;
        }
        if (setup){
            int col = (int)Math.floor((x - bx)/cp);
            int row = (int)Math.floor((y - by)/cp);
            boolean inside = row >= 0 && col >= 0 && row < s.rows && col < s.cols;
            int occ = inside ? GameRules.occ(s, row, col) : -1;
            // Pressing a pawn the Host lets this device seat starts a possible drag, decided on
            // move.
            if (occ >= 0 && host.canSeat(occ)){
                seatDrag = occ;
                dragMoved = false;
                dragX = x; dragY = y;
                return true;
            }
            // With a pawn selected, tapping a free starting spot seats it there and clears the
            // selection.
            if (selected >= 0 && inside && GameRules.isSpot(s, row, col)){
                host.onSeat(selected, row, col);
                selected = -1;
            }
        }
        return true;
    }

    /** The dragged wall floats a little above the finger. */
    private void moveWall(float x, float y){
        wx = x;
        // The piece floats 1.15 pitches above the touch so the finger does not hide it, and the
        // slot is taken from that point.
        wy = y - cp*1.15f;
        int[] at = slotAt(wx, wy);
        if (at == null){ slot = null; return; }
        // An unchanged slot skips the rule check and the tick.
        if (slot != null && slot[0] == at[0] && slot[1] == at[1]) return;
        slot = at;
        slotOk = GameRules.wallOk(s, wallDrag, at[0], at[1]);
        // tick(-2) is sent only when the snapped slot changes.
        host.tick(-2);
    }
}
