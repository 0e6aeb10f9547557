/*
 * Each frame, reads the match state from the GameView and turns it into draw calls for the 3D
 * scene. Floor cells are retinted toward owner, goal and bomb colours. Kit models for pawns,
 * walls, items, mines, fog, markers and particles are placed and their meshes appended to the
 * opaque list, and point lights go into the lamp list. build() must run first: it finds the floor
 * cell meshes among the scene's statics, hides board decorations and collects frame materials, and
 * detach() restores all of that. frame() then calls the stage steps in a fixed order and wipes
 * per-match state whenever the game id or mode changes.
 */
package ir.gardetor.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.opengl.GLES30;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dresses the 3D scene for a match: cell colours, pawns, walls, items, fog,
 * markers and effects, all read from the game state on every frame.
 */
final class World3 implements W3View.Stage {

    /** Distance between neighbouring cell centres. */
    private static final float STEP = 1.14f;

    /** Height the kit objects are lifted by when placed. */
    private static final float PY = 0.73f;
    /**
     * Resting height of a pawn above its placement: the base of every hop, bounce and bob in
     * pawns(). It is also added to the dragged wall ghost's height.
     */
    private static final float TOP = 0.16f;
    /**
     * Half of STEP. Added to a cell centre's x and z, it reaches the corner shared with the next
     * row and column, where walls, wall slots and erasable-wall rings are drawn.
     */
    private static final float HALF = 0.57f;
    /** Draw order for overlays that sit above the fog. */
    private static final int OVER_FOG = 3;

    /**
     * A six-colour table. markers() takes entry 2 to tint the rings over erasable walls.
     */
    private static final int[] CARDC = {0x2FBF71, 0x3B82F6, 0xE5484D, 0x5FD4FF, 0xFF9F1C, 0xB07CFF};

    /**
     * One shared array. Every shown use only copies from it, through tint(), set3() or as a
     * sparks() source, and never writes into it.
     */
    private static final float[] WHITE = {1f, 1f, 1f};

    private static final float PI = 3.1415927f;

    /** Brightness of the three neon layers of a pawn. */
    private static final float[] NEON_K = {1.09375f, 0.9375f, 0.875f};

    /** Wall slot highlight: fades from full at SLOT_CORE cells to nothing at SLOT_REACH. */
    private static final float SLOT_REACH = 2.8f;
    /**
     * With SLOT_REACH, slotDots() computes smooth((2.8 - d) / 1.6) for a slot d cells from the
     * focus. At d = 2.0 the input is 0.5 and the strength 0.5; at d ≤ 1.2 the strength is 1; at d
     * ≥ 2.8 it is 0.
     */
    private static final float SLOT_CORE = 1.2f;
    /** Height of the dragged wall ghost above the fog. */
    private static final float SLOT_FOG_Y = 1.55f;
    /** Per slot layer: scale, opacity. */
    private static final float[][] SLOT_LAYERS = {
        {0.55f, 0.45f},
        {0.28f, 1.00f},
        {0.20f, 1.00f},
    };

    // ---------------------------------------------------------------- state
    private final GameView gv;
    /**
     * Source of the random scatter for particles, blast fire layout, and fog cloud phases and
     * offsets.
     */
    private final Random rnd = new Random();
    /**
     * Shared by every Obj: emit() writes a node's world × extra product here before copying it
     * back, so the contents never outlive one node.
     */
    private final float[] tmp = new float[16]; // compose scratch
    /**
     * The opacity each material had when first read by baked(). Cleared with the rest of the state
     * in clearState().
     */
    private final Map<W3Scene.Mat, Float> bakedOpacity = new HashMap<>();
    /**
     * The "gid/mode" string of the match last drawn, or null. Any difference on the next frame
     * counts as a new match.
     */
    private String gid;

    private W3Scene sc;
    private JSONObject kit;
    private boolean dark;
    // ---- the floor cells, found among the scene's statics by their size and position.
    private W3Scene.Mesh[][] cells;
    private float[][][] cellBase;     // the tint each cell returns to
    private float[][][] cellNow;      // the tint it is presently wearing, gliding toward the goal
    /**
     * A lift in world units, written by Blast.tick() and copied into each cell mesh's y
     * translation (model[13]) by paintCells().
     */
    private float[][] cellBump;       // blast lift per cell

    private final List<W3Scene.Mesh> demo = new ArrayList<>(); // statics hidden while a match runs
    private final List<W3Scene.Mat> frames = new ArrayList<>(); // materials that take the current player's colour
    /**
     * Parallel to frames: for each frame material, copies of its base and its diffuse (or null) as
     * loaded. detach() writes them back.
     */
    private final List<float[][]> frameBase = new ArrayList<>();
    /**
     * The colour the frame materials show right now, eased toward the turn or winner colour.
     */
    private final float[] frameCol = new float[3];

    /**
     * False until the first frameColour() call, which snaps frameCol instead of easing from black.
     */
    private boolean frameSet;
    /**
     * Cell marks keyed by (r*64 + c)*8 + shade. Null values are stored too, so a kit without that
     * mark is asked only once.
     */
    private final Map<Integer, Obj> marks = new HashMap<>();
    /**
     * Indexed by player. Resized to the player count in pawns(), keeping existing entries.
     */
    private Pawn[] pawns = new Pawn[0];
    /**
     * Face textures keyed by shape, colour, index, glass and style. They are GL objects, so
     * dropFaces() deletes them rather than just forgetting them.
     */
    private final Map<String, Gl3.Tex> faces = new HashMap<>();
    /**
     * Wall models keyed by wall id, so a wall keeps its model and its drop-in timing across
     * frames.
     */
    private final Map<Integer, WallObj> walls = new HashMap<>();
    /**
     * Item models keyed by kind plus list index or cell. A null value marks a kit path that failed
     * to load.
     */
    private final Map<String, Obj> items = new HashMap<>();

    /**
     * "row,col" of every key present on the previous frame; compared with the current set to find
     * keys that appeared or were collected.
     */
    private final Set<String> keysSeen = new HashSet<>();
    private final List<float[]> keyPop = new ArrayList<>(); // row, col, t0, in/out

    /**
     * "row,col" of every bomb already seen this match, so each bomb launches its mine once.
     * Entries are only removed by resetGame().
     */
    private final Set<String> booms = new HashSet<>();
    private final List<float[]> launches = new ArrayList<>(); // row, col, fire-at, landed
    /**
     * The flying mine model per "row,col". It is created on the first visible frame of a launch
     * and removed when the mine blows up.
     */
    private final Map<String, Obj> mineObj = new HashMap<>();
    /**
     * Explosions still animating. mines() ticks them and drops each when tick() returns false.
     */
    private final List<Blast> blasts = new ArrayList<>();
    /**
     * Live particles, advanced and drawn by effects() and returned to spare when their life runs
     * out.
     */
    private final List<Fx> fx = new ArrayList<>();
    /** Retired particle objects, by kit name, ready for reuse. */
    private final Map<String, List<Obj>> spare = new HashMap<>();
    /**
     * Move-dot pool. It grows to the largest move count seen and never shrinks; dots beyond this
     * frame's count are simply not emitted.
     */
    private final List<Obj> moveDots = new ArrayList<>();
    /** Pooled ring markers and the kit name each was built from. */
    private final List<Obj> rings = new ArrayList<>();
    /**
     * The kit name each pooled ring was built from, so ring() can tell whether a slot must be
     * rebuilt for another kind.
     */
    private final Map<Obj, String> ringKind = new HashMap<>();
    /**
     * The dragged-wall model, built on first use and drawn in the OVER_FOG layer.
     */
    private Obj ghost;

    // Set by pawns(): true while a pawn is mid-move or being dragged.
    private boolean moving;
    /**
     * The time of the current frame. sparks() stamps its particles with it because its callers
     * pass no time.
     */
    private float now;
    /** True on the first frame of a new match: state appears without animation. */
    private boolean quiet;

    /** Dirty key of the cells that stood still on the last frame. */
    private long cellsKey;

    /**
     * Hash of the inputs that goalOwners() reads; ownCache is reused while the hash stays the
     * same.
     */
    private long ownKey;
    private int[][] ownCache;

    /**
     * Per-cell fog models, built lazily in fog mode and dropped by resetGame(), so a new match
     * builds them afresh.
     */
    private FogCell[][] fog;

    /**
     * Highlight strength 0..1 for each wall slot, (R-1)*(C-1) entries in row-major order.
     */
    private float[] slotA;
    /**
     * Per slot, one model for each SLOT_LAYERS row, created on first use.
     */
    private Obj[][] slotDot;
    /**
     * The eased focus point (x, z) of the slot highlight. Null when nothing is lit.
     */
    private float[] slotF;

    World3(GameView gv) {
        this.gv = gv;
    }

    /** The opacity a material was loaded with, read once and cached. */
    private float baked(W3Scene.Mat m) {
        // The value is captured on the first call and never refreshed, so fade() scales from it
        // rather than from whatever was last written into the opacity array. A material without
        // opacity counts as 1.
        Float b = bakedOpacity.get(m);
        if (b == null) {
            float[] o = m.get("opacity");
            bakedOpacity.put(m, b = o == null ? 1f : o[0]);
        }
        return b;
    }

    // ------------------------------------------------------- kit arithmetic
    // The kit is a tree of arrays and objects: { "fx": { "spark": [ ... ] } }.
    private JSONArray nodes(String... path) throws JSONException {
        // Each path step indexes an object by key or an array by the key parsed as an integer, and
        // the final value is cast to an array of nodes. A missing key throws JSONException from
        // get().
        Object o = kit;
        for (String k : path) {
            if (o instanceof JSONObject) {
                o = ((JSONObject) o).get(k);
            } else {
                o = ((JSONArray) o).get(Integer.parseInt(k));
            }
        }
        return (JSONArray) o;
    }

    /**
     * Each call parses a new model with freshly copied materials, which is why callers cache or
     * pool the result. A kit without that path is logged and yields null, and every caller checks
     * for null.
     */
    private Obj obj(String... path) {
        try {
            return new Obj(nodes(path));
        } catch (JSONException e) {
            Dbg.add("w3 kit " + Arrays.toString(path) + ": " + e);
            return null;
        }
    }

    /**
     * Shorthand for a model under the kit's "fx" branch, used for particles, markers, fog and
     * blast parts.
     */
    private Obj fxObj(String name) { return obj("fx", name); }

    // --------------------------------------------------------------- build
    @Override
    public void build(W3Scene sc, float rt) throws JSONException {
        // Clears everything first, so a scene without a kit ends up with no cells and frame()
        // draws nothing for it. The grid size comes from sc.size as "RxC". Each static's draw
        // carries six values in pos.q: a corner x, y, z and a size scaled by MAX. From these,
        // floor slabs are picked out, board decorations are hidden, and frame materials are
        // collected.
        this.sc = sc;
        final JSONObject kit = sc.kit;
        this.kit = kit;
        this.dark = sc.dark;
        faces.clear();
        clearState();

        if (kit == null) return;

        // Find the floor cells among the statics: a slab of cell size at cell height,
        // snapped to the grid by its centre.
        final String[] dims = sc.size.split("x");
        final int R = Integer.parseInt(dims[0]);
        final int C = Integer.parseInt(dims[1]);
        cells = new W3Scene.Mesh[R][C];
        cellBase = new float[R][C][];
        cellNow = new float[R][C][];
        cellBump = new float[R][C];
        final JSONArray draws = sc.draws; // same order as statics
        for (int i = 0; i < draws.length() && i < sc.statics.size(); i++) {
            final JSONArray q = draws.getJSONObject(i).getJSONObject("pos").getJSONArray("q");
            final float MAX = 65534f; // dequantisation span
            final float sx = (float) q.getDouble(3) * MAX, sy = (float) q.getDouble(4) * MAX,
                    sz = (float) q.getDouble(5) * MAX;
            final float cx = (float) q.getDouble(0) + sx / 2,
                    cy = (float) q.getDouble(1) + sy / 2,
                    cz = (float) q.getDouble(2) + sz / 2;
            final W3Scene.Mesh m = sc.statics.get(i);
            // A floor slab is about 1 × 0.16 × 1 in size with its bottom at about 0.73, the same
            // lift PY and the height TOP give kit models.
            final boolean slab = Math.abs(sx - 1) < 0.1f && Math.abs(sz - 1) < 0.1f
                    && Math.abs(sy - TOP) < 0.05f && Math.abs(q.getDouble(1) - PY) < 0.04f;
            if (slab) {
                // Inverts cellToWorld(). For example, with C = 9 and cx = -4.56: -4.56 / 1.14 =
                // -4, plus (9 - 1) / 2 = 4, gives column 0.
                final int col = Math.round(cx / STEP + (C - 1) / 2f);
                final int row = Math.round(cz / STEP + (R - 1) / 2f);
                final float[] base = m.mat.get("diffuse");
                // Only the first slab found for a cell is taken, and only if it has a diffuse
                // colour to tint. Slabs snapping outside the grid are ignored.
                if (row >= 0 && row < R && col >= 0 && col < C && cells[row][col] == null && base != null) {
                    m.mat = m.mat.copy(); // its own tint; the shared material stays untouched
                    cells[row][col] = m;
                    cellBase[row][col] = m.mat.get("diffuse").clone();
                }
            } else if (Math.abs(cx) < sc.BX / 2 && Math.abs(cz) < sc.BZ / 2 && cy > 0.85f && sx < 3
                    && m.visible) {
                // Objects standing on the board are hidden while a match runs.
                m.visible = false;
                demo.add(m);
            }
        }

        // Materials animated as "frame" take the current player's colour. Their base and diffuse
        // are copied first so detach() can restore them.
        for (W3Scene.Mat m : sc.mats) {
            if ("frame".equals(m.anim) && m.base != null) {
                frames.add(m);
                final float[] d = m.get("diffuse");
                frameBase.add(new float[][] {m.base.clone(), d == null ? null : d.clone()});
            }
        }
    }

    @Override
    public void detach(W3Scene sc) {
        // Put the scene back as it was loaded.
        if (cells != null) {
            for (W3Scene.Mesh[] row : cells) for (W3Scene.Mesh m : row) {
                if (m != null) m.model[13] = 0f;
            }
        }
        for (W3Scene.Mesh m : demo) m.visible = true;
        for (int k = 0; k < frames.size(); k++) {
            final W3Scene.Mat m = frames.get(k);
            final float[][] b = frameBase.get(k);
            System.arraycopy(b[0], 0, m.base, 0, b[0].length);
            if (b[1] != null) set3(m.get("diffuse"), b[1]);
        }
        if (cells != null) {
            for (int r = 0; r < cells.length; r++) for (int c = 0; c < cells[r].length; c++) {
                if (cells[r][c] != null) set3(cells[r][c].mat.get("diffuse"), cellBase[r][c]);
            }
        }
        dropFaces();
        clearState();
        cells = null;
    }

    /**
     * Drops per-match state through resetGame() and every cached model and scene bookkeeping list.
     * Face textures are left to the callers: detach() deletes them before this runs.
     */
    private void clearState() {
        resetGame();
        items.clear();
        fx.clear();
        blasts.clear();
        marks.clear();
        mineObj.clear();
        demo.clear();
        frames.clear();
        frameBase.clear();
        bakedOpacity.clear();
        gid = null;
        frameSet = false;
        ghost = null;
        moveDots.clear();
        rings.clear();
        spare.clear();
        slotA = null;
    }

    /**
     * Only state tied to one match. Models cached per kit, such as items and marks, survive
     * because they do not depend on the match.
     */
    private void resetGame() {
        pawns = new Pawn[0];
        walls.clear();
        booms.clear();
        launches.clear();
        keysSeen.clear();
        keyPop.clear();
        fog = null;
    }

    // --------------------------------------------------------------- frame
    @Override
    public void frame(W3Scene sc, float t, float dt, List<W3Scene.Mesh> opaque, List<float[]> lamps) {
        // Draws nothing extra until build() has found cells matching the current board size. The
        // steps run in a fixed order. mines() runs before items(), so the boom markers see this
        // frame's launches. effects() runs last, so sparks spawned by pawns() and walls() are
        // drawn on the frame they start. A RuntimeException is logged, and the meshes already
        // appended stay in the lists.
        final GameRules.Board gs = gv.s;
        now = t;
        if (kit == null || gs == null || gs.players == null || cells == null
                || cells.length != gs.rows || cells[0].length != gs.cols) return;
        try {
            // A fresh match wipes the per-game state.
            final String match = gs.gameId + "/" + gs.mode;
            final boolean reset = !match.equals(gid);
            // quiet holds for exactly one frame: on the next one, match equals gid again.
            quiet = reset; // a new game shows its state without animation
            if (reset) {
                gid = match;
                resetGame();
            }
            paintCells(gs, dt, opaque);
            frameColour(gs, dt);
            mines(gs, t, opaque, lamps);
            pawns(gs, t, dt, opaque, lamps);
            walls(gs, t, opaque);
            items(gs, t, opaque);
            fog(gs, t, opaque);
            markers(gs, t, opaque);
            slotDots(gs, dt, opaque);
            effects(t, dt, opaque);
        } catch (RuntimeException e) {
            Dbg.add("w3 frame: " + e);
        }
    }

    /** Colours every floor cell by owner, goal, centre and bombs, and builds the still key. */
    private void paintCells(GameRules.Board gs, float dt, List<W3Scene.Mesh> opaque) {
        // Each cell starts from its base colour and blends in the layers in order: owner, secret
        // goal, centre, bomb neighbour. Each blend acts on the result of the one before. For
        // example, a base channel of 0.2 blended 30% toward an owner channel of 1.0 gives 0.2 +
        // 0.8 × 0.3 = 0.44. The hash covers only cells that are still, so stillKey() changes
        // whenever a resting cell changes.
        final int R = gs.rows, C = gs.cols;
        long sig = 1;
        final int mine = gv.viewer();
        final int[][] owner = cachedOwners(gs);
        // In secret mode, the viewer's own player, whose hidden goal cell only the viewer sees
        // highlighted.
        final GameRules.Player peek = gs.mode.equals("secret") && mine >= 0 && mine < gs.players.length
                ? gs.players[mine] : null;
        final boolean center = gs.mode.equals("center");
        final int mr = GameRules.mid(R), mc = GameRules.mid(C);
        final float[] want = new float[3];
        for (int r = 0; r < R; r++) for (int c = 0; c < C; c++) {
            final W3Scene.Mesh m = cells[r][c];
            if (m == null) continue;
            System.arraycopy(cellBase[r][c], 0, want, 0, 3);
            int shade = -1;
            float mark = 0f;
            float[] markCol = null;
            if (owner[r][c] >= 0) {
                lerp(want, rgb(gv.pc(owner[r][c])), dark ? 0.45f : 0.30f);
                shade = gs.players[owner[r][c]].shade;
                markCol = rgb(gv.pc(owner[r][c]));
                mark = dark ? 0.55f : 0.45f;
            }
            // The secret goal overrides the owner's mark shape and draws the mark in white at a
            // higher opacity.
            if (peek != null && peek.gCellR == r && peek.gCellC == c) {
                lerp(want, rgb(gv.pc(mine)), 0.55f);
                shade = peek.shade;
                markCol = WHITE;
                mark = 0.6f;
            }
            if (center && r == mr && c == mc) {
                lerp(want, rgb(U.GOLD), dark ? 0.55f : 0.40f);
            }
            // The eight cells around a bomb are darkened.
            if (gs.boom != null) for (int[] b : gs.boom) {
                // Chebyshev distance 1 covers exactly the eight neighbours and skips the bomb cell
                // itself. The break keeps two nearby bombs from darkening a cell twice.
                if (Math.max(Math.abs(b[0] - r), Math.abs(b[1] - c)) == 1) {
                    lerp(want, rgb(0x3A1A08), 0.28f);
                    break;
                }
            }

            // Glide toward the wanted colour, or take it at once on a new match.
            float[] cur = cellNow[r][c];
            // The easing factor is min(1, 3·dt): at 60 fps, dt ≈ 0.0167, so the cell closes about
            // 5% of the gap each frame.
            if (cur != null && !quiet) glide(cur, want, Math.min(1f, 3f * dt));
            else cur = cellNow[r][c] = want.clone();
            set3(m.mat.get("diffuse"), cur);
            m.model[13] = cellBump[r][c];
            // A cell stays live while a blast lifts it or its colour is still easing.
            // Arrays.equals can end this because glide() snaps exactly onto want once close.
            m.live = cellBump[r][c] != 0f || !Arrays.equals(cur, want);
            if (!m.live) {
                for (float f : cur) sig = 31 * sig + Float.floatToIntBits(f);
                // r*64 + c keeps cell positions apart in the hash for boards up to 64 columns
                // wide.
                sig = 31 * sig + r * 64 + c;
            }

            // Marks are drawn only on claimed or secret-goal cells outside the fog. Each one lies
            // flat (rotated -PI/2 about x) just above the cell's current lift.
            if (markCol != null && !gv.fogged(r, c)) {
                final Obj o = mark(r, c, shade);
                if (o != null) {
                    final float[] p = cellToWorld(gs, r, c);
                    o.tint(markCol);
                    o.opacity(mark);
                    o.at(p[0], cellBump[r][c] + 0.162f, p[1], -PI / 2, 0, 0, 1f);
                    o.emit(opaque);
                }
            }
        }
        cellsKey = sig;
    }

    /**
     * The hash built by the last paintCells() call. It changes when any resting cell's colour or
     * which cells are resting changes.
     */
    @Override public long stillKey() { return cellsKey; }

    /**
     * Set by pawns() each frame: true while a pawn is hopping or its seat is being dragged.
     */
    @Override public boolean moving() { return moving; }

    /** goalOwners(), recomputed only when a pawn or goal changes. */
    private int[][] cachedOwners(GameRules.Board gs) {
        // The hash mixes the board size with, for each player, the out flag, position, goal row
        // and column, and whether a gem or cell goal is set. Those are exactly the fields
        // goalOwners() reads.
        long k = gs.rows * 131L + gs.cols;
        for (GameRules.Player p : gs.players) k = k * 1000003L
                + (((p.out ? 1 : 0) * 64 + p.row) * 64 + p.column) * 4096L
                + (p.gRow + 1) * 64 + p.gCol + 1L + (!p.gGem && p.gCellR < 0 ? 0 : 1048576);
        if (ownCache == null || k != ownKey) {
            ownCache = goalOwners(gs);
            ownKey = k;
        }
        return ownCache;
    }

    /**
     * Which player each cell belongs to by goal line: players heading for the same
     * row or column split that line between them in order of their position.
     * -1 where nobody claims the cell.
     */
    private static int[][] goalOwners(final GameRules.Board gs) {
        final int R = gs.rows, C = gs.cols;
        final int[][] own = new int[R][C];
        for (final int[] row : own) Arrays.fill(row, -1);
        final Map<Integer, List<Integer>> lines = new HashMap<>();
        for (int i = 0; i < gs.players.length; i++) {
            final GameRules.Player p = gs.players[i];
            if (p.out || p.gGem || p.gCellR >= 0 || (p.gRow < 0 && p.gCol < 0)) continue;
            final int key = p.gRow >= 0 ? p.gRow : 1000 + p.gCol;
            List<Integer> g = lines.get(key);
            if (g == null) lines.put(key, g = new ArrayList<>());
            g.add(i);
        }
        for (final Map.Entry<Integer, List<Integer>> e : lines.entrySet()) {
            final boolean row = e.getKey() < 1000;
            final int line = row ? e.getKey() : e.getKey() - 1000, span = row ? C : R;
            final List<Integer> crowd = e.getValue();
            // Along the line, by where each player stands.
            Collections.sort(crowd, new Comparator<Integer>() {
                @Override public int compare(Integer a, Integer b) {
                    return row ? gs.players[a].column - gs.players[b].column : gs.players[a].row - gs.players[b].row;
                }
            });
            for (int t = 0; t < span; t++) {
                final int r = row ? line : t, c = row ? t : line;
                if (r < 0 || r >= R || c < 0 || c >= C) continue;
                // The min guard keeps the index inside the list, even though crowd.size()·t/span
                // stays below size while t < span.
                own[r][c] = crowd.get(Math.min(crowd.size() - 1, crowd.size() * t / span));
            }
        }
        return own;
    }

    /** The cell mark for a cell and shape, built once and cached (also when missing). */
    private Obj mark(int r, int c, int shade) {
        // The shade is clamped to the six kit marks 0..5. Every cell gets its own model because
        // its tint and opacity are set per cell.
        shade = Math.max(0, Math.min(5, shade));
        final int key = (r * 64 + c) * 8 + shade;
        Obj o = marks.get(key);
        if (o == null && !marks.containsKey(key)) marks.put(key, o = fxObj("cellMark" + shade));
        return o;
    }

    /**
     * Uses the winner's colour once there is one, else the colour of the player to move. It eases
     * with factor min(1, 4·dt) and writes both base and diffuse of every frame material.
     */
    private void frameColour(GameRules.Board gs, float dt) {
        if (frames.isEmpty()) return;
        // The frame shows whose move it is, or who won.
        final float[] to = rgb(gv.pc(gs.winner >= 0 ? gs.winner : gs.turn));
        if (!frameSet) { System.arraycopy(to, 0, frameCol, 0, 3); frameSet = true; }
        else lerp(frameCol, to, Math.min(1f, dt * 4f));
        for (final W3Scene.Mat m : frames) {
            System.arraycopy(frameCol, 0, m.base, 0, 3);
            set3(m.get("diffuse"), frameCol);
        }
    }

    /**
     * Each pawn is rebuilt only when its skin, shape or colour changes, and is moved only when
     * visible. It is then placed by state: dragged seat, move animation, winner bounce, or turn
     * bob. After that come landing squash, grow-in, neon, halo, ring and lamp. Other players'
     * pawns in fogged cells are neither moved nor drawn, so their cell change is picked up when
     * they are next visible.
     */
    private void pawns(GameRules.Board gs, float t, float dt, List<W3Scene.Mesh> opaque, List<float[]> lamps) {
        final int n = gs.players.length;
        if (pawns.length != n) pawns = Arrays.copyOf(pawns, n);
        // Lite mode draws coins instead of glass; unknown styles fall back to coins.
        final String skin = "glass".equals(Look.style) && gv.lite ? "coin" : Look.style;
        final String drawSkin = "glass".equals(skin) || "tower".equals(skin) ? skin : "coin";
        final boolean setup = gs.phase.equals("setup");
        final boolean turn = gs.phase.equals("play") && gs.winner < 0;
        final int mine = gv.viewer();
        boolean moved = false;
        for (int i = 0; i < n; i++) {
            final GameRules.Player p = gs.players[i];
            final int shade = Math.max(0, Math.min(5, p.shade));
            final int col = gv.pc(i);
            final String role = drawSkin + shade + "/" + col;
            // The role string captures skin, shape and colour, so a change in any of them rebuilds
            // the model, and with it the face texture and tints.
            if (pawns[i] == null || !pawns[i].role.equals(role)) {
                final Obj m = obj("pawn", drawSkin, String.valueOf(shade));
                if (m == null) continue;
                // A skin change keeps the pawn where it was.
                final Pawn old = pawns[i];
                // A rebuilt pawn takes over its predecessor's cell and drawn position. pop = 0
                // keeps it from growing in a second time.
                pawns[i] = new Pawn(m, role, col, i, drawSkin, shade, t);
                if (old != null) {
                    pawns[i].row = old.row;
                    pawns[i].column = old.column;
                    pawns[i].x = old.x;
                    pawns[i].z = old.z;
                    pawns[i].shownX = old.shownX;
                    pawns[i].shownZ = old.shownZ;
                    pawns[i].pop = 0;
                }
            }
            if (p.out) continue;
            if (i != mine && gv.fogged(p.row, p.column)) continue;
            movePawn(gs, pawns[i], i, p, t);
            final Pawn pw = pawns[i];
            float tx = pw.x, tz = pw.z;
            float ty;
            final float[][] seat = gv.pawnPos;
            // During setup, the pawn whose seat is being dragged follows the finger at a fixed
            // height instead of its cell.
            if (setup && gv.seatDrag == i && gv.dragMoved && seat != null && i < seat.length) {
                final float[] w = gv.toWorld(seat[i][0], seat[i][1]);
                tx = w[0];
                tz = w[1];
                ty = 0.51f;
            } else if (pw.mt0 >= 0) {
                final float u = Math.min(1f, (t - pw.mt0) / pw.mdur);
                final float e = u * u * (3 - 2 * u);
                tx = pw.fx + (pw.x - pw.fx) * e;
                tz = pw.fz + (pw.z - pw.fz) * e;
                final float hop = pw.jump ? 1f : 0.55f;
                ty = (float) Math.sin(u * PI) * hop + TOP;
                pw.spin = pw.jump ? u * 2 * PI : 0; // a jump turns once around
                // On landing the move ends, the squash timer starts, the spin resets, and sparks
                // fly in the player's colour.
                if (u >= 1f) { pw.mt0 = -1; pw.sq = t; pw.spin = 0; sparks(pw.x, pw.z, pw.col, 12); }
            } else if (gs.winner == i) {
                ty = Math.abs((float) Math.sin(5 * t)) * 0.6f + TOP;
                pw.spin += dt * 3;
            } else {
                // The pawn to move bobs between 0.01 and 0.11 above TOP; all others rest at TOP.
                ty = TOP + (gs.turn == i && gs.winner < 0 ? (float) Math.sin(t * 3) * 0.05f + 0.06f : 0f);
            }
            // 1 at the moment of landing, falling linearly to 0 after 0.25 s. The initial sq of -9
            // makes it 0.
            final float sq = Math.max(0, 1 - (t - pw.sq) / 0.25f);
            // A new pawn grows in after its start delay.
            final float pop = pw.pop > 0
                    ? (t < pw.pop ? 0.001f : Math.max(0.001f, easeBack(Math.min(1f, (t - pw.pop) / 0.5f))))
                    : 1f;
            if (pw.pop > 0 && t - pw.pop >= 0.5f) pw.pop = 0;
            if (pw.mt0 >= 0 || (setup && gv.seatDrag == i)) moved = true;
            pw.shownX = tx;
            pw.shownZ = tz;
            final Obj m = pw.obj;
            m.at(tx, ty, tz, 0, 0, 0, pop);
            // Spin and landing squash on the body.
            if (pw.body >= 0) {
                final float[] r = m.extra[pw.body];
                Matrix.setIdentityM(r, 0);
                Matrix.rotateM(r, 0, deg(pw.spin), 0, 1, 0);
                // The squash widens x and z by up to 18% and flattens y by up to 30% at landing.
                Matrix.scaleM(r, 0, 1 + 0.18f * sq, 1 - 0.3f * sq, 1 + 0.18f * sq);
            }
            // The neon pulses while it is this player's move.
            final boolean actor = turn && gs.turn == i;
            final float pulse = 0.5f + 0.5f * (float) Math.sin(t * 3.2f + i);
            // Each neon layer's brightness is NEON_K[k] times 0.75..0.95 while pulsing for the
            // player to move, or 0.6 otherwise.
            for (int k = 0; k < 3; k++) {
                if (pw.neon[k] < 0) continue;
                final float b = NEON_K[k] * (actor ? 0.75f + 0.2f * pulse : 0.6f);
                final float[] d = pw.neonBase[k];
                final W3Scene.Mat nm = m.mat(pw.neon[k]);
                if (nm != null) {
                    final float[] dif = nm.get("diffuse");
                    if (dif != null) for (int c = 0; c < 3; c++) dif[c] = d[c] * b;
                }
                // The core is the neon colour moved 45% toward white.
                final W3Scene.Mat cm = pw.core[k] < 0 ? null : m.mat(pw.core[k]);
                final float[] cd = cm == null ? null : cm.get("diffuse");
                if (cd != null) {
                    final float lo = Math.min(0.95f, b);
                    // For example, a neon channel of 0.4 becomes 0.4 + 0.6 × 0.45 = 0.67, then is
                    // scaled by the layer brightness capped at 0.95.
                    for (int c = 0; c < 3; c++) cd[c] = (d[c] + (1 - d[c]) * 0.45f) * lo;
                }
            }
            if (pw.halo >= 0) {
                final float[] op = m.mat(pw.halo).get("opacity");
                if (op != null) op[0] = (dark ? 0.26f : 0.16f) * (actor ? 1f + 0.3f * pulse : 0.7f);
            }
            if (pw.ring >= 0) {
                // Setup rings the selected pawn, play rings the one to move.
                m.vis[pw.ring] = setup ? gv.selected == i : actor;
                // u cycles from 0 to 1 about every 1.1 s. The ring widens from 0.9 to 1.35 while
                // its opacity falls from 1 to 0.
                final float u = (t * 0.9f) % 1f;
                final float[] r = m.extra[pw.ring];
                Matrix.setIdentityM(r, 0);
                Matrix.scaleM(r, 0, 0.9f + 0.45f * u, 1, 0.9f + 0.45f * u);
                final W3Scene.Mat rm = m.mat(pw.ring);
                final float[] op = rm == null ? null : rm.get("opacity");
                if (op != null) op[0] = 1f - u;
            }
            m.emit(opaque);
            // A point light in the player's colour at the pawn's lamp node.
            if (pw.lamp >= 0) {
                final float base = (dark ? 1.1f : 0.6f) * (actor ? 1f + 0.4f * pulse : 0.75f);
                final float w = base * Math.min(1f, pop);
                final float[] lw = m.world[pw.lamp];
                lamps.add(new float[] {lw[12], lw[13], lw[14],
                        pw.col[0] * w, pw.col[1] * w, pw.col[2] * w, 2.6f, 2f});
            }
        }
        moving = moved;
    }

    /** Starts a move animation when the player's cell has changed. */
    private void movePawn(GameRules.Board gs, Pawn pw, int i, GameRules.Player p, float t) {
        // The first placement (row -1), the quiet frame of a new match, and a dragged seat all
        // snap without animation. Otherwise the move starts from where the pawn was last drawn, so
        // an interrupted move carries on from there. 1.71 is 1.5 × STEP: one cell (1.14) or a
        // diagonal (≈1.61) is a step, and two cells (2.28) is a jump.
        if (pw.row == p.row && pw.column == p.column) return;
        final float[] w = cellToWorld(gs, p.row, p.column);
        if (pw.row >= 0 && !quiet && gv.seatDrag != i) {
            pw.fx = pw.shownX; // start from where the pawn was last drawn
            pw.fz = pw.shownZ;
            final double reach = Math.hypot(w[0] - pw.fx, w[1] - pw.fz);
            pw.jump = reach > 1.71f; // more than one and a half cells: jump
            pw.mdur = pw.jump ? 0.55f : 0.32f;
            pw.mt0 = t;
        }
        pw.row = p.row;
        pw.column = p.column;
        pw.x = w[0];
        pw.z = w[1];
    }

    /** The texture for a pawn face: shape outline and number, cached by its key. */
    private Gl3.Tex face(int shape, int col, int index, boolean glass) {
        // Drawn on a 256 × 256 canvas: a radial gradient plate (not for glass), the shape outline,
        // and the player number from GameView.fa(index + 1) with a shadow on opaque skins. It is
        // uploaded as a GL texture, so this runs with the GL context current. Look.style is part
        // of the key because it changes the outline size.
        final String key = shape + "/" + col + "/" + index + "/" + glass + "/" + Look.style;
        Gl3.Tex t = faces.get(key);
        if (t != null) return t;
        final Bitmap bm = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        final Canvas cv = new Canvas(bm);
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Opaque skins get a radial gradient plate; glass has no plate.
        if (!glass) {
            final int dk = Color.rgb((int) (Color.red(col) * 0.55f), (int) (Color.green(col) * 0.55f),
                    (int) (Color.blue(col) * 0.55f));
            p.setShader(new RadialGradient(115.2f, 107.52f, 153.6f,
                    new int[] {Color.WHITE, col | 0xFF000000, dk | 0xFF000000},
                    new float[] {0f, 0.14f, 1f}, Shader.TileMode.CLAMP));
            cv.drawRect(0, 0, 256, 256, p);
            p.setShader(null);
        }
        // The outline size is 38.4 / k: for tower k = 0.30, giving 128; for other styles k = 0.41,
        // giving about 93.7.
        final float k = ("tower".equals(Look.style) ? 0.25f : 0.36f) + 0.05f;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(glass ? 6f : 7f);
        p.setColor(glass ? 0xD9FFFFFF : 0xE6FFFFFF);
        p.setStrokeJoin(Paint.Join.ROUND);
        cv.drawPath(GameView.shapePath(shape, 128, 128, 38.4f / k), p);
        p.setStyle(Paint.Style.FILL);
        if (gv.tfb != null) p.setTypeface(gv.tfb);
        else p.setFakeBoldText(true);
        p.setTextSize(86f);
        p.setTextAlign(Paint.Align.CENTER);
        final String label = GameView.fa(index + 1);
        // Centre the text vertically on the face.
        final Paint.FontMetrics fm = p.getFontMetrics();
        // Moves the baseline so the glyphs' ascent and descent straddle y = 128.
        final float cy = 128 - (fm.ascent + fm.descent) / 2;
        if (!glass) {
            p.setColor(0x59000000); // drop shadow
            cv.drawText(label, 131, cy + 4, p);
        }
        p.setColor(Color.WHITE);
        cv.drawText(label, 128, cy, p);
        final ByteBuffer a = ByteBuffer.allocateDirect(256 * 256 * 4);
        bm.copyPixelsToBuffer(a);
        bm.recycle();
        // GL's origin is bottom-left: flip the rows.
        final ByteBuffer b = ByteBuffer.allocateDirect(256 * 256 * 4);
        final byte[] line = new byte[256 * 4];
        // Copies the bitmap rows bottom to top into a second buffer, so row 0 of the texture is
        // the image's bottom row.
        for (int y = 255; y >= 0; y--) { ((Buffer) a).position(y * line.length); a.get(line); b.put(line); }
        ((Buffer) b).position(0);
        t = new Gl3.Tex(Gl3.texture(b, 256, 256, false));
        faces.put(key, t);
        return t;
    }

    /**
     * Deletes every cached face texture in one GL call and empties the cache. The next face() call
     * rebuilds what it needs.
     */
    private void dropFaces() {
        if (faces.isEmpty()) return;
        final int[] ids = new int[faces.size()];
        int i = 0;
        for (final Gl3.Tex t : faces.values()) ids[i++] = t.id;
        GLES30.glDeleteTextures(ids.length, ids, 0);
        faces.clear();
    }

    // --------------------------------------------------------------- walls
    private void walls(GameRules.Board gs, float t, List<W3Scene.Mesh> opaque) {
        // A wall id present in the state keeps its model. New ids build one, falling in from above
        // unless the match just started. Ids that are gone burst into sparks and are dropped.
        // Walls hidden by fog still count as live, so fog alone never triggers the burst.
        final Set<Integer> live = new HashSet<>();
        // For example, with two active players, fade is 6 moves: a crumbling wall reaches full
        // darkening (colour × 0.45) six moves after it was placed.
        final int fade = Math.max(1, GameRules.actives(gs).size()) * 3; // moves for a crumbling wall to darken
        for (final GameRules.Wall w : gs.walls) {
            live.add(w.id);
            WallObj o = walls.get(w.id);
            if (o == null) {
                final Obj m = obj(w.by < 0 ? "rock" : "wall");
                if (m == null) continue;
                o = new WallObj();
                o.obj = m;
                o.id = w.id;
                o.row = w.row;
                o.col = w.column;
                // A wall that stood when we entered does not drop in.
                o.t0 = quiet ? -9 : t;
                // A placed wall wears its owner's colour; a rock keeps its own.
                if (w.by >= 0) m.tint(rgb(gv.pc(w.by)));
                walls.put(w.id, o);
            }
            // Hidden only when both its cell and the diagonal cell across its corner are fogged.
            if (gv.fogged(w.row, w.column) && gv.fogged(w.row + 1, w.column + 1)) continue;
            final float[] p = cellToWorld(gs, w.row, w.column);
            float y;
            if (o.t0 > -9) {
                // The wall drops in from above.
                float u = Math.min(1f, (t - o.t0) / 0.42f);
                // The height falls from 2.0 at u = 0 to 0.14 at u = 1, the resting height used
                // below, so the landing joins it without a jump.
                y = -1.86f * u * u + 2.0f;
                if (u >= 1) { o.t0 = -9; sparks(p[0] + HALF, p[1] + HALF, WHITE, 10); }
            } else {
                y = 0.14f;
            }
            // In crumble mode a wall darkens as it ages.
            if (gs.mode.equals("crumble") && w.by >= 0) {
                final float u = Math.min(1f, (float) (gs.moves - w.time) / fade);
                final float[] col = rgb(gv.pc(w.by));
                for (int c = 0; c < 3; c++) col[c] *= 1f - 0.55f * u;
                o.obj.tint(col);
            }
            // Walls stand at the cell corner. 'v' walls turn 90° about y.
            o.obj.at(p[0] + HALF, y, p[1] + HALF, 0, w.orient == 'v' ? PI / 2 : 0, 0, 1f);
            o.obj.emit(opaque);
        }
        // Removed walls burst into sparks.
        for (final Iterator<WallObj> it = walls.values().iterator(); it.hasNext(); ) {
            final WallObj o = it.next();
            if (!live.contains(o.id)) {
                final float[] p = cellToWorld(gs, o.row, o.col);
                sparks(p[0] + HALF, p[1] + HALF, rgb(0xCFD6E4), 14);
                it.remove();
            }
        }
    }

    // --------------------------------------------------------------- items
    private Obj item(String key, String... path) {
        // Looks up the cache before loading. A failed load is cached as null, so it is not retried
        // every frame.
        Obj o = items.get(key);
        if (o == null && !items.containsKey(key)) {
            o = obj(path);
            items.put(key, o);
        }
        return o;
    }

    /**
     * Models are keyed by list position rather than by item, so an item keeps its model only while
     * its index stays the same. Gems alternate between two models by index parity. A card's kind
     * is part of its key so a changed kind gets its own model. At most two portal pairs are drawn,
     * each end using model i*2 + k. Boom markers wait until their mine has landed.
     */
    private void items(GameRules.Board gs, float t, List<W3Scene.Mesh> opaque) {
        if (gs.gems != null) for (int i = 0; i < gs.gems.size(); i++) {
            final int[] g = gs.gems.get(i);
            if (gv.fogged(g[0], g[1])) continue;
            final Obj o = item("gem" + i, "items", "gem", String.valueOf(i % 2));
            if (o == null) continue;
            final float[] p = cellToWorld(gs, g[0], g[1]);
            o.at(p[0], 0.56f + (float) Math.sin(t * 2 + i) * 0.06f, p[1], 0, t * 1.4f, 0, 1f);
            o.emit(opaque);
        }
        if (gs.cards != null) for (int i = 0; i < gs.cards.size(); i++) {
            final int[] cd = gs.cards.get(i);
            if (gv.fogged(cd[0], cd[1])) continue;
            final int kind = Math.max(0, Math.min(5, cd[2]));
            final Obj o = item("card" + i + "/" + kind, "card", String.valueOf(kind));
            if (o == null) continue;
            final float[] p = cellToWorld(gs, cd[0], cd[1]);
            o.at(p[0], 0.46f, p[1], 0, t * 0.6f + i, 0, 1f);
            o.emit(opaque);
        }
        // Portal pairs; the last node of each spins, the two ends in opposite directions.
        if (gs.ports != null) for (int i = 0; i < gs.ports.size() && i < 2; i++) {
            final int[] pr = gs.ports.get(i);
            for (int k = 0; k < 2; k++) {
                final int r = pr[k * 2], c = pr[k * 2 + 1];
                if (gv.fogged(r, c)) continue;
                final Obj o = item("port" + i + k, "items", "port", String.valueOf(i * 2 + k));
                if (o == null) continue;
                final float[] p = cellToWorld(gs, r, c);
                o.at(p[0], o.y0, p[1], 0, 0, 0, 1f);
                final int top = o.n - 1;
                if (top > 0) {
                    if (o.extra[top] == null) o.extra[top] = new float[16];
                    // Rotates the portal's top node about its own z axis, at 3 rad/s, in opposite
                    // directions for the two ends.
                    Matrix.setRotateM(o.extra[top], 0, deg(t * 3f * (k == 0 ? 1 : -1)), 0, 0, 1);
                }
                o.emit(opaque);
            }
        }
        if (gs.mode.equals("center")) {
            final Obj o = item("center", "items", "center", "0");
            if (o != null) {
                final float[] p = cellToWorld(gs, GameRules.mid(gs.rows), GameRules.mid(gs.cols));
                o.at(p[0], o.y0, p[1], 0, 0, 0, 1f + (float) Math.sin(t * 3) * 0.1f);
                o.emit(opaque);
            }
        }
        keys(gs, t, opaque);
        if (gs.boom != null) for (int i = 0; i < gs.boom.size(); i++) {
            final int[] b = gs.boom.get(i);
            // Hidden while its mine is still flying in.
            if (pendingBoom(b[0], b[1]) || gv.fogged(b[0], b[1])) continue;
            final Obj o = item("boom" + b[0] + "," + b[1], "items", "boom", "0");
            if (o == null) continue;
            final float[] p = cellToWorld(gs, b[0], b[1]);
            o.at(p[0], o.y0, p[1], 0, 0, 0, 1f);
            // The last node blinks.
            final W3Scene.Mat mat = o.mat(o.n - 1);
            final float[] op = mat == null ? null : mat.get("opacity");
            // The blinking part's opacity swings between 0.3 and 0.9, out of phase from bomb to
            // bomb.
            if (op != null) op[0] = 0.6f + 0.3f * (float) Math.sin(t * 7 + i);
            o.emit(opaque);
        }
    }

    /** Keys: new ones pop in, collected ones float up and fade out. */
    private void keys(final GameRules.Board gs, final float t, final List<W3Scene.Mesh> opaque) {
        // Keys that appear log a pop-in entry, except on the quiet first frame; keys that vanish
        // log a pop-out entry. Present keys take models "key0", "key1", … in the HashSet's
        // iteration order, alternating between two kit models.
        final Set<String> live = new HashSet<>();
        if (gs.keys != null) for (final int[] k : gs.keys) live.add(k[0] + "," + k[1]);
        for (final String k : live) if (!keysSeen.contains(k) && !quiet) keyPop.add(cell(k, t, 1));
        for (final String k : keysSeen) if (!live.contains(k)) keyPop.add(cell(k, t, 0));
        keysSeen.clear();
        keysSeen.addAll(live);
        int slot = 0;
        for (final String k : live) {
            final float[] c0 = cell(k, 0, 0);
            final int r = (int) c0[0], c = (int) c0[1];
            final int i = slot++;
            if (gv.fogged(r, c)) continue;
            float u = 1, scale = 1;
            for (final float[] p : keyPop) {
                // The latest matching pop-in entry wins. Its growth scale runs 0.4 +
                // 0.6·easeBack(u), overshooting slightly before settling at 1.
                if (p[3] == 1 && p[0] == r && p[1] == c) {
                    u = Math.min(1f, (t - p[2]) / 0.8f);
                    scale = 0.4f + 0.6f * easeBack(u);
                }
            }
            final Obj o = item("key" + i, "items", "key", String.valueOf(i % 2));
            if (o == null) continue;
            final float[] p = cellToWorld(gs, r, c);
            o.at(p[0], 0.51f + (float) Math.sin(t * 2 + r) * 0.06f, p[1], 0, t * 0.8f, 0, scale);
            o.fade(u);
            o.emit(opaque);
        }
        // Entries expire 0.8 s after they start. Pop-out entries draw the collected key rising
        // 0.8, growing 60% and fading.
        for (final Iterator<float[]> it = keyPop.iterator(); it.hasNext(); ) {
            final float[] p = it.next();
            final float u = (t - p[2]) / 0.8f;
            if (u >= 1) { it.remove(); continue; }
            if (p[3] != 0) continue;
            // A collected key: float up, thin out, be gone.
            final Obj o = item("keyOut" + (int) p[0] + "," + (int) p[1], "items", "key", "0");
            if (o == null) continue;
            final float[] q = cellToWorld(gs, (int) p[0], (int) p[1]);
            o.at(q[0], 0.51f + u * 0.8f, q[1], 0, t * 0.8f, 0, 1f + u * 0.6f);
            o.fade(1 - u);
            o.emit(opaque);
        }
    }

    /**
     * Parses "row,col" and appends two extra values. It builds keyPop entries (start time, in/out
     * flag) and, with zeros, just reads a cell back.
     */
    private static float[] cell(String s, float a, float b) {
        final String[] q = s.split(",");
        return new float[] {Integer.parseInt(q[0]), Integer.parseInt(q[1]), a, b};
    }

    /**
     * t0 of -9 means settled. Any later value is the start time of the drop-in.
     */
    private static final class WallObj {
        Obj obj;
        int id, row, col;
        float t0 = -9;
    }

    // A mine is thrown to its cell before it explodes.
    private static final float FLIGHT = 0.32f;

    /**
     * True while a launch for this cell is still waiting or flying, which is when items() hides
     * its boom marker.
     */
    private boolean pendingBoom(final int r, final int c) {
        for (final float[] l : launches) if (l[0] == r && l[1] == c) return true;
        return false;
    }

    /**
     * Each bomb cell launches its mine once per match, FLIGHT seconds after it first appears.
     * Bombs present on the quiet frame are only recorded, so entering a match does not set them
     * off. Measured from the fire time, the mine rises to 0.16 by 0.25 s, then arcs up and tumbles
     * until 0.57 s, when it explodes.
     */
    private void mines(GameRules.Board gs, float t, List<W3Scene.Mesh> opaque, List<float[]> lamps) {
        if (gs.boom != null) for (final int[] b : gs.boom) {
            final String k = b[0] + "," + b[1];
            if (booms.add(k) && !quiet) launches.add(new float[] {b[0], b[1], t + FLIGHT, 0});
        }
        // A mine rises, tumbles, and then blows up.
        for (final Iterator<float[]> it = launches.iterator(); it.hasNext(); ) {
            final float[] l = it.next();
            final float u = t - l[2];
            if (u < 0) continue;
            final float[] p = cellToWorld(gs, (int) l[0], (int) l[1]);
            final String k = (int) l[0] + "," + (int) l[1];
            if (u >= 0.57f) {
                blast(p[0], p[1], t);
                it.remove();
                mineObj.remove(k);
            } else {
                Obj m = mineObj.get(k);
                if (m == null) { m = obj("mine"); if (m == null) continue; mineObj.put(k, m); }
                final int led = m.find("led");
                // The LED toggles every 1/14 s of flight.
                if (led >= 0) m.vis[led] = (int) (u * 14) % 2 == 0;
                if (u < 0.25f) m.at(p[0], u * 0.16f / 0.25f, p[1], 0, 0, 0, 1f);
                else {
                    final float g = Math.min(1f, (u - 0.25f) / 0.32f);
                    // g runs from 0 to 1 over the arc. For example, at u = 0.41, g = 0.5 and the
                    // height is sin(π/4) × 0.9 + 0.16 ≈ 0.80.
                    m.at(p[0], (float) Math.sin(PI * g / 2) * 0.9f + 0.16f, p[1],
                            g * 2.4f, 0, g * 1.2f, 1f);
                    if (l[3] == 0) { // the first frame of the rise: a few puffs
                        l[3] = 1;
                        for (int i = 0; i < 5; i++) puff(p[0], p[1], t);
                    }
                }
                m.emit(opaque);
            }
        }
        for (final Iterator<Blast> it = blasts.iterator(); it.hasNext(); ) {
            if (!it.next().tick(gs, t, opaque, lamps)) it.remove();
        }
    }

    /**
     * An explosion at (x, z) that began at t0. Its fire, core, shock wave and scorch models are
     * built once, and tick() animates them.
     */
    private final class Blast {
        final float x, z, t0;
        final Obj[] fire = new Obj[6];
        final float[][] fp = new float[6][]; // dx, dz, scale, delay, spin
        final Obj core, wave, scorch;
        Blast(float x, float z, float t0) {
            this.x = x;
            this.z = z;
            this.t0 = t0;
            // Fire 0 sits at the centre; the others scatter 0.25..0.55 away in random directions.
            // Each has a random scale of 1..2.2, a start delay of 0.03 s per index, and a random
            // initial turn.
            for (int f = 0; f < fire.length; f++) {
                fire[f] = fxObj("fire");
                final float a = rnd.nextFloat() * 2 * PI, d = f > 0 ? rnd.nextFloat() * 0.3f + 0.25f : 0;
                fp[f] = new float[] {(float) Math.cos(a) * d, (float) Math.sin(a) * d,
                        rnd.nextFloat() * 1.2f + 1f, f * 0.03f, rnd.nextFloat() * 6.283f};
            }
            core = fxObj("core");
            wave = fxObj("wave");
            scorch = fxObj("scorch");
        }

        /**
         * u runs over 1.1 s. The blast ends at u = 1.3, about 1.43 s in, and clears every cell
         * lift on its way out. The flash light, (1 - 2.5u)² × 14, is gone by u = 0.4 and is put
         * first in the lamp list. The fires grow and cool from white through yellow to red as they
         * fade. The core is gone by u = 0.15. The scorch fades in toward 0.55, then out over the
         * last 0.25 of u.
         */
        boolean tick(GameRules.Board gs, float t, List<W3Scene.Mesh> opaque, List<float[]> lamps) {
            final float u = (t - t0) / 1.1f;
            if (u >= 1.3f) { clearBump(gs); return false; }
            // A bright flash light that dies out quickly.
            final float L = square(Math.max(0, 1 - 2.5f * u)) * 14f;
            if (L > 0.01f) lamps.add(0, new float[] {x, 1.79f, z, L, 0.541f * L, 0.188f * L, 7, 2});
            for (int f = 0; f < fire.length; f++) {
                final Obj o = fire[f];
                if (o == null) continue;
                final float[] p = fp[f];
                final float v = Math.max(0, u - p[3]);
                o.at(x + p[0], 0.86f + f * 0.02f, z + p[1], 0, p[4] + v, 0,
                        Math.min(1f, 3.5f * v) * p[2] + 0.2f);
                o.opacity(Math.max(0, 1 - 1.5f * v));
                o.tint(new float[] {1, Math.max(0.35f, 1 - 1.2f * v), Math.max(0.2f, 1 - v * 2.0f)});
                o.emit(opaque);
            }
            if (core != null) {
                core.at(x, 0.86f, z, 0, 0, 0, Math.min(1f, 3.0f * u) * 0.8f + 0.5f);
                core.opacity(Math.max(0, 0.9f - 6.0f * u));
                core.emit(opaque);
            }
            if (wave != null) {
                wave.at(x, 0.19f, z, -PI / 2, 0, 0, 3.6f * u + 0.2f);
                wave.opacity(Math.max(0, 0.6f - 0.8f * u));
                wave.emit(opaque);
            }
            if (scorch != null) {
                scorch.at(x, 0.17199999f, z, -PI / 2, 0, 0, 1f);
                scorch.opacity(Math.min(0.55f, 2.0f * u) * Math.min(1f, (1.3f - u) * 4f));
                scorch.emit(opaque);
            }
            // A shock ripple through the floor cells around the blast.
            for (int r = 0; r < gs.rows; r++) for (int c = 0; c < gs.cols; c++) {
                final float[] p = cellToWorld(gs, r, c);
                final float dist = (float) Math.hypot(p[0] - x, p[1] - z);
                if (dist >= 3.2f) continue;
                final float phase = (t - t0 - 0.05f * dist) / 0.55f;
                cellBump[r][c] = phase < 0 || phase >= 1 ? 0
                        : (float) Math.sin(3 * PI * phase) * 0.28f * (1 - dist / 3.2f) * (1 - phase);
            }
            return true;
        }

        /**
         * Zeroes every cell's lift once the blast has run its course.
         */
        private void clearBump(GameRules.Board gs) {
            for (int r = 0; r < gs.rows; r++) for (int c = 0; c < gs.cols; c++) cellBump[r][c] = 0;
        }
    }

    /**
     * Shakes the view if one is attached, registers the Blast, and throws 26 particles. Odd
     * indices are embers (13), multiples of 4 are metal debris (7), and the rest plain debris (6).
     * Nine smoke puffs follow, 0.09 s apart.
     */
    private void blast(float x, float z, float t0) {
        final W3View w3 = gv.w3;
        if (w3 != null) w3.shake();
        blasts.add(new Blast(x, z, t0));
        // Debris and embers fly out under gravity and bounce.
        for (int i = 0; i < 26; i++) {
            final String kind = i % 2 == 1 ? "ember" : i % 4 == 0 ? "debrisMetal" : "debris";
            final float a = rnd.nextFloat() * 2 * PI, s = rnd.nextFloat() * 2.4f + 1.2f;
            final Fx f = spawn(kind, x, 0.26f, z,
                    (float) Math.cos(a) * s, rnd.nextFloat() * 3.0f + 2.5f, (float) Math.sin(a) * s,
                    t0, rnd.nextFloat() * 0.5f + 0.9f);
            if (f == null) continue;
            f.grav = true;
            f.spin = 10f;
            f.size = kind.equals("ember") ? rnd.nextFloat() * 0.04f + 0.04f : rnd.nextFloat() * 0.6f + 0.7f;
        }
        for (int i = 0; i < 9; i++) puff(x, z, t0 + i * 0.09f);
    }

    /** Most particles alive at once. */
    private static final int FX_CAP = 220;

    /**
     * Nothing is spawned once more than FX_CAP particles are alive. A retired model of the same
     * kit name is reused when the pool has one; it keeps its last tint and opacity, so callers set
     * what they need. The root node's name is overwritten with the kit name so recycle() knows
     * which pool to return it to.
     */
    private Fx spawn(String geo, float x, float y, float z, float vx, float vy, float vz, float t0, float life) {
        if (fx.size() > FX_CAP) return null;
        List<Obj> l = spare.get(geo);
        final Obj o = l != null && !l.isEmpty() ? l.remove(l.size() - 1) : fxObj(geo);
        if (o == null) return null;
        final Fx f = new Fx();
        f.obj = o;
        f.x = x;
        f.y = y;
        f.z = z;
        f.vx = vx;
        f.vy = vy;
        f.vz = vz;
        f.t0 = t0;
        f.life = life;
        fx.add(f);
        o.name[0] = geo; // retired particles return to their own pool
        return f;
    }

    /**
     * Each kit name keeps at most 40 spare models; the rest are dropped.
     */
    private void recycle(Fx f) {
        final String geo = f.obj.name[0];
        List<Obj> l = spare.get(geo);
        if (l == null) spare.put(geo, l = new ArrayList<>());
        if (l.size() < 40) l.add(f.obj);
    }

    /**
     * The sparks are tinted 1.6 times brighter than the source colour. They fly out at 0.7..1.6
     * horizontally and 1.0..2.2 upward, fall under gravity and last 0.6 s.
     */
    private void sparks(float x, float z, float[] tint, int n) {
        final float[] hot = {tint[0] * 1.6f, tint[1] * 1.6f, tint[2] * 1.6f};
        for (int i = 0; i < n; i++) {
            final float a = rnd.nextFloat() * 2 * PI, s = rnd.nextFloat() * 0.9f + 0.7f;
            final Fx f = spawn("spark", x, 0.26f, z, (float) Math.cos(a) * s,
                    1.0f + rnd.nextFloat() * 1.2f, (float) Math.sin(a) * s, now, 0.6f);
            if (f == null) continue;
            f.grav = true;
            f.size = rnd.nextFloat() * 0.04f + 0.05f;
            f.obj.tint(hot);
        }
    }

    /**
     * Starts within 0.1 of (x, z), drifts up at 0.7, and grows over 1.4 s. Puffs whose t0 lies
     * ahead wait in effects() until their time comes.
     */
    private void puff(float x, float z, float t0) {
        final Fx f = spawn("puff", (rnd.nextFloat() - 0.5f) * 0.2f + x, 0.26f,
                (rnd.nextFloat() - 0.5f) * 0.2f + z,
                (rnd.nextFloat() - 0.5f) * 0.2f, 0.7f, (rnd.nextFloat() - 0.5f) * 0.2f, t0, 1.4f);
        if (f == null) return;
        f.grow = true;
        f.rz = rnd.nextFloat() * 6.283f;
    }

    /**
     * One particle: its model, position, velocity, rotation angles and spin rate, base size, start
     * time and life in seconds. grav adds gravity and floor bounce; grow enlarges it over its
     * life.
     */
    private static final class Fx {
        Obj obj;
        float x, y, z, vx, vy, vz, rx, ry, rz, spin, size = 1f, t0, life;
        boolean grav, grow;
    }

    /**
     * u below 0 means the particle has not started yet. Motion is stepped with dt each frame.
     * Gravity is 6 units/s². At y = 0.2 a falling particle bounces, keeping 35% of its vertical
     * speed and 60% of its horizontal speed. Particles with transparent material fade (growing
     * ones start at half opacity); opaque ones shrink to nothing instead. Growing ones reach 3.2
     * times their size.
     */
    private void effects(float t, float dt, List<W3Scene.Mesh> opaque) {
        for (final Iterator<Fx> it = fx.iterator(); it.hasNext(); ) {
            final Fx f = it.next();
            final float u = (t - f.t0) / f.life;
            if (u < 0) continue;
            if (u >= 1) { it.remove(); recycle(f); continue; }
            if (f.grav) f.vy -= 6.0f * dt;
            f.x += f.vx * dt;
            f.y += f.vy * dt;
            f.z += f.vz * dt;
            if (f.grav && f.y < 0.19999999f) { // bounce off the floor
                f.y = 0.19999999f;
                f.vy *= -0.35f;
                f.vx *= 0.6f;
                f.vz *= 0.6f;
            }
            f.rx += f.spin * dt;
            f.ry += f.spin * 0.7f * dt;
            // Transparent particles fade out; opaque ones shrink away.
            final W3Scene.Mat fm = f.obj.firstMat();
            float s = f.size * (f.grow ? 2.2f * u + 1f : 1f);
            if (fm != null && fm.tr) f.obj.opacity((f.grow ? 0.5f : 1f) * (1 - u));
            else s *= 1 - u;
            f.obj.at(f.x, f.y, f.z, f.rx, f.ry, f.rz, Math.max(0.001f, s));
            f.obj.emit(opaque);
        }
    }

    // ----------------------------------------------------------------- fog
    private static final class FogCell {
        /**
         * a is the cell's eased fog amount, 0..1, and ph a random phase for its drift. The cloud
         * arrays hold per-cloud offset, height, scale and turn.
         */
        Obj shade;
        final Obj[] cloud = new Obj[2];
        final float[] cy = new float[2];
        final float[] cs = new float[2];
        final float[] crz = new float[2];
        final float[] cx = new float[2];
        final float[] cz = new float[2];
        float a, ph;
    }

    /**
     * Fog mode only. Each cell's amount moves 6% of the way toward its fog state every frame, so
     * reveals and hides fade rather than pop. Cells below 0.01 are skipped. With full-quality fog,
     * two counter-rotating clouds are drawn; otherwise one, enlarged 1.2 times.
     */
    private void fog(GameRules.Board gs, float t, List<W3Scene.Mesh> opaque) {
        if (!gs.mode.equals("fog")) return;
        if (fog == null) fog = makeFog(gs);
        final float dim = dark ? 0.75f : 0.45f;
        for (int r = 0; r < gs.rows; r++)
            for (int c = 0; c < gs.cols; c++) {
                final FogCell fg = fog[r][c];
                fg.a += ((float) (gv.fogged(r, c) ? 1 : 0) - fg.a) * 0.06f; // ease toward the fog state
                if (fg.a < 0.01f) continue;
                final float[] p = cellToWorld(gs, r, c);
                final float bx = (float) Math.cos(t * 0.18f + fg.ph) * 0.12f,
                        bz = (float) Math.sin(t * 0.15f + fg.ph) * 0.1f;
                // A dark plane over the cell, and clouds drifting above it.
                if (fg.shade != null) {
                    fg.shade.at(bx * 0.75f + p[0], 0.175f, p[1] + 0.65f * bz, -PI / 2, 0, 0, 1.15f);
                    fg.shade.opacity(fg.a * dim);
                    fg.shade.emit(opaque);
                }
                final int nc = Quality.fullFog() ? 2 : 1;
                for (int i = 0; i < nc; i++) {
                    final Obj o = fg.cloud[i];
                    if (o == null) continue;
                    fg.crz[i] += (i == 0 ? 1 : -1) * 0.0006f;
                    o.at(p[0] + bx + fg.cx[i], fg.cy[i], p[1] + bz + fg.cz[i],
                            -PI / 2, 0, fg.crz[i], fg.cs[i] * (nc == 2 ? 1f : 1.2f));
                    o.opacity(fg.a * 0.92f);
                    o.emit(opaque);
                }
            }
    }

    /**
     * Cells start in their current fog state, so a new match shows no fade. Cloud models cycle
     * through three kinds by (r*7 + c*3 + i) % 3, which varies neighbouring cells. Each cloud gets
     * a random scale of 2.1..2.9, a turn, a small offset and a height of about 1.1, or about 1.28
     * for the upper cloud.
     */
    private FogCell[][] makeFog(GameRules.Board gs) {
        final FogCell[][] a = new FogCell[gs.rows][gs.cols];
        final float[] milk = dark ? rgb(0xD4DCF0) : WHITE;
        for (int r = 0; r < gs.rows; r++)
            for (int c = 0; c < gs.cols; c++) {
                final FogCell fg = new FogCell();
                fg.ph = rnd.nextFloat() * 6;
                fg.a = gv.fogged(r, c) ? 1f : 0f; // start in the current fog state
                fg.shade = fxObj("fogShade");
                for (int i = 0; i < 2; i++) {
                    final Obj o = fxObj("cloud" + (r * 7 + c * 3 + i) % 3);
                    fg.cloud[i] = o;
                    fg.cs[i] = rnd.nextFloat() * 0.8f + 2.1f;
                    fg.crz[i] = rnd.nextFloat() * 6.283f;
                    fg.cx[i] = (rnd.nextFloat() - 0.5f) * 0.3f;
                    fg.cz[i] = (rnd.nextFloat() - 0.5f) * 0.3f;
                    // The second cloud rides above the first.
                    fg.cy[i] = i * 0.18f + 1.1f + rnd.nextFloat() * 0.1f;
                    if (o != null) o.tint(milk);
                }
                a[r][c] = fg;
            }
        return a;
    }

    // --------------------------------------------------------- move markers
    /** The pooled ring at index i, rebuilt when a different kind is wanted. */
    private Obj ring(int i, String kind) {
        while (rings.size() <= i) rings.add(null);
        // Slots are created lazily. A slot holding a ring of another kind is rebuilt, so
        // alternating kinds at the same index rebuild each time.
        final Obj o = rings.get(i);
        if (o != null && kind.equals(ringKind.get(o))) return o;
        final Obj n = fxObj(kind);
        rings.set(i, n);
        if (n != null) ringKind.put(n, kind);
        return n;
    }

    /**
     * One ring index runs through setup spots, goal picks and erasable walls, so each ring drawn
     * this frame takes its own pooled slot in that order. Move dots and the dragged-wall ghost use
     * their own models.
     */
    private void markers(GameRules.Board gs, float t, List<W3Scene.Mesh> opaque) {
        int ri = 0;
        if (gs.phase.equals("setup")) { // free starting spots
            final float[] c = rgb(dark ? 0xE8EEFF : 0x40506A);
            for (int r = 0; r < gs.rows; r++)
                for (int c2 = 0; c2 < gs.cols; c2++) {
                    // Rings mark only starting spots that no pawn occupies.
                    if (!GameRules.isSpot(gs, r, c2) || GameRules.occ(gs, r, c2) >= 0) continue;
                    final Obj o = ring(ri++, "setupRing");
                    if (o == null) continue;
                    final float[] p = cellToWorld(gs, r, c2);
                    o.tint(c);
                    o.opacity(0.5f);
                    o.at(p[0], 0.17f, p[1], -PI / 2, 0, 0, 1f);
                    o.emit(opaque);
                }
        }
        // Cells the viewer may pick as a goal.
        final int me = gv.viewer();
        if (gv.goalPick && me >= 0) {
            final float[] c = rgb(gv.pc(me));
            for (int r = 0; r < gs.rows; r++)
                for (int c2 = 0; c2 < gs.cols; c2++) {
                    if (!GameRules.goalOk(gs, me, r, c2)) continue;
                    final Obj o = ring(ri++, "goalPick");
                    if (o == null) continue;
                    final float[] p = cellToWorld(gs, r, c2);
                    o.tint(c);
                    o.opacity(0.45f);
                    o.at(p[0], 0.17199999f, p[1], -PI / 2, 0, 0, 1f);
                    o.emit(opaque);
                }
        }
        // Rings over the walls the player to move may erase pulse in opacity between 0.3 and 0.9.
        if (gv.eraseLive()) {
            // Walls that can be erased pulse.
            final float[] c = rgb(CARDC[2]);
            final List<Integer> own = GameRules.erasable(gs, gs.turn);
            for (final GameRules.Wall w : gs.walls) {
                if (!own.contains(w.id)) continue;
                final Obj o = ring(ri++, "setupRing");
                if (o == null) continue;
                final float[] p = cellToWorld(gs, w.row, w.column);
                o.tint(c);
                o.opacity(0.6f + 0.3f * (float) Math.sin(t * 6));
                o.at(p[0] + HALF, 0.61f, p[1] + HALF, -PI / 2, 0, 0, 0.8f);
                o.emit(opaque);
            }
        }
        // A dot on every cell the current player can move to.
        if (gv.showMoves()) {
            final float[] c = rgb(gv.pc(gs.turn));
            final float bright = dark ? 1.8f : 1.1f;
            for (int k = 0; k < 3; k++) c[k] *= bright;
            int i = 0;
            for (final GameRules.Move m : GameRules.moves(gs, gs.turn)) {
                while (moveDots.size() <= i) moveDots.add(fxObj("moveDot"));
                // The index advances even when a dot failed to load, so the wave phase stays tied
                // to the move's position in the list.
                final Obj o = moveDots.get(i);
                // A wave running through the dots.
                final float u = 0.5f + 0.5f * (float) Math.sin(t * 4 - i * 0.6f);
                i++;
                if (o == null) continue;
                final float[] p = cellToWorld(gs, m.row, m.column);
                o.tint(c);
                // Writes the placement directly, bypassing at(), so the dot gets no PY lift. It
                // bobs between 0.92 and 0.96 and scales between 0.85 and 1.15.
                setTransform(o.base, p[0], 0.04f * u + 0.91999996f, p[1], 0, 0, 0, 0.85f + 0.3f * u,
                        0.85f + 0.3f * u, 0.85f + 0.3f * u);
                o.emit(opaque);
            }
        }
        // The wall being dragged, drawn over everything.
        final int[] slot = gv.slot;
        final char drag = gv.wallDrag;
        if (drag != '\0' && slot != null) {
            if (ghost == null) {
                ghost = obj("mark", "ghost");
                if (ghost != null) ghost.order(OVER_FOG);
            }
            if (ghost != null) {
                ghost.vis[0] = true;
                final boolean ok = gv.slotOk;
                // The colour shows whether the slot under the finger is allowed: the dark theme
                // uses fixed colours, the light theme the turn colour when allowed.
                ghost.tint(rgb(ok ? dark ? 0x7DFF5A : gv.pc(gs.turn) : dark ? 0xFF3B3B : 0xE0201A));
                final float[] p = cellToWorld(gs, slot[0], slot[1]);
                // In fog mode the ghost is lifted to 1.55 + TOP so it sits above the clouds;
                // otherwise it sits just at TOP.
                ghost.at(p[0] + HALF, (gs.mode.equals("fog") ? SLOT_FOG_Y : -0.02f) + TOP, p[1] + HALF,
                        0, drag == 'v' ? PI / 2 : 0, 0, 1f);
                ghost.emit(opaque);
            }
        }
    }

    // --------------------------------------------------- wall slots in fog
    /** In fog mode, lights up the wall slots around the dragged wall. */
    private void slotDots(GameRules.Board gs, float dt, List<W3Scene.Mesh> opaque) {
        // Fog mode only. Slots within SLOT_REACH cells of the focus light up in the turn colour as
        // three stacked discs drawn in layers OVER_FOG and above. When the drag ends, every target
        // drops to 0, so the dots fade out. Once none is left above 0.01, the focus is cleared and
        // the next drag starts from its own slot.
        if (!gs.mode.equals("fog")) return;
        final int n = (gs.rows - 1) * (gs.cols - 1);
        if (slotA == null || slotA.length != n) {
            slotA = new float[n];
            slotDot = new Obj[n][SLOT_LAYERS.length];
            slotF = null;
        }
        final int[] slot = gv.slot;
        final boolean dragging = gv.wallDrag != '\0' && slot != null;
        if (dragging) {
            // The focus eases toward the slot under the finger.
            final float[] p = cellToWorld(gs, slot[0], slot[1]);
            final float tx = p[0] + HALF, tz = p[1] + HALF;
            // Frame-rate independent easing: at 60 fps, k = 1 - e^(-0.2) ≈ 0.18 of the gap per
            // frame.
            final float k = 1f - (float) Math.exp(-dt * 12f);
            if (slotF == null) slotF = new float[] {tx, tz};
            slotF[0] += (tx - slotF[0]) * k;
            slotF[1] += (tz - slotF[1]) * k;
        }
        if (slotF == null) return;
        final float k = 1f - (float) Math.exp(-dt * 6f);
        final float[] col = rgb(gv.pc(gs.turn));
        boolean any = false;
        for (int r = 0; r < gs.rows - 1; r++) {
            for (int c = 0; c < gs.cols - 1; c++) {
                final int idx = (gs.cols - 1) * r + c;
                final float[] p = cellToWorld(gs, r, c);
                final float x = p[0] + HALF, z = p[1] + HALF;
                // The distance is measured in cells. With no drag, every slot is treated as
                // SLOT_REACH away, so its target strength is 0.
                final float d = dragging ? (float) Math.hypot(x - slotF[0], z - slotF[1]) / STEP : SLOT_REACH;
                final float target = smooth((SLOT_REACH - d) / (SLOT_REACH - SLOT_CORE));
                slotA[idx] += (target - slotA[idx]) * k;
                if (slotA[idx] < 0.01f) continue;
                final float grow = slotA[idx] * 0.35f + 0.75f;
                for (int l = 0; l < SLOT_LAYERS.length; l++) {
                    if (slotDot[idx][l] == null) {
                        slotDot[idx][l] = fxObj("fogShade");
                        if (slotDot[idx][l] != null) slotDot[idx][l].order(l + OVER_FOG);
                    }
                    final Obj o = slotDot[idx][l];
                    if (o == null) continue;
                    o.tint(col);
                    o.opacity(slotA[idx] * SLOT_LAYERS[l][1]);
                    o.at(x, SLOT_FOG_Y + TOP + l * 0.01f, z, -PI / 2, 0, 0, SLOT_LAYERS[l][0] * grow);
                    o.emit(opaque);
                }
                any = true;
            }
        }
        if (!dragging && !any) slotF = null;
    }

    // ------------------------------------------------------------ coordinates
    /** World x, z of a cell centre; the board is centred on the origin. */
    private static float[] cellToWorld(GameRules.Board gs, int r, int c) {
        // For example, on a 9 × 9 board, cell (0, 0) maps to (-4.56, -4.56) and cell (4, 4) to (0,
        // 0). The first value is x from the column, the second z from the row.
        return new float[] {(c - (gs.cols - 1) / 2f) * STEP, (r - (gs.rows - 1) / 2f) * STEP};
    }

    // ------------------------------------------------------------ transforms
    private static void setTransform(float[] m, float tx, float ty, float tz,
                                      float rx, float ry, float rz, float sx, float sy, float sz) {
        // Builds T·Rx·Ry·Rz·S: a point is scaled first, then turned about z, y and x, then moved.
        // Zero angles are skipped.
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, tx, ty, tz);
        if (rx != 0) Matrix.rotateM(m, 0, deg(rx), 1, 0, 0);
        if (ry != 0) Matrix.rotateM(m, 0, deg(ry), 0, 1, 0);
        if (rz != 0) Matrix.rotateM(m, 0, deg(rz), 0, 0, 1);
        Matrix.scaleM(m, 0, sx, sy, sz);
    }

    private static float deg(float r) { return (float) Math.toDegrees(r); }

    /**
     * Smoothstep on x clamped to 0..1. For example, 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float x) {
        final float t = Math.max(0f, Math.min(1f, x));
        return t * t * (3f - t * 2f);
    }

    /**
     * Copies the first three channels and does nothing if either array is null, so materials
     * without a diffuse need no checks.
     */
    private static void set3(float[] dif, float[] c) {
        if (dif != null && c != null) System.arraycopy(c, 0, dif, 0, 3);
    }

    /**
     * The program's uniform names and the material's textures are parallel arrays. True only when
     * the named uniform has a texture bound.
     */
    private static boolean hasTex(W3Scene.Mat m, String uniform) {
        for (int i = 0; i < m.p.names.length; i++)
            if (m.p.names[i].equals(uniform) && m.tex[i] != null) return true;
        return false;
    }

    private static float square(float x) { return x * x; }

    // ---------------------------------------------------------------- colour
    /** Ease-out with a slight overshoot. */
    private static float easeBack(float u) {
        // 0 at u = 0 and 1 at u = 1, overshooting in between. For example, u = 0.8 gives about
        // 1.043.
        u -= 1;
        return 2.6f * u * u * u + 1 + 1.6f * u * u;
    }

    /**
     * Unpacks 0xRRGGBB into 0..1 channels; any alpha byte is ignored.
     */
    private static float[] rgb(int c) {
        return new float[] {((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f};
    }

    /** Scales a colour so its brightest channel is 1. */
    private static float[] pure(float[] c) {
        // For example, (0.5, 0.25, 0) becomes (1, 0.5, 0). Black stays black because k falls back
        // to 1.
        float k = Math.max(c[0], Math.max(c[1], c[2]));
        if (k <= 0) k = 1;
        return new float[] {c[0] / k, c[1] / k, c[2] / k};
    }

    /**
     * Returns a new array, unlike lerp(), which changes its first argument.
     */
    private static float[] mix(float[] a, float[] b, float t) {
        return new float[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /**
     * Moves into toward to by fraction f, in place; f = 1 copies.
     */
    private static void lerp(float[] into, float[] to, float f) {
        for (int k = 0; k < 3; k++) into[k] += (to[k] - into[k]) * f;
    }

    /** Ease a colour toward its target and snap once it is close enough. */
    private static void glide(float[] cur, float[] want, float f) {
        // The snap below 0.004 makes cur exactly equal to want, so callers can compare the arrays
        // to tell when easing has ended.
        lerp(cur, want, f);
        float gap = 0;
        for (int k = 0; k < 3; k++) gap = Math.max(gap, Math.abs(want[k] - cur[k]));
        if (gap < 0.004f) System.arraycopy(want, 0, cur, 0, 3);
    }

    // ---------------------------------------------------------- kit objects
    /** One kit model: a node hierarchy with meshes per node. */
    private final class Obj {
        /**
         * Nodes are stored by index with their parent's index; emit() composes them in index
         * order, so every parent must come before its children in the kit.
         */
        final int n;
        final String[] name;
        final int[] parent;
        final float[][] local, world, extra;
        final boolean[] vis, show;
        /** Per node, its meshes. */
        final List<List<W3Scene.Mesh>> mesh = new ArrayList<>();
        /** The placement of the whole model. */
        final float[] base = W3Scene.identity();
        final float y0;

        /**
         * Every mesh gets a copied material, so tinting or fading one model never touches another.
         * Node 0 is the root: its translation is cleared so at() alone places the model, and its
         * height is kept as y0 for callers that want the kit's own lift.
         */
        Obj(JSONArray nodes) throws JSONException {
            n = nodes.length();
            name = new String[n];
            parent = new int[n];
            local = new float[n][];
            world = new float[n][16];
            extra = new float[n][];
            vis = new boolean[n];
            show = new boolean[n];
            for (int i = 0; i < n; i++) {
                final JSONObject nd = nodes.getJSONObject(i);
                name[i] = nd.optString("name");
                parent[i] = nd.getInt("p");
                local[i] = W3Scene.floatArray(nd.getJSONArray("m"));
                vis[i] = nd.optInt("vis", 1) != 0;
                final List<W3Scene.Mesh> mine = new ArrayList<>();
                final JSONArray per = nd.optJSONArray("d");
                for (int j = 0; per != null && j < per.length(); j++) {
                    final W3Scene.Mesh h = sc.mesh(per.getJSONObject(j));
                    h.mat = h.mat.copy(); // each instance gets its own material
                    mine.add(h);
                }
                mesh.add(mine);
            }
            // The root's height is kept as y0; its translation is cleared.
            y0 = local[0][13];
            local[0][14] = 0;
            local[0][13] = 0;
            local[0][12] = 0;
        }

        /**
         * Index of the first node with that name, or -1.
         */
        int find(String nm) {
            for (int i = 0; i < n; i++) if (nm.equals(name[i])) return i;
            return -1;
        }

        /** A direct child by name. */
        int child(int under, String nm) {
            // Used to find a neon node's "core", so a node of that name elsewhere does not match.
            for (int i = 0; i < n; i++) if (parent[i] == under && nm.equals(name[i])) return i;
            return -1;
        }

        /**
         * The material of the node's first mesh, or null for a node without meshes.
         */
        W3Scene.Mat mat(int part) {
            final List<W3Scene.Mesh> m = mesh.get(part);
            return m.isEmpty() ? null : m.get(0).mat;
        }

        /**
         * The material of the first node that has meshes; effects() uses it to decide between
         * fading and shrinking.
         */
        W3Scene.Mat firstMat() {
            for (final List<W3Scene.Mesh> m : mesh) if (!m.isEmpty()) return m.get(0).mat;
            return null;
        }

        /** Place the whole model. */
        void at(float x, float y, float z, float rx, float ry, float rz, float s) {
            // Adds PY, so heights given by callers are measured from the kit's placement height,
            // and scales uniformly.
            setTransform(base, x, y + PY, z, rx, ry, rz, s, s, s);
        }

        /** Compose the hierarchy and add the visible meshes. */
        void emit(List<W3Scene.Mesh> into) {
            // A node's world matrix is its parent's world (or base) × its local × its extra, if
            // set. The meshes are added by reference with the world matrix copied into their
            // model, so a second emit of the same Obj in one frame rewrites the matrices of the
            // first.
            for (int i = 0; i < n; i++) {
                final int p = parent[i];
                Matrix.multiplyMM(world[i], 0, p < 0 ? base : world[p], 0, local[i], 0);
                if (extra[i] != null) {
                    Matrix.multiplyMM(tmp, 0, world[i], 0, extra[i], 0);
                    System.arraycopy(tmp, 0, world[i], 0, 16);
                }
                // A hidden node hides its children.
                show[i] = vis[i] && (p < 0 || show[p]);
                if (!show[i]) continue;
                for (final W3Scene.Mesh m : mesh.get(i)) {
                    System.arraycopy(world[i], 0, m.model, 0, 16);
                    into.add(m);
                }
            }
        }

        /**
         * Sets the draw layer of every mesh; used to lift the wall ghost and slot discs above the
         * fog.
         */
        void order(int layer) {
            for (final List<W3Scene.Mesh> part : mesh)
                for (final W3Scene.Mesh m : part) m.order = layer;
        }

        /** Opacity relative to the loaded opacity of each material. */
        void fade(float q) {
            // Scales each material's loaded opacity by q, so parts keep their relative
            // transparency. opacity() instead sets every part to the same value.
            for (final List<W3Scene.Mesh> part : mesh)
                for (final W3Scene.Mesh m : part) {
                    final float[] o = m.mat.get("opacity");
                    if (o != null) o[0] = baked(m.mat) * q;
                }
        }

        void opacity(float q) {
            for (final List<W3Scene.Mesh> part : mesh)
                for (final W3Scene.Mesh m : part) {
                    final float[] o = m.mat.get("opacity");
                    if (o != null) o[0] = q;
                }
        }

        /**
         * Sets the diffuse of every part; parts without a diffuse are skipped by set3().
         */
        void tint(float[] rgb) {
            for (final List<W3Scene.Mesh> part : mesh)
                for (final W3Scene.Mesh m : part) set3(m.mat.get("diffuse"), rgb);
        }
    }

    /** A player's pawn model and its animation state. */
    private final class Pawn {
        /**
         * Node roles are found by name: body, lamp, halo, ring, and neon0..2, each with a "core"
         * child. At construction the halo takes the player colour, the ring and the non-core
         * children of neon nodes take the pure hue, and every other node except the neon and core
         * nodes is recoloured with the face. pawns() sets the neon and core colours every frame.
         */
        final Obj obj;
        final String role;
        final float[] col;    // the player's colour
        final int body, halo, lamp, ring;
        final int[] neon = new int[3];
        final int[] core = new int[3];
        final float[][] neonBase = new float[3][];
        /**
         * Row -1 means never placed, so the first movePawn() snaps instead of animating.
         */
        int row = -1, column;     // the last cell seen, for move detection
        float x, z, shownX, shownZ, fx, fz, spin, pop;
        /**
         * mt0 of -1 means no move in progress. sq of -9 puts the last landing far enough back that
         * there is no squash.
         */
        float mt0 = -1, sq = -9;  // move start, squash start
        boolean jump;
        float mdur;

        Pawn(Obj o, String role, int colour, int index, String skin, int shade, float t) {
            this.obj = o;
            this.role = role;
            this.col = rgb(colour);
            body = o.find("body");
            lamp = o.find("lamp");
            halo = o.find("halo");
            ring = o.find("ring");
            final float[] hue = pure(col);
            final float[] light = pure(mix(col, WHITE, 0.2f));
            for (int k = 0; k < 3; k++) {
                neon[k] = o.find("neon" + k);
                core[k] = neon[k] < 0 ? -1 : o.child(neon[k], "core");
                // Layer 1 uses a lighter hue, 20% toward white before normalising; layers 0 and 2
                // use the pure hue.
                neonBase[k] = k == 1 ? light : hue;
            }
            final Gl3.Tex tex = face(shade, colour, index, skin.equals("glass"));
            for (int i = 0; i < o.n; i++) {
                if (i == halo) {
                    set3(o.mat(i).get("diffuse"), col);
                } else if (i != ring && !isAura(i)) {
                    if (!isNeon(i)) {
                        for (W3Scene.Mesh m : o.mesh.get(i)) recolour(m, tex);
                    }
                } else {
                    for (W3Scene.Mesh m : o.mesh.get(i)) set3(m.mat.get("diffuse"), hue);
                }
            }
            // Identity extras on body and ring give pawns() matrices to write spin, squash and
            // ring scale into.
            if (body >= 0) o.extra[body] = W3Scene.identity();
            if (ring >= 0) o.extra[ring] = W3Scene.identity();

            // Pawns appear one after another.
            pop = t + 0.3f + index * 0.15f;
        }

        private boolean isNeon(int i) {
            for (int k = 0; k < 3; k++) if (i == neon[k] || i == core[k]) return true;
            return false;
        }

        /** Children of a neon node other than its core. */
        private boolean isAura(int i) {
            for (int k = 0; k < 3; k++) if (neon[k] >= 0 && obj.parent[i] == neon[k] && i != core[k]) return true;
            return false;
        }

        /**
         * Three kinds of material are handled. With a uTint uniform, the tint takes the player
         * colour, the face goes into uMap and the mesh is flagged glassHide. With both map and
         * emissiveMap textures, both are swapped for the face. Otherwise the diffuse and emissive
         * colours are recoloured by tinted().
         */
        private void recolour(W3Scene.Mesh mesh, Gl3.Tex f) {
            final W3Scene.Mat m = mesh.mat;
            final float[] tint = m.get("uTint");
            if (tint != null) {
                set3(tint, col);
                m.setTex("uMap", f);
                mesh.glassHide = true;
                return;
            }
            if (hasTex(m, "map") && hasTex(m, "emissiveMap")) {
                m.setTex("map", f);
                m.setTex("emissiveMap", f);
                return;
            }
            tinted(m.get("diffuse"));
            tinted(m.get("emissive"));
        }

        /** Replaces the kit's placeholder hue with the player's colour, keeping its brightness. */
        private void tinted(float[] d) {
            // Only colours with red above 0, blue at most 0.01, and green/red within 0.02 of
            // 0.4413 are changed. Their brightness is kept relative to a red of 0.8353: for
            // example, (0.8353, 0.3686, 0) gives k = 1 and becomes exactly the player colour.
            if (d == null || d[0] <= 0 || d[2] > .01f || Math.abs(d[1] / d[0] - .4413f) > .02f) return;
            final float k = d[0] / 0.8353f;
            for (int c = 0; c < 3; c++) d[c] = col[c] * k;
        }
    }
}
