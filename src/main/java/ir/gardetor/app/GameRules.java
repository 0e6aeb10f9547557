/*
 * Runs a multi-player board race in which pawns walk a grid toward goals while players place
 * two-cell walls, with mode variants that add gems, keys, portals, cards, mines, decaying or
 * random walls and secret goals. A Board is built by create and started by begin. After that it
 * changes through doMove, doWall, doGoal, doCard, timeout and eliminate; the first three pass the
 * turn through advance, while a played card leaves the turn with its player. Layered breadth-first
 * searches (dist, reach, pathOf, routeCells) underlie the legality checks, item placement, the
 * winner judge and the bots. Many helpers briefly set walls, positions or key flags on the live
 * board and restore them before returning, so nothing else may use the board while one of them
 * runs. toJson and fromJson carry the whole state across.
 */
package ir.gardetor.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rules engine: board setup, movement, walls, mode items, bots and the JSON
 * shape of the game state.
 */
final class GameRules {
    /**
     * Holds only static members; no instance is ever made.
     */
    private GameRules() {
    }

    // ── content ─────────────────────────────────────────────────────────────

    /** Modes from "fog" onward play on the face layout. */
    static String base(String mode) {
        // ORDER index 5 is "fog", so every mode listed from there on shares the face board:
        // base("mines") gives "face" while base("gems") stays "gems", and a name missing from
        // ORDER comes back unchanged.
        for (int i = 5; i < ORDER.length; i++) if (ORDER[i].equals(mode)) return "face";
        return mode;
    }

    /** Whether two seats are opponents: everyone else, or the other team in 2v2. */
    static boolean foe(Board b, int a, int p) {
        if (a == p) return false;
        // In team mode seats of equal parity are partners, so seats 0 and 2 play against seats 1
        // and 3; in every other mode any other seat is a foe.
        if (b.mode.equals("team")) return (a & 1) != (p & 1);
        return true;
    }

    /**
     * base depends on where "fog" sits in this array, so inserting a name before index 5 changes
     * which modes play on the face layout.
     */
    static final String[] ORDER =
            {"face", "race", "center", "gems", "crumble", "fog", "cards", "portal", "rocks", "team",
                    "blitz", "secret", "mines", "key"};


    /**
     * Each of these four lookups reads a MODES entry laid out as {title, description, min players,
     * max players}; the mode must be a MODES key, because get returns null for any other name and
     * indexing that null throws.
     */
    static String title(String m) {
        return MODES.get(m)[0];
    }

    static String desc(String m) {
        return MODES.get(m)[1];
    }

    /**
     * Player limits are stored as strings and parsed on each call; "team" yields 4 for both min
     * and max.
     */
    static int min(String m) {
        return Integer.parseInt(MODES.get(m)[2]);
    }

    static int max(String m) {
        return Integer.parseInt(MODES.get(m)[3]);
    }

    // ── board shape and walls ───────────────────────────────────────────────

    /** Board size {rows, cols} for a mode, grown for bigger games. */
    static int[] dims(String mode, int n) {
        // Layout follows base, so fog and the other face-derived modes size like face. Race boards
        // are always 13 rows and widen with players: 4 players give {13, max(9, 11)}, a 13×11
        // board, and 6 give 13×15. The last line serves center: 11×11 up to four players, 13×13
        // beyond.
        String b = base(mode);
        if (b.equals("gems")) return n <= 4 ? new int[]{9, 9} : new int[]{11, 11};
        if (b.equals("face") || b.equals("crumble")) return n <= 2 ? new int[]{9, 9} : new int[]{11, 11};
        if (b.equals("race")) return new int[]{13, Math.max(9, 2 * n + 3)};
        return n <= 4 ? new int[]{11, 11} : new int[]{13, 13};
    }

    /** Walls dealt per mode and game size. */
    static int wallsFor(String m, int n) {
        // Bigger games deal fewer walls each. For race, 2 players get 10, 3 get 8, 4 get 7, 5 get
        // 6 and 6 or more get 5; the final line again serves center.
        String b = base(m);
        if (b.equals("gems")) return n < 3 ? 8 : (n < 5 ? 6 : 5);
        if (b.equals("crumble")) return n == 2 ? 8 : 6;
        if (b.equals("face")) return n == 2 ? 10 : (n == 3 ? 8 : 7);
        if (b.equals("race")) return n < 3 ? 10 : (n < 4 ? 8 : (n < 5 ? 7 : (n < 6 ? 6 : 5)));
        return n < 3 ? 8 : (n < 5 ? 7 : (n < 7 ? 6 : 5));
    }

    /** The wall allotment range [min, default, max] for a game shape. */
    static int[] wallRange(String m, int n) {
        int d = wallsFor(m, n);
        // The minimum is half the default rounded up but never below 2, and the maximum is one and
        // a half times it rounded but never above 20. A default of 7 gives [4, 7, 11], since
        // ceil(3.5) = 4 and round(10.5f) = 11.
        return new int[]{Math.max(2, (int) Math.ceil(d * 0.5)), d, Math.min(20, Math.round(d * 1.5f))};
    }

    /** A wall allotment at an offset from the default — clamped to its range. */
    static int wallCount(String m, int n, int delta) {
        // delta shifts the default and the result is clamped to the range: with a default of 7, a
        // delta of +6 asks for 13 but yields 11, and -5 yields 4.
        int[] r = wallRange(m, n);
        return Math.max(r[0], Math.min(r[2], r[1] + delta));
    }

    /** Whether a cell is a legal starting seat. */
    static boolean isSpot(Board b, int r, int c) {
        // Race seats lie anywhere on the bottom row, and face and crumble seats on any edge cell
        // but the four corners. All other seats lie on the diamond of cells whose Manhattan
        // distance to the centre equals mid(rows); on an 11×11 board that diamond touches the
        // middle of each edge.
        boolean edge = r == 0 || c == 0 || r == b.rows - 1 || c == b.cols - 1;
        boolean corner = (r == 0 || r == b.rows - 1) && (c == 0 || c == b.cols - 1);
        String base = base(b.mode);
        if (base.equals("race")) return r == b.rows - 1;
        if (base.equals("face") || base.equals("crumble")) return edge && !corner;
        return Math.abs(r - mid(b.rows)) + Math.abs(c - mid(b.cols)) == mid(b.rows);
    }

    static void setGoal(Board b, Player p) {
        // Every goal kind is cleared first, so afterwards exactly one of gem, cell, row or column
        // is set; isGoal and toJson test them in that order. The branches below compare the exact
        // mode, not base, so crumble and every face-derived mode other than secret fall through to
        // the row or column opposite the seat's edge.
        p.gCellC = p.gCellR = p.gCol = p.gRow = -1;
        p.gGem = false;
        if (b.mode.equals("secret")) {
            // The secret goal is a random cell on the opposite edge, with mid drawn from 1 to
            // min(rows, cols) - 2 so it never lands on a corner; a seat on the bottom row, for
            // example, gets row 0 at column mid.
            int mid = RND.nextInt(Math.min(b.rows, b.cols) - 2) + 1;
            if (p.row == b.rows - 1) {
                p.gCellR = 0;
                p.gCellC = mid;
            } else if (p.row == 0) {
                p.gCellR = b.rows - 1;
                p.gCellC = mid;
            } else if (p.column == 0) {
                p.gCellR = mid;
                p.gCellC = b.cols - 1;
            } else {
                p.gCellR = mid;
                p.gCellC = 0;
            }
        } else if (b.mode.equals("race")) p.gRow = 0;
        else if (b.mode.equals("center")) {
            p.gCellR = mid(b.rows);
            p.gCellC = mid(b.cols);
        } else if (b.mode.equals("gems")) p.gGem = true;
        else if (p.row == b.rows - 1) p.gRow = 0;
        else if (p.row == 0) p.gRow = b.rows - 1;
        else if (p.column == 0) p.gCol = b.cols - 1;
        else p.gCol = 0;
    }

    /** Default starting seats for a mode and player count. */
    static int[][] defaultSeats(String mode, int n, int rows, int cols) {
        String b = base(mode);
        int[][] s = new int[n][];
        if (b.equals("race")) {
            for (int i = 0; i < n; i++) {
                // Spreads race pawns evenly along the bottom row. With 3 players on 9 columns, col
                // = round((i + 1) * 10 / 4) - 1, which gives columns 2, 4 and 7, because
                // Math.round takes 2.5 to 3 and 7.5 to 8.
                int col = Math.round((i + 1) * (cols + 1f) / (n + 1)) - 1;
                s[i] = new int[]{rows - 1, col};
            }
            return s;
        }
        // Midpoints of the four edges, named by the side they sit on.
        int[] down = {rows - 1, mid(cols)};
        int[] left = {mid(rows), 0};
        int[] up = {0, mid(cols)};
        int[] right = {mid(rows), cols - 1};
        if (b.equals("face") || b.equals("crumble")) {
            // Two players face each other from bottom and top; more take bottom, left, top and
            // right in that order, cut to n.
            return Arrays.copyOf(n == 2 ? new int[][]{down, up} : new int[][]{down, left, up, right}, n);
        }
        // Collects the diamond that isSpot allows, using mid(rows) as the centre on both axes,
        // which matches the square boards that dims gives these modes.
        final int m = mid(rows);
        List<int[]> spots = new ArrayList<>();
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                if (Math.abs(r - m) + Math.abs(c - m) == m) spots.add(new int[]{r, c});
        // Sorting by angle orders the diamond from the bottom-middle cell through the left, top
        // and right sides.
        Collections.sort(spots, new Comparator<int[]>() {
            public int compare(int[] a, int[] b) {
                return Double.compare(angle(a, m), angle(b, m));
            }
        });
        // Takes evenly spaced cells around the sorted diamond. An 11×11 board has 20 diamond
        // cells, so four players get indices 0, 5, 10 and 15 (bottom, left, top, right) and three
        // get 0, round(6.67) = 7 and round(13.33) = 13.
        for (int i = 0; i < n; i++)
            s[i] = spots.get(Math.round(spots.size() * i / (float) n) % spots.size());
        return s;
    }

    private static double angle(int[] cell, int mid) {
        // atan2 of the (row, column) offsets is π/2 for the bottom-middle cell, so subtracting π/2
        // puts that cell at 0; the values then grow toward the left, top and right cells. Adding
        // 4π before the modulo keeps the result in [0, 2π).
        double a = Math.atan2(cell[0] - mid, cell[1] - mid) - Math.PI / 2;
        return (a + 4 * Math.PI) % (2 * Math.PI);
    }

    /** Whether a cell is {@code p}’s current goal in board {@code b} (a key first in key mode). */
    static boolean isGoal(Board b, Player p, int r, int c) {
        // Until a player holds a key, every key cell counts as its goal, so dist, pathOf and the
        // bots all head for the nearest key first.
        if (b.keys != null && !p.key) return cellIn(b.keys, r, c);
        if (p.gGem) {
            for (int[] g : b.gems) if (g[0] == r && g[1] == c) return true;
            return false;
        }
        // gCellR >= 0 marks a single-cell goal; otherwise the goal is row gRow if that is set, and
        // failing both, column gCol.
        if (p.gCellR >= 0) return r == p.gCellR && c == p.gCellC;
        if (p.gRow >= 0) return r == p.gRow;
        return c == p.gCol;
    }

    /** Step budget for the exhaustive wall search in worstDist. */
    static final int SURE_BUDGET = 9000;

    static Board create(String mode, String[] names, int[] levels, String[] ids, int adjust,
                        int perTurn, int[][] seats, int first) {
        // Same as the full create with no requested colours, so every colour is drawn at random.
        return create(mode, names, levels, ids, adjust, perTurn, seats, first, null);
    }

    /** Deal player colors: honor requested colors, fill the rest at random. */
    static int[] colors(int[] requested, int n) {
        // Works in two passes. The first gives each seat its requested colour when that colour
        // lies in 0..7 and no earlier seat took it; the second draws the rest at random from the
        // unused colours. With requested {3, 3}, seat 0 gets 3 and seat 1 a random one of the
        // other seven; past eight seats the palette is used up and i % 8 repeats colours.
        int[] col = new int[n];
        boolean[] used = new boolean[8];
        for (int i = 0; i < n; i++) {
            int c = requested != null && i < requested.length ? requested[i] : -1;
            if (c >= 0 && c < 8 && !used[c]) {
                col[i] = c;
                used[c] = true;
            } else col[i] = -1;
        }
        for (int i = 0; i < n; i++) {
            if (col[i] >= 0) continue;
            List<Integer> left = new ArrayList<>();
            for (int c = 0; c < 8; c++) if (!used[c]) left.add(c);
            int pick = left.isEmpty() ? i % 8 : left.get(RND.nextInt(left.size()));
            col[i] = pick;
            used[pick] = true;
        }
        return col;
    }

    static Board create(String mode, String[] names, int[] levels, String[] ids, int adjust,
                        int perTurn, int[][] seats, int first, int[] requested) {
        // Board size, wall count and default seats all follow from the number of names; levels and
        // ids are per-seat arrays indexed the same way, and a null levels array makes every seat
        // human.
        int n = names.length;
        int[] d = dims(mode, n);
        int walls = wallCount(mode, n, adjust);
        // Blitz fixes the timer at 10 whatever perTurn asks for; a negative first picks the
        // starting seat at random.
        int timer = mode.equals("blitz") ? 10 : perTurn;
        int t = first >= 0 ? first : RND.nextInt(n);
        Board b = new Board();
        b.mode = mode;
        b.rows = d[0];
        b.cols = d[1];
        b.timer = timer;
        b.turn = t;
        b.first = t;
        // Each wall grid has one slot per interior crossing point, (rows - 1) × (cols - 1), and 0
        // means no wall.
        b.hWalls = new int[b.rows - 1][b.cols - 1];
        b.vWalls = new int[b.rows - 1][b.cols - 1];
        // The game id is the absolute value of a random long, written in base 36.
        b.gameId = Long.toString(Math.abs(RND.nextLong()), 36);
        // Supplied seats are used only when there is exactly one per player.
        if (seats == null || seats.length != n)
            seats = defaultSeats(mode, n, b.rows, b.cols);
        b.players = new Player[n];
        for (int i = 0; i < n; i++) {
            Player p = new Player();
            p.row = seats[i][0];
            p.column = seats[i][1];
            p.wallsLeft = walls;
            p.name = names[i];
            p.botLevel = levels == null ? 0 : levels[i];
            // Bots get shades 1 to 5 by seat index (seat 5 wraps back to 1), and humans get 0.
            p.shade = p.botLevel > 0 ? i % 5 + 1 : 0;
            // setGoal reads the seat just assigned, so it must run after row and column are set.
            setGoal(b, p);
            b.players[i] = p;
        }
        int[] col = colors(requested, n);
        for (int i = 0; i < n; i++) b.players[i].col = col[i];
        b.ids = ids;
        // Gem mode needs 3 gems to win, starts with one gem in the centre and adds a second with
        // more than two players; spawnGem measures distances from the pawns, so it has to run
        // after they are placed.
        if (mode.equals("gems")) {
            b.target = 3;
            b.gems = new ArrayList<>();
            b.gems.add(new int[]{mid(b.rows), mid(b.cols)});
            if (n > 2) spawnGem(b);
        }
        if (mode.equals("key")) {
            b.keys = new ArrayList<>();
            // Three keys on the middle row serve only as a start: begin discards them and lays the
            // same number again on far cells for the final seats.
            b.keys.add(new int[]{mid(b.rows), 1});
            b.keys.add(new int[]{mid(b.rows), mid(b.cols)});
            b.keys.add(new int[]{mid(b.rows), b.cols - 2});
        }
        if (mode.equals("portal")) {
            b.ports = new ArrayList<>();
            // Each portal entry {r1, c1, r2, c2} links two pads across the board; on 11×11 these
            // are (2,1) with (8,9) and (2,9) with (8,1).
            b.ports.add(new int[]{2, 1, b.rows - 3, b.cols - 2});
            b.ports.add(new int[]{2, b.cols - 2, b.rows - 3, 1});
        }
        if (mode.equals("cards")) {
            b.cards = new ArrayList<>();
            // Hands start empty and three cards are dealt, though spawnCard can leave one out if
            // all its random tries fail.
            for (Player p : b.players) p.hand = new ArrayList<>();
            spawnCard(b);
            spawnCard(b);
            spawnCard(b);
        }
        if (mode.equals("mines")) {
            b.mines = new ArrayList<>();
            b.boom = new ArrayList<>();
            // Mines laid now are thrown away and laid again in begin.
            layMines(b);
        }
        return b;
    }

    /** Start play: mines and keys are laid afresh for the final seats. */
    static void begin(Board b) {
        // Seats can still change during setup through seat, and farCell places items by pawn
        // positions and goals. Mines and keys are therefore laid afresh here for the final seats,
        // while the boom list is kept as it is.
        b.phase = "play";
        if (b.mines != null) {
            b.mines = new ArrayList<>();
            layMines(b);
        }
        if (b.keys != null) {
            int n = b.keys.size();
            b.keys = new ArrayList<>();
            for (int i = 0; i < n; i++) placeKey(b);
        }
    }

    /** Mines held at once: more on the bigger boards. */
    static int mineCount(Board b) {
        // Mine mode plays on face boards, so two-player 9×9 games hold 8 mines and the larger
        // 11×11 games hold 10.
        return b.rows <= 9 ? 8 : 10;
    }

    /** Keep the field topped up to its target. */
    static void layMines(Board b) {
        // Stops at the target count or as soon as placeMine finds no cell, so a crowded board
        // cannot loop forever.
        while (b.mines.size() < mineCount(b) && placeMine(b)) {
        }
    }

    /** Deepest free cell — far from everyone, far from the rest of the field. */
    static int[] farCell(Board b, List<int[]> others) {
        // Collects one distance map per standing player; a cell's depth is its distance from the
        // nearest of them.
        List<int[]> reach = new ArrayList<>();
        for (int p : actives(b)) reach.add(reach(b, p));
        // Item, mine and spent-mine cells are excluded as well as occupied ones.
        List<int[]> keep = itemCells(b);
        if (b.mines != null) keep.addAll(b.mines);
        if (b.boom != null) keep.addAll(b.boom);
        int[] best = null;
        double bestS = -1;
        // Only interior cells are scanned, so the border rows and columns are never chosen.
        for (int r = 1; r < b.rows - 1; r++)
            for (int c = 1; c < b.cols - 1; c++) {
                // goalOfAny keeps a key or mine off any standing player's finish cell.
                if (occ(b, r, c) >= 0 || cellIn(keep, r, c) || goalOfAny(b, r, c)) continue;
                // den is the shortest distance any standing player has to the cell; a cell that no
                // one can reach is skipped.
                int den = Integer.MAX_VALUE;
                for (int[] d : reach) {
                    int v = d[r * b.cols + c];
                    if (v >= 0 && v < den) den = v;
                }
                if (den == Integer.MAX_VALUE) continue;
                // near is the Manhattan distance to the closest cell in others, plus one; when
                // others is empty it stays MAX_VALUE and the score is den alone.
                int near = Integer.MAX_VALUE;
                for (int[] o : others)
                    near = Math.min(near, Math.abs(o[0] - r) + Math.abs(o[1] - c));
                if (near != Integer.MAX_VALUE) near++;
                // The jitter stays below 0.5, so it only breaks ties between equal integer parts.
                // A cell 4 from the nearest pawn with a mine 2 away scores min(4, 3) plus jitter,
                // and loses to any cell whose minimum is 4.
                double s = Math.min(den, near) + RND.nextDouble() * 0.5;
                if (s > bestS) {
                    bestS = s;
                    best = new int[]{r, c};
                }
            }
        // Null when no interior cell qualifies.
        return best;
    }

    static boolean placeMine(Board b) {
        // Reports whether a mine was added; layMines stops on false.
        int[] c = farCell(b, b.mines);
        if (c != null) b.mines.add(c);
        return c != null;
    }

    /** A fresh key on a far free cell that is no one's goal. */
    static void placeKey(Board b) {
        // When farCell finds no cell the key is not replaced, so the number of keys on the board
        // drops by one.
        int[] c = farCell(b, b.keys);
        if (c != null) b.keys.add(c);
    }

    private static boolean goalOfAny(Board b, int r, int c) {
        // Out players are ignored. The key flag is forced true so that isGoal reports the final
        // goal rather than the key cells, which would otherwise count every key as a goal; the
        // flag is restored at once.
        for (Player p : b.players) {
            if (p.out) continue;
            boolean had = p.key;
            if (b.keys != null) p.key = true;
            boolean goal = isGoal(b, p, r, c);
            p.key = had;
            if (goal) return true;
        }
        return false;
    }

    /**
     * Only the first two entries are compared, so this also works on three-entry card cells; a
     * null list contains nothing.
     */
    static boolean cellIn(List<int[]> list, int r, int c) {
        if (list == null) return false;
        for (int[] x : list) if (x[0] == r && x[1] == c) return true;
        return false;
    }

    static int cellAt(List<int[]> list, int r, int c) {
        // Index of the first entry at (r, c), or -1 when none matches or the list is null.
        if (list == null) return -1;
        for (int i = 0; i < list.size(); i++)
            if (list.get(i)[0] == r && list.get(i)[1] == c) return i;
        return -1;
    }

    /** Portal hop for a cell, as a flat index (itself when no portal). */
    static int hop(Board b, int fl) {
        // A cell on either pad maps to the other pad: on 11×11, flat 2 * 11 + 1 = 23 maps to 8 *
        // 11 + 9 = 97. The first portal that matches wins.
        if (b.ports != null) {
            int r = fl / b.cols, c = fl % b.cols;
            for (int[] p : b.ports) {
                if (r == p[0] && c == p[1]) return p[2] * b.cols + p[3];
                if (r == p[2] && c == p[3]) return p[0] * b.cols + p[1];
            }
        }
        return fl;
    }

    static void spawnCard(Board b) {
        // Makes up to 80 tries at random interior cells that hold no pawn and no card. A card is
        // stored as {row, column, card id} with the id indexing CARDS; if every try fails, no card
        // appears.
        for (int tries = 0; tries < 80; tries++) {
            int r = RND.nextInt(b.rows - 2) + 1;
            int c = RND.nextInt(b.cols - 2) + 1;
            if (occ(b, r, c) < 0 && !cellIn(b.cards, r, c)) {
                b.cards.add(new int[]{r, c, RND.nextInt(CARDS.length)});
                return;
            }
        }
    }

    // ── walls and movement ──────────────────────────────────────────────────

    static boolean hAt(Board b, int r, int c) {
        // hWalls[r][c] is a horizontal wall below row r spanning columns c and c + 1. Out-of-range
        // anchors read as no wall, so callers can probe c - 1 or r - 1 without bounds checks.
        return r >= 0 && c >= 0 && r < b.rows - 1 && c < b.cols - 1 && b.hWalls[r][c] != 0;
    }

    /**
     * vWalls[r][c] is a vertical wall right of column c spanning rows r and r + 1, and
     * out-of-range anchors again read as empty.
     */
    static boolean vAt(Board b, int r, int c) {
        return r >= 0 && c >= 0 && r < b.rows - 1 && c < b.cols - 1 && b.vWalls[r][c] != 0;
    }

    /** Whether a wall or the board edge stops a step by (dr, dc). */
    static boolean blocked(Board b, int r, int c, int dr, int dc) {
        int nr = r + dr, nc = c + dc;
        // Leaving the board counts as blocked, so no caller needs its own edge test.
        if (nr < 0 || nc < 0 || nr >= b.rows || nc >= b.cols) return true;
        // A horizontal wall at (r, c) cuts the down-steps from (r, c) and (r, c + 1), so a step
        // down from (r, c) checks anchors c and c - 1; a wall at (3, 4) cuts (3,4)-(4,4) and
        // (3,5)-(4,5). The last line serves dc == -1.
        if (dr == 1) return hAt(b, r, c) || hAt(b, r, c - 1);
        if (dr == -1) return hAt(b, r - 1, c) || hAt(b, r - 1, c - 1);
        if (dc == 1) return vAt(b, r, c) || vAt(b, r - 1, c);
        return vAt(b, r, c - 1) || vAt(b, r - 1, c - 1);
    }

    static int dist(Board b, int p) {
        // Counts steps from the player to its nearest goal cell by breadth-first layers: 0 when it
        // already stands on one, -1 when none is reachable. Other pawns never block, and stepping
        // onto a portal pad costs one step and lands on the paired pad.
        Player pl = b.players[p];
        final int cols = b.cols;
        boolean[] vis = new boolean[b.rows * cols];
        int start = pl.row * cols + pl.column;
        vis[start] = true;
        // q and next swap each layer; each cell is enqueued at most once, so rows * cols slots are
        // enough.
        int[] q = new int[b.rows * cols];
        int[] next = new int[b.rows * cols];
        q[0] = start;
        int size = 1, d = 0;
        while (size > 0) {
            int ns = 0;
            for (int i = 0; i < size; i++) {
                int cur = q[i];
                int r = cur / cols, c = cur % cols;
                // The goal is tested when a cell is taken from the queue, so d is that cell's
                // layer.
                if (isGoal(b, pl, r, c)) return d;
                for (int[] dir : DIRS) {
                    if (blocked(b, r, c, dir[0], dir[1])) continue;
                    int fl = hop(b, (r + dir[0]) * cols + (c + dir[1]));
                    if (!vis[fl]) {
                        vis[fl] = true;
                        next[ns++] = fl;
                    }
                }
            }
            d++;
            int[] tmp = q;
            q = next;
            next = tmp;
            size = ns;
        }
        return -1;
    }

    /** Distances from a player to every cell, -1 unreachable (itself 0). */
    static int[] reach(Board b, int p) {
        // The same layered search without a goal test. Each step is replaced by its hop target, so
        // a pad cell is marked only when reached through its partner pad, never by stepping onto
        // it directly.
        Player pl = b.players[p];
        final int cols = b.cols;
        int[] dist = new int[b.rows * cols];
        Arrays.fill(dist, -1);
        int start = pl.row * cols + pl.column;
        dist[start] = 0;
        int[] q = new int[b.rows * cols];
        int[] next = new int[b.rows * cols];
        q[0] = start;
        int size = 1, d = 0;
        while (size > 0) {
            // d is raised before a layer expands, so the start's neighbours get 1 while the start
            // keeps 0.
            d++;
            int ns = 0;
            for (int i = 0; i < size; i++) {
                int cur = q[i];
                int r = cur / cols, c = cur % cols;
                for (int[] dir : DIRS) {
                    if (blocked(b, r, c, dir[0], dir[1])) continue;
                    int fl = hop(b, (r + dir[0]) * cols + (c + dir[1]));
                    if (dist[fl] < 0) {
                        dist[fl] = d;
                        next[ns++] = fl;
                    }
                }
            }
            int[] tmp = q;
            q = next;
            next = tmp;
            size = ns;
        }
        return dist;
    }

    /** Standing player index at a cell, -1 empty. */
    static int occ(Board b, int r, int c) {
        // Out players are skipped, so eliminated pawns never block; if two pawns share a cell, the
        // lower seat is returned.
        for (int i = 0; i < b.players.length; i++) {
            Player pl = b.players[i];
            if (!pl.out && pl.row == r && pl.column == c) return i;
        }
        return -1;
    }

    /** Legal moves for a player: adjacent steps and straight/diagonal jumps. */
    static List<Move> moves(Board b, int p) {
        // Candidates follow DIRS order, and add drops any cell already listed.
        Player pl = b.players[p];
        List<Move> list = new ArrayList<>();
        for (int[] d : DIRS) {
            if (blocked(b, pl.row, pl.column, d[0], d[1])) continue;
            int nr = pl.row + d[0], nc = pl.column + d[1];
            int occ = occ(b, nr, nc);
            if (occ < 0) {
                add(list, nr, nc, false);
                continue;
            }
            // Jumps straight over the neighbour when no wall or edge lies behind it and the
            // landing cell is empty; blocked already rules out landing off the board.
            if (!blocked(b, nr, nc, d[0], d[1])
                    && occ(b, nr + d[0], nc + d[1]) < 0) {
                add(list, nr + d[0], nc + d[1], true);
                continue;
            }
            // Otherwise the jump turns to either side of the blocking pawn: left and right of it
            // for a vertical step, above and below it for a horizontal one.
            int[][] side = d[0] != 0 ? new int[][]{{0, -1}, {0, 1}}
                    : new int[][]{{-1, 0}, {1, 0}};
            for (int[] s : side) {
                if (blocked(b, nr, nc, s[0], s[1])) continue;
                if (occ(b, nr + s[0], nc + s[1]) < 0) add(list, nr + s[0], nc + s[1], true);
            }
        }
        // With more than two players a pawn can be boxed in; it may then slide straight through
        // exactly two occupied cells to an empty third one. The loop stops at the first empty
        // cell, so steps == 3 with an empty landing means the two cells before it were both
        // occupied.
        if (list.isEmpty() && b.players.length > 2) {
            for (int[] d : DIRS) {
                int r = pl.row, c = pl.column;
                int steps = 0;
                while (steps < 3 && !blocked(b, r, c, d[0], d[1])) {
                    r += d[0];
                    c += d[1];
                    steps++;
                    if (occ(b, r, c) < 0) break;
                }
                if (steps == 3 && occ(b, r, c) < 0) add(list, r, c, true);
            }
        }
        return list;
    }

    private static void add(List<Move> list, int r, int c, boolean jump) {
        // A cell reachable two ways keeps its first entry and that entry's jump flag.
        for (Move m : list) if (m.row == r && m.column == c) return;
        list.add(new Move(r, c, jump));
    }

    /** Whether a wall fits and every player keeps a route through. */
    static boolean wallOk(Board b, char o, int r, int c) {
        if (r < 0 || c < 0 || r >= b.rows - 1 || c >= b.cols - 1) return false;
        // A horizontal wall spans columns c and c + 1, so another at c - 1 or c + 1 would overlap
        // it and a vertical wall on the same anchor would cross it; vertical walls mirror this
        // along rows.
        if (o == 'h') {
            if (b.hWalls[r][c] != 0 || hAt(b, r, c - 1) || hAt(b, r, c + 1)
                    || b.vWalls[r][c] != 0) return false;
        } else if (b.vWalls[r][c] != 0 || vAt(b, r - 1, c) || vAt(b, r + 1, c)
                || b.hWalls[r][c] != 0) return false;
        int[][] g = o == 'h' ? b.hWalls : b.vWalls;
        // The wall is placed as 1 only for the checks and cleared at the end; no return comes in
        // between, so the grid is always restored.
        g[r][c] = 1;
        boolean ok = itemsOpen(b);
        // In key mode each standing keyless player must still reach its final goal, tested by
        // pretending it holds a key; the loop below then requires it to reach a key, so both legs
        // of its route stay open.
        if (ok && b.keys != null) {
            for (Player pl : b.players) {
                if (pl.out || pl.key) continue;
                pl.key = true;
                if (dist(b, indexOf(b, pl)) < 0) ok = false;
                pl.key = false;
                if (!ok) break;
            }
        }
        for (int i = 0; ok && i < b.players.length; i++) {
            if (b.players[i].out) continue;
            // In gem mode every standing player must reach every gem, not just the nearest.
            if (b.mode.equals("gems")) {
                int[] ds = reach(b, i);
                boolean all = true;
                for (int[] gm : b.gems) if (ds[gm[0] * b.cols + gm[1]] < 0) {
                    all = false;
                    break;
                }
                if (!all) ok = false;
            } else if (dist(b, i) < 0) ok = false;
        }
        g[r][c] = 0;
        return ok;
    }

    /** A player’s shortest route to its goal (empty = none). */
    static List<int[]> pathOf(Board b, int p) {
        // came holds each cell's predecessor, with the start as its own so that it reads as
        // visited. The route is rebuilt backward, leaves out the start, and is empty when the
        // player already stands on its goal or cannot reach it. With portals, an entry is the pad
        // landed on, so consecutive cells may be far apart.
        Player pl = b.players[p];
        final int cols = b.cols;
        int[] came = new int[b.rows * cols];
        Arrays.fill(came, -1);
        int start = pl.row * cols + pl.column;
        came[start] = start;
        List<Integer> frontier = new ArrayList<>();
        frontier.add(start);
        while (!frontier.isEmpty()) {
            List<Integer> next = new ArrayList<>();
            for (int cur : frontier) {
                int r = cur / cols, c = cur % cols;
                if (isGoal(b, pl, r, c)) {
                    List<int[]> route = new ArrayList<>();
                    while (cur != start) {
                        route.add(0, new int[]{cur / cols, cur % cols});
                        cur = came[cur];
                    }
                    return route;
                }
                for (int[] d : DIRS) {
                    if (blocked(b, r, c, d[0], d[1])) continue;
                    int fl = hop(b, (r + d[0]) * cols + (c + d[1]));
                    if (came[fl] < 0) {
                        came[fl] = cur;
                        next.add(fl);
                    }
                }
            }
            frontier = next;
        }
        return new ArrayList<>();
    }

    /** Route to the nearest key, then on from there to the goal. */
    static List<int[]> homePath(Board b, int p) {
        Player pl = b.players[p];
        // For a keyless player in key mode, pathOf ends at the nearest key. The player is then set
        // on that key with the key flag on for a second search, and its position and flag are
        // restored; the flag must have been false to pass the test. If no goal can be reached from
        // the key, the route ends at the key.
        List<int[]> route = pathOf(b, p);
        if (b.keys != null && !pl.key && !route.isEmpty()) {
            int[] last = route.get(route.size() - 1);
            int sr = pl.row, sc = pl.column;
            pl.row = last[0];
            pl.column = last[1];
            pl.key = true;
            List<int[]> more = pathOf(b, p);
            pl.row = sr;
            pl.column = sc;
            pl.key = false;
            route.addAll(more);
        }
        return route;
    }

    static void spawnGem(Board b) {
        List<Integer> act = actives(b);
        List<int[]> dists = new ArrayList<>();
        for (int p : act) dists.add(reach(b, p));
        List<int[]> cands = new ArrayList<>();
        // Candidate cells are unoccupied, hold no gem and are reachable by every standing player;
        // each is kept as {row, column, spread hi - lo, nearest lo}.
        for (int r = 0; r < b.rows; r++) for (int c = 0; c < b.cols; c++) {
            if (occ(b, r, c) >= 0 || gemAt(b, r, c)) continue;
            int lo = Integer.MAX_VALUE, hi = -1;
            for (int[] d : dists) {
                int v = d[r * b.cols + c];
                if (v < 0) {
                    hi = Integer.MAX_VALUE;
                    break;
                }
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
            if (hi == Integer.MAX_VALUE) continue;
            cands.add(new int[]{r, c, hi - lo, lo});
        }
        // With no candidate no gem is added, so the board can end up holding fewer gems.
        if (cands.isEmpty()) return;
        List<int[]> viable = new ArrayList<>();
        // Cells at least 2 steps from every standing player are preferred, so no one can grab the
        // gem on their next move; if there are none, all candidates stay.
        for (int[] cd : cands) if (cd[3] >= 2) viable.add(cd);
        if (!viable.isEmpty()) cands = viable;
        // The smallest spread is the fairest: a cell at distances 4 and 4 (spread 0) beats one at
        // 3 and 5 (spread 2). Ties are broken at random.
        int best = Integer.MAX_VALUE;
        for (int[] cd : cands) best = Math.min(best, cd[2]);
        List<int[]> pick = new ArrayList<>();
        for (int[] cd : cands) if (cd[2] == best) pick.add(cd);
        int[] w = pick.get(RND.nextInt(pick.size()));
        b.gems.add(new int[]{w[0], w[1]});
    }

    static boolean gemAt(Board b, int r, int c) {
        if (b.gems == null) return false;
        for (int[] g : b.gems) if (g[0] == r && g[1] == c) return true;
        return false;
    }

    static List<Integer> actives(Board b) {
        List<Integer> a = new ArrayList<>();
        // Standing seats in ascending order.
        for (int i = 0; i < b.players.length; i++) if (!b.players[i].out) a.add(i);
        return a;
    }

    static boolean wallFits(Board b, char o, int r, int c) {
        // The same bounds and overlap tests as wallOk but without route checks; the search code
        // uses it and measures routes itself.
        if (r < 0 || c < 0 || r >= b.rows - 1 || c >= b.cols - 1) return false;
        if (o == 'h') {
            return b.hWalls[r][c] == 0 && !hAt(b, r, c - 1) && !hAt(b, r, c + 1)
                    && b.vWalls[r][c] == 0;
        }
        return b.vWalls[r][c] == 0 && !vAt(b, r - 1, c) && !vAt(b, r + 1, c)
                && b.hWalls[r][c] == 0;
    }

    // ── route analysis and race judging ─────────────────────────────────────

    /** Cells on some route to the goal at most {@code slack} steps longer than the shortest. */
    static boolean[] routeCells(Board b, int mover, int slack) {
        Player pl = b.players[mover];
        final int cols = b.cols;
        int size = b.rows * cols;
        // dm runs forward from the mover. dg runs from every goal cell at once; walls block both
        // ways and portals pair both ways, so dg[i] is the distance from cell i to the nearest
        // goal.
        int[] dm = reach(b, mover);
        int[] dg = new int[size];
        Arrays.fill(dg, -1);
        boolean[] out = new boolean[size];
        int[] q = new int[size];
        int n = 0;
        for (int r = 0; r < b.rows; r++)
            for (int c = 0; c < cols; c++)
                if (isGoal(b, pl, r, c)) {
                    dg[r * cols + c] = 0;
                    q[n++] = r * cols + c;
                }
        int d = 1;
        while (n > 0) {
            int[] nq = new int[size];
            int nn = 0;
            for (int i = 0; i < n; i++) {
                int cur = q[i];
                int r = cur / cols, c = cur % cols;
                for (int[] dir : DIRS) {
                    if (blocked(b, r, c, dir[0], dir[1])) continue;
                    int fl = hop(b, (r + dir[0]) * cols + (c + dir[1]));
                    if (dg[fl] < 0) {
                        dg[fl] = d;
                        nq[nn++] = fl;
                    }
                }
            }
            d++;
            q = nq;
            n = nn;
        }
        int r0 = dg[pl.row * cols + pl.column];
        // If the mover cannot reach its goal, no cell is in the zone.
        if (r0 < 0) return out;
        // A cell joins the zone when a route through it costs at most slack extra steps: with a
        // shortest route of 6 and slack 2, a cell 3 from the mover and 5 from the goal gives 8 <=
        // 8, so it is in.
        for (int i = 0; i < size; i++)
            if (dm[i] >= 0 && dg[i] >= 0 && dm[i] + dg[i] <= r0 + slack) out[i] = true;
        return out;
    }

    /** Walls that fit around the mover’s route zone (every cell with portals), deduped. */
    static List<int[]> routeWalls(Board b, int mover, int slack) {
        final int cols = b.cols;
        int size = b.rows * cols;
        boolean[] zone = routeCells(b, mover, slack);
        List<int[]> res = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < size; i++) {
            // With portals every cell is considered, because a hop lets a wall far from the
            // straight route still change it.
            if (!zone[i] && b.ports == null) continue;
            int r = i / cols, c = i % cols;
            // Lists the eight anchors, four horizontal and four vertical, whose wall would border
            // this cell on one of its sides; each entry is {orientation char, row, column}.
            for (int[] key : new int[][]{
                    {'h', r, c}, {'h', r, c - 1}, {'h', r - 1, c}, {'h', r - 1, c - 1},
                    {'v', r, c}, {'v', r - 1, c}, {'v', r, c - 1}, {'v', r - 1, c - 1}}) {
                // sig packs the orientation code with row + 1 and column + 1, so anchors at -1
                // stay non-negative and distinct on boards under 99 columns. Only walls that fit
                // are recorded, so a wall that does not fit is simply tested again when it comes
                // up.
                int sig = key[0] * 10000 + (key[1] + 1) * 100 + (key[2] + 1);
                if (seen.contains(sig)) continue;
                if (wallFits(b, (char) key[0], key[1], key[2])) {
                    seen.add(sig);
                    res.add(key);
                }
            }
        }
        return res;
    }

    /**
     * Longest distance the mover can be forced to under up to {@code places}
     * extra walls near its route; 1_000_000 once the search budget runs out.
     */
    static int worstDist(Board b, int t, int places, int[] spent) {
        int base = dist(b, t);
        // With no walls left to place, or a mover that cannot finish anyway, the current distance
        // stands.
        if (places <= 0 || base < 0) return base;
        // The zone widens with slack places + 1, so each remaining wall can reach the detours the
        // earlier ones create.
        for (int[] k : routeWalls(b, t, places + 1)) {
            // spent is one counter shared by the whole recursion. Once it passes SURE_BUDGET,
            // 1_000_000 is returned and passed straight up by the check below, and judge then
            // gives up on this seat.
            if (++spent[0] > SURE_BUDGET) return 1_000_000;
            char o = (char) k[0];
            if (!wallFits(b, o, k[1], k[2])) continue;
            int[][] g = o == 'h' ? b.hWalls : b.vWalls;
            g[k[1]][k[2]] = 1;
            // A wall that seals the mover scores -1 and never raises the maximum. Only the mover's
            // route is checked here, not other players or items.
            int dc = dist(b, t) < 0 ? -1 : worstDist(b, t, places - 1, spent);
            g[k[1]][k[2]] = 0;
            if (dc > base) base = dc;
            if (base >= 1_000_000) return base;
        }
        return base;
    }

    /** Standing players from the current turn, in turn order. */
    static List<Integer> order(Board b) {
        // With 4 seats, the turn on seat 2 and seat 3 out, the result is [2, 0, 1].
        int n = b.players.length;
        int t = b.turn;
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < n; i++, t = (t + 1) % n)
            if (!b.players[t].out) out.add(t);
        return out;
    }

    /** How many moves the player is away from winning, or -1. */
    static int need(Board b, int p) {
        Player pl = b.players[p];
        // In gem mode a player counts only when one gem short of the target, and then its need is
        // the distance to the nearest gem; otherwise -1 means not about to win, which judge skips.
        if (b.mode.equals("gems")) return b.target - pl.gems == 1 ? dist(b, p) : -1;
        // A keyless player needs the best total over the keys it can reach: steps to the key plus
        // steps from there to the goal. A key 3 away with 5 more to the goal (8) beats one 2 away
        // with 7 more (9); the position is restored after the loop.
        if (b.keys != null && !pl.key) {
            int[] dm = reach(b, p);
            int sr = pl.row, sc = pl.column;
            int best = -1;
            for (int[] k : b.keys) {
                int v = dm[k[0] * b.cols + k[1]];
                if (v < 0) continue;
                pl.row = k[0];
                pl.column = k[1];
                pl.key = true;
                int dh = dist(b, p);
                pl.key = false;
                if (dh >= 0 && (best < 0 || v + dh < best)) best = v + dh;
            }
            pl.row = sr;
            pl.column = sc;
            return best;
        }
        return dist(b, p);
    }

    /** Optimistic number of turns a player needs to finish, or -1. */
    static int soonest(Board b, int t) {
        Player pl = b.players[t];
        int d;
        if (b.mode.equals("gems")) d = dist(b, t);
        else if (b.mode.equals("crumble")) {
            int[][] oh = b.hWalls, ov = b.vWalls;
            b.hWalls = new int[b.rows - 1][b.cols - 1];
            b.vWalls = new int[b.rows - 1][b.cols - 1];
            d = need(b, t);
            b.hWalls = oh;
            b.vWalls = ov;
        } else if (b.mines != null && !b.mines.isEmpty()) {
            int[][] oh = b.hWalls, ov = b.vWalls;
            b.hWalls = copy(oh);
            b.vWalls = copy(ov);
            for (int[] m : b.mines)
                for (int wr = m[0] - 1; wr <= m[0]; wr++)
                    for (int wc = m[1] - 1; wc <= m[1]; wc++)
                        if (wr >= 0 && wc >= 0 && wr < b.rows - 1 && wc < b.cols - 1)
                            b.hWalls[wr][wc] = b.vWalls[wr][wc] = 0;
            d = need(b, t);
            b.hWalls = oh;
            b.vWalls = ov;
        } else if (b.mode.equals("secret") && pl.goalsMade < 2 && pl.gCellR >= 0) {
            int r = pl.gCellR, c = pl.gCellC;
            pl.gCellR = pl.gCellC = -1;
            if ((r == 0 || r == b.rows - 1) && c != 0 && c != b.cols - 1) pl.gRow = r;
            else pl.gCol = c;
            d = dist(b, t);
            pl.gCol = pl.gRow = -1;
            pl.gCellR = r;
            pl.gCellC = c;
        } else {
            d = need(b, t);
        }
        if (d < 0) return -1;
        // A pending extra turn and each held card with id 0 save a turn each: a need of 3 with an
        // extra turn pending and one such card gives 1.
        if (d > 0) {
            if (pl.extra) d--;
            if (pl.hand != null)
                for (int card : pl.hand) if (card == 0) d--;
        }
        // A player already at its goal, or one the extra turns bring below it, still counts as
        // needing one turn.
        return Math.max(1, d);
    }

    /** Items a player can reach within d moves. */
    static int pickups(Board b, int p, int d, List<int[]> items) {
        // A d of -1 counts nothing, since v >= 0 and v <= -1 never hold together.
        int[] dm = reach(b, p);
        int n = 0;
        for (int[] it : items) {
            int v = dm[it[0] * b.cols + it[1]];
            if (v >= 0 && v <= d) n++;
        }
        return n;
    }

    /** Threat to a player's race: {enemy wall power, tempo margin, item-grab flag}. */
    static int[] threat(Board b, int p, List<Integer> act, List<Integer> enemies) {
        // enemies is an output list, filled with the foes in act order.
        int sz = act.size();
        int need = need(b, p);
        int power = 0;
        for (int e : act) if (foe(b, p, e)) {
            enemies.add(e);
            power += b.players[e].wallsLeft;
        }
        // Tempo is counted in plies. The base margin is one round beyond the player count ((1 + sz
        // - 1) * sz, so 4 plies for two players), and center adds a round more, giving 12 for
        // three players.
        int tempo = ((b.mode.equals("center") ? 2 : 1) + sz - 1) * sz;
        boolean grab = false;
        // load counts the cards in enemy hands plus those enemies can reach before this player
        // finishes. Each card adds 2 to power, tempo grows by a round per card plus one, and grab
        // is set when an enemy can pick a card up.
        if (b.cards != null) {
            int nc = 0, g = 0;
            for (int e : enemies) {
                g += pickups(b, e, need, b.cards);
                nc += b.players[e].hand == null ? 0 : b.players[e].hand.size();
            }
            int load = nc + g;
            grab = g > 0;
            power += load * 2;
            tempo += (load + 1) * sz;
        }
        // grab is also set when a keyless enemy can take a key in time, but only while this player
        // still needs one.
        if (b.keys != null && !b.players[p].key)
            for (int e : enemies)
                if (!b.players[e].key && pickups(b, e, need, b.keys) > 0) grab = true;
        // In rocks mode ownerless walls keep appearing, so power grows by half the need, rounded
        // up: a need of 5 adds 3.
        if (b.mode.equals("rocks")) power += (Math.max(0, need) + 1) / 2;
        // Each mine within two spare steps of the route adds a round of tempo, and a pending stun
        // adds another.
        if (b.mines != null && !b.mines.isEmpty()) {
            boolean[] zone = routeCells(b, p, 2);
            for (int[] m : b.mines) if (zone[m[0] * b.cols + m[1]]) tempo += sz;
        }
        if (b.players[p].stun > 0) tempo += sz;
        return new int[]{power, tempo, grab ? 1 : 0};
    }

    /** Finish time as a sortable key: turns needed, then seat order breaks ties. */
    private static long finishKey(List<Integer> order, int who, int d, int n) {
        // Gives the ply on which a player finishing in d turns would move last: d - 1 full rounds
        // of n plies plus its place in order. With order [2, 0, 1], seat 0 needing 2 gets 3 + 1 =
        // 4; an unreachable goal sorts after everything.
        if (d < 0) return 1_000_000_000L;
        return (long) (d - 1) * n + order.indexOf(who);
    }

    private static boolean beats(List<Integer> order, List<Integer> enemies, int[] esoon,
                                 int p, int need, int sz, int tempo) {
        // Every enemy must finish more than tempo plies after p: with p at 4 and tempo 4, an enemy
        // at 8 defeats the claim and one at 9 does not.
        for (int k = 0; k < esoon.length; k++)
            if (finishKey(order, enemies.get(k), esoon[k], sz)
                    <= finishKey(order, p, need, sz) + tempo) return false;
        return true;
    }

    /**
     * Sure winner: wins the race even against the worst placement of up to
     * two enemy walls.
     */
    static int sureWinner(Board b) {
        return judge(b, true);
    }

    /** Likely winner, judged against a greedy enemy wall draft. */
    static int likelyWinner(Board b) {
        return judge(b, false);
    }

    /** The seat judged to win the race from here, or -1. */
    static int judge(Board b, boolean sure) {
        List<Integer> act = order(b);
        // No judgement while the game is over or fewer than two players stand.
        if (act.size() < 2 || b.winner >= 0) return -1;
        int sz = act.size();
        // Seats are tried in turn order, and the first that passes is returned.
        for (int seat : act) {
            int need = need(b, seat);
            if (need < 0) continue;
            List<Integer> enemies = new ArrayList<>();
            int[] th = threat(b, seat, act, enemies);
            if (enemies.isEmpty()) continue;
            int power = th[0], tempo = th[1];
            int na = enemies.size();
            int[] esoon = new int[na];
            for (int i = 0; i < na; i++) esoon[i] = soonest(b, enemies.get(i));
            // The seat must first win the race as it stands, with no new walls, by the tempo
            // margin.
            if (!beats(act, enemies, esoon, seat, need, sz, tempo)) continue;
            // The worst-case wall search runs only when the seat has no key left to fetch and the
            // board has no portals.
            boolean covered = (b.keys == null || b.players[seat].key) && b.ports == null;
            if (sure) {
                // Sure mode rejects a seat whose foes can grab items, and declares a seat with no
                // enemy walls the winner outright. Otherwise it tries every placement of up to two
                // enemy walls and pads the result by two turns per wall.
                if (th[2] == 1) continue;
                if (power == 0) return seat;
                if (power > 2 || !covered) continue;
                int safe = worstDist(b, seat, power, new int[]{0});
                if (safe < 0 || safe >= 1_000_000) continue;
                // safe - dist(b, seat) is how far the walls stretch the route, and it is added to
                // need.
                if (beats(act, enemies, esoon, seat, safe - dist(b, seat) + need + power * 2,
                        sz, tempo)) return seat;
            } else {
                // Likely mode drafts all enemy walls greedily and pads the result by (power + 2) /
                // 3 turns, so 4 walls add 2.
                int safe = greedyDist(b, seat, power);
                if (safe < 0) continue;
                int proj = safe - dist(b, seat) + need;
                if (beats(act, enemies, esoon, seat, proj + (power + 2) / 3, sz, tempo)) return seat;
            }
        }
        return -1;
    }

    private static int[][] copy(int[][] a) {
        // Copies each row, so clearing walls on the copy leaves the live grids alone.
        int[][] o = new int[a.length][];
        for (int i = 0; i < a.length; i++) o[i] = a[i].clone();
        return o;
    }

    /**
     * k is {orientation char, row, column}, as routeWalls produces.
     */
    private static void setW(Board b, int[] k, int v) {
        (k[0] == 'h' ? b.hWalls : b.vWalls)[k[1]][k[2]] = v;
    }

    /** Greedy safe wall drafts: distance after the draft (budget = walls). */
    static int greedyDist(Board b, int t, int budget) {
        List<int[]> applied = new ArrayList<>();
        int cur = dist(b, t);
        int used = 0;
        while (used < budget && cur >= 0) {
            List<int[]> cs = new ArrayList<>();
            // Candidates must pass wallOk, so every player keeps a route as real walls require.
            for (int[] w : routeWalls(b, t, 2)) if (wallOk(b, (char) w[0], w[1], w[2])) cs.add(w);
            int bestSingle = cur, bestPair = cur;
            int[] single = null;
            int[][] pair = null;
            for (int[] w : cs) {
                setW(b, w, 1);
                int d = dist(b, t);
                setW(b, w, 0);
                if (d > bestSingle) {
                    bestSingle = d;
                    single = w;
                }
            }
            // Pairs are tried only with two walls left and at most 80 candidates, which caps the
            // pair tests at 80·79/2; the second wall of each pair is checked with the first
            // already in place.
            if (budget - used >= 2 && cs.size() <= 80) {
                for (int i = 0; i < cs.size(); i++) {
                    setW(b, cs.get(i), 1);
                    for (int j = i + 1; j < cs.size(); j++) {
                        int[] w = cs.get(j);
                        if (!wallOk(b, (char) w[0], w[1], w[2])) continue;
                        setW(b, w, 1);
                        int d = dist(b, t);
                        setW(b, w, 0);
                        if (d > bestPair) {
                            bestPair = d;
                            pair = new int[][]{cs.get(i), w};
                        }
                    }
                    setW(b, cs.get(i), 0);
                }
            }
            // A pair is taken only when its gain beats twice the best single gain: from 6, a
            // single reaching 8 gains 2 while a pair reaching 11 gains 5 > 4, so the pair wins.
            if (pair != null && bestPair - cur > (bestSingle - cur) * 2) {
                for (int[] w : pair) {
                    setW(b, w, 1);
                    applied.add(w);
                }
                used += 2;
                cur = bestPair;
            } else if (single != null) {
                setW(b, single, 1);
                applied.add(single);
                used += 1;
                cur = bestSingle;
            } else break;
        }
        // Every drafted wall is lifted again, leaving the board as it was found.
        for (int[] w : applied) setW(b, w, 0);
        return cur;
    }

    static String voteKey(Board b, int turn) {
        // Built from the turn, the walls on the board and the walls still in hand: turn 2 with 3
        // walls placed and 17 held gives "2:3:17", and placing a wall changes both counts.
        int nw = 0;
        for (Player q : b.players) nw += q.wallsLeft;
        return turn + ":" + b.walls.size() + ":" + nw;
    }

    /** Human seats; eliminated players no longer get a vote. */
    static List<Integer> voters(Board b) {
        // Bots never vote.
        List<Integer> v = new ArrayList<>();
        for (int i = 0; i < b.players.length; i++)
            if (!b.players[i].out && b.players[i].botLevel == 0) v.add(i);
        return v;
    }

    // ── engine ops ──────────────────────────────────────────────────────────

    /** What one action produced. */
    static final class GameEvent {
        String type; // "move" | "wall" | "card" | "goal"
        int who;
        /**
         * win marks an action that ended the game before the turn passed; portal, key and mine
         * report what happened on the landing cell.
         */
        boolean win, jump, portal, key, mine;
        int blast, gem, got;   // blast walls taken · gem count · card drawn (1 + card id)
        int card, to = -1, wall = -1; // played card · target seat · erased wall id
    }

    /** Execute a move, handling goals, gems, keys, portals, mines and cards. */
    static GameEvent doMove(Board b, Move m) {
        // m must come from moves for the seat to move; legality is not checked again here.
        int who = b.turn;
        Player p = b.players[who];
        if (p.botLevel > 0) { // recent cells, newest first, at most four
            int[] tr = new int[Math.min(4, p.trail.length + 1)];
            // Cells are encoded as row * 64 + column, which stays unique on boards narrower than
            // 64 columns; backtrack decodes them the same way.
            tr[0] = p.row * 64 + p.column;
            System.arraycopy(p.trail, 0, tr, 1, tr.length - 1);
            p.trail = tr;
        }
        p.row = m.row;
        p.column = m.column;
        // moves counts every ply, walls and goal moves included; wall ages, rocks timing and the
        // one-card limit all read it.
        b.moves++;
        GameEvent ev = new GameEvent();
        ev.type = "move";
        ev.who = who;
        ev.jump = m.jump;
        if (b.mode.equals("gems")) {
            for (int i = 0; i < b.gems.size(); i++) {
                int[] gm = b.gems.get(i);
                if (gm[0] == p.row && gm[1] == p.column) {
                    b.gems.remove(i);
                    p.gems++;
                    ev.gem = p.gems;
                    // Reaching the target ends the game before advance, so the turn stays with the
                    // winner; otherwise a fresh gem replaces the one taken, and break stops the
                    // scan because the list has changed.
                    if (p.gems >= b.target) {
                        win(b, who, b.target + " گنج");
                        ev.win = true;
                        return ev;
                    }
                    spawnGem(b);
                    break;
                }
            }
        } else {
            int fl = p.row * b.cols + p.column;
            int dest = hop(b, fl);
            // The hop happens only when the paired pad is free; otherwise the pawn stays on the
            // entry pad.
            if (dest != fl && occ(b, dest / b.cols, dest % b.cols) < 0) {
                p.row = dest / b.cols; p.column = dest % b.cols;
                ev.portal = true;
            }
            int ki = b.keys != null && !p.key ? cellAt(b.keys, p.row, p.column) : -1;
            // Taking a key is the whole effect of this landing, so the cell is not also tested as
            // a goal, and a new key is laid elsewhere.
            if (ki >= 0) {
                p.key = true;
                ev.key = true;
                b.keys.remove(ki);
                placeKey(b);
            } else if (isGoal(b, p, p.row, p.column)) {
                // In team mode the reason names the mover and its partner at seat (who + 2) % 4.
                win(b, who, b.mode.equals("team")
                        ? "تیم " + p.name + " و " + b.players[(who + 2) % 4].name : "");
                ev.win = true;
                return ev;
            }
        }
        if (b.mines != null) {
            int mi = cellAt(b.mines, p.row, p.column);
            // The mine moves to the boom list and a new one is laid. The player is stunned, so
            // advance skips its next turn, and walls anchored at rows r - 1..r and columns c -
            // 1..c are removed: for a pawn at (4,4), anchors (3,3), (3,4), (4,3) and (4,4). The
            // loop runs backward because unwall removes by index.
            if (mi >= 0) {
                b.boom.add(b.mines.remove(mi));
                placeMine(b);
                p.stun = 1;
                ev.mine = true;
                for (int i = b.walls.size() - 1; i >= 0; i--) {
                    Wall w = b.walls.get(i);
                    if ((w.row == p.row || w.row == p.row - 1)
                            && (w.column == p.column || w.column == p.column - 1)) {
                        ev.blast++;
                        unwall(b, i);
                    }
                }
            }
        }
        if (b.cards != null) {
            int ci = cellAt(b.cards, p.row, p.column);
            // With three cards in hand the card stays on the board.
            if (ci >= 0 && p.hand != null && p.hand.size() < 3) {
                int[] c = b.cards.remove(ci);
                p.hand.add(c[2]);
                ev.got = c[2] + 1;
                spawnCard(b);
            }
        }
        // The turn passes only after every landing effect has been applied.
        advance(b);
        return ev;
    }

    /** Place a wall for the current player; null if it cannot go there. */
    static GameEvent doWall(Board b, char o, int r, int c) {
        int who = b.turn;
        Player p = b.players[who];
        // A null result leaves the board and the turn untouched.
        if (p.wallsLeft <= 0 || !wallOk(b, o, r, c)) return null;
        (o == 'h' ? b.hWalls : b.vWalls)[r][c] = who + 1;
        // Ids start at 1 because the counter is raised first, and time records the move count
        // before this ply. The grid stores who + 1, so the owner can be recovered and 0 still
        // means empty.
        b.wallSeq++;
        Wall w = new Wall();
        w.orient = o;
        w.row = r;
        w.column = c;
        w.by = who;
        w.time = b.moves;
        w.id = b.wallSeq;
        b.walls.add(w);
        p.wallsLeft--;
        b.moves++;
        advance(b);
        // The event is built after advance, but who was taken before the turn moved.
        GameEvent ev = new GameEvent();
        ev.type = "wall";
        ev.who = who;
        return ev;
    }

    /** Pass to the next standing player, ticking decay clocks. */
    static void advance(Board b) {
        int n = b.players.length;
        int t = b.turn;
        // skipped lists only the seats passed over in this call.
        b.skipped = new ArrayList<>();
        // A pending extra turn is used up here, and the player keeps the turn if it can move or
        // place a wall; decay and rocks wait until the turn really passes.
        if (b.players[t].extra && !b.players[t].out) {
            b.players[t].extra = false;
            if (!moves(b, t).isEmpty() || b.players[t].wallsLeft > 0) return;
        }
        if (b.mode.equals("crumble")) {
            // A crumble wall lasts three plies per standing player, which is three rounds: with
            // two players the life is 6, so a wall placed at move 10 is gone once moves reaches
            // 16.
            int life = actives(b).size() * 3;
            List<Wall> keep = new ArrayList<>();
            for (Wall w : b.walls) {
                if (b.moves - w.time >= life) {
                    (w.orient == 'h' ? b.hWalls : b.vWalls)[w.row][w.column] = 0;
                } else keep.add(w);
            }
            b.walls = keep;
        }
        // Every two rounds, and while fewer than 12 ownerless walls stand, up to 60 random anchors
        // are tried for one legal wall. It gets a nonzero grid value and by = -1, so erasable
        // never offers it.
        if (b.mode.equals("rocks") && b.moves % (actives(b).size() * 2) == 0) {
            int stray = 0;
            for (Wall w : b.walls) if (w.by < 0) stray++;
            if (stray < 12) for (int k = 0; k < 60; k++) {
                int o = RND.nextBoolean() ? 'h' : 'v';
                int r = RND.nextInt(b.rows - 1), c = RND.nextInt(b.cols - 1);
                if (!wallOk(b, (char) o, r, c)) continue;
                (o == 'h' ? b.hWalls : b.vWalls)[r][c] = 'c';
                b.wallSeq++;
                Wall w = new Wall();
                w.orient = (char) o;
                w.row = r;
                w.column = c;
                w.by = -1;
                w.time = b.moves;
                w.id = b.wallSeq;
                b.walls.add(w);
                break;
            }
        }
        // Makes at most one full circle. A stunned player loses its turn and its stun, a player
        // with neither a move nor a wall is passed over, and both are listed in skipped; if no
        // seat qualifies, the circle ends back on the starting seat.
        for (int s = 0; s < n; s++) {
            t = (t + 1) % n;
            Player q = b.players[t];
            if (q.out) continue;
            if (q.stun > 0) { // stunned players miss their turn
                q.stun = 0;
                b.skipped.add(t);
                continue;
            }
            if (!moves(b, t).isEmpty() || q.wallsLeft > 0) break;
            b.skipped.add(t);
        }
        b.turn = t;
    }

    static void win(Board b, int who, String why) {
        // A null reason is stored as an empty string.
        b.winner = who;
        b.why = why == null ? "" : why;
    }

    static void eliminate(Board b, int who) {
        // The last player standing wins; otherwise the turn moves on only if the eliminated player
        // was the one to move.
        b.players[who].out = true;
        List<Integer> act = actives(b);
        if (act.size() == 1) win(b, act.get(0), "بقیه از بازی حذف شدند");
        else if (who == b.turn) advance(b);
    }

    /** Handle the current player running out of time. */
    static void timeout(Board b) {
        int t = b.turn;
        List<Integer> act = actives(b);
        if (b.mode.equals("blitz")) {
            Player pl = b.players[t];
            // Blitz lets a level-2 bot choose for the late player and restores the real level
            // right after. A move is applied with no jump flag, and a missing action or a rejected
            // wall just passes the turn.
            int lvl = pl.botLevel;
            pl.botLevel = 2;
            Act a = botPick(b, t);
            pl.botLevel = lvl;
            if (a != null && a.isMove) doMove(b, new Move(a.row, a.column, false));
            else if (a == null || doWall(b, a.orient, a.row, a.column) == null) advance(b);
        } else if (act.size() <= 2) {
            // With two players standing, the one other than t wins; with more, the late player is
            // eliminated.
            int w = act.get(0) == t ? act.get(act.size() - 1) : act.get(0);
            win(b, w, "وقت " + b.players[t].name + " تمام شد");
        } else eliminate(b, t);
    }

    /** Set a seat’s start; swap displaces whoever stood there. */
    static boolean seat(Board b, int who, int r, int c, boolean swap) {
        // Only a legal seat cell inside the board is accepted.
        if (r < 0 || c < 0 || r >= b.rows || c >= b.cols || !isSpot(b, r, c)) return false;
        int blocker = occ(b, r, c);
        Player me = b.players[who];
        // On a swap the displaced player takes the mover's old cell. Both goals are then
        // recomputed, since goals follow the seat's side, and a secret goal is redrawn at random
        // each time.
        if (blocker >= 0 && blocker != who) {
            if (!swap) return false;
            Player them = b.players[blocker];
            them.row = me.row;
            them.column = me.column;
            setGoal(b, them);
        }
        me.row = r;
        me.column = c;
        setGoal(b, me);
        return true;
    }

    // ── evaluation and bots ─────────────────────────────────────────────────

    /** Static evaluation of a board for one seat. */
    static double evalFor(Board b, int t) {
        List<Integer> act = actives(b);
        int dme = dist(b, t);
        if (b.mode.equals("gems")) {
            // Gem mode scores 12 per gem of lead over the best foe, plus the nearest foe's
            // distance minus one's own, plus 0.3 per wall held.
            double deny = -1e9, gap = 1e9;
            for (int p : act)
                if (foe(b, t, p)) {
                    deny = Math.max(deny, gemScore(b, p));
                    gap = Math.min(gap, dist(b, p));
                }
            if (gemScore(b, t) >= b.target) return 1000;
            return 12 * (gemScore(b, t) - deny) + (gap - dme) + b.players[t].wallsLeft * .3;
        }
        // Otherwise 1000 for one's own finish (or the partner's in team mode) and -1000 for a
        // foe's. Short of that the score is the nearest foe's distance minus one's own plus 0.3
        // per wall and the card value: foe 5, self 3, 4 walls and no cards give 2 + 1.2 = 3.2.
        if (dme == 0) return 1000;
        if (b.mode.equals("team") && dist(b, (t + 2) % 4) == 0) return 1000;
        double nearest = 1e9;
        for (int p : act) if (foe(b, t, p)) {
            int d = dist(b, p);
            if (d == 0) return -1000;
            nearest = Math.min(nearest, d);
        }
        return (nearest - dme) + b.players[t].wallsLeft * .3 + cardWorth(b, t);
    }

    /** Value of the cards held, plus one lying under the player. */
    private static double cardWorth(Board b, int t) {
        Player p = b.players[t];
        if (b.cards == null || p.hand == null) return 0;
        // The card on the current cell counts because simDo does not pick items up, so a simulated
        // move onto a card still shows its 0.8.
        int held = p.hand.size() + (p.hand.size() < 3 && cellIn(b.cards, p.row, p.column) ? 1 : 0);
        return held * 0.8;
    }

    private static int gemScore(Board b, int p) {
        // A gem under the pawn counts as collected for the same reason: simulated moves do not
        // take it.
        return b.players[p].gems + (gemAt(b, b.players[p].row, b.players[p].column) ? 1 : 0);
    }

    /**
     * A move or wall a bot weighs. simDo fills oldRow and oldColumn so the move can be undone, and
     * gain orders the candidates in the pro search.
     */
    static final class Act {
        boolean isMove;
        char orient;
        int row, column, oldRow, oldColumn;
        double gain;
    }

    /** Legal walls beside the first steps of the targets’ routes. */
    static List<Act> wallCands(Board b, List<Integer> targets) {
        // Keys such as "h3,4" drop duplicate anchors while the linked map keeps them in first-seen
        // order.
        Map<String, Act> items = new LinkedHashMap<>();
        for (int t : targets) {
            Player p = b.players[t];
            int r = p.row, c = p.column;
            List<int[]> path = pathOf(b, t);
            // Looks only at the first seven steps of each target's route.
            for (int i = 0; i < Math.min(7, path.size()); i++) {
                int nr = path.get(i)[0], nc = path.get(i)[1];
                int dr = nr - r, dc = nc - c;
                int o = dr == 1 ? 'h' : dr == -1 ? 'h' : 'v';
                // The two anchors whose wall would block the step from (r, c) to (nr, nc),
                // matching blocked: a step down from (3,4) gives horizontal anchors (3,4) and
                // (3,3).
                int[][] segs = dr == 1 ? new int[][]{{r, c}, {r, c - 1}}
                        : dr == -1 ? new int[][]{{r - 1, c}, {r - 1, c - 1}}
                        : dc == 1 ? new int[][]{{r, c}, {r - 1, c}}
                        : new int[][]{{r, c - 1}, {r - 1, c - 1}};
                for (int[] seg : segs) {
                    Act a = new Act();
                    a.orient = (char) o;
                    a.row = seg[0];
                    a.column = seg[1];
                    items.put((char) o + "" + seg[0] + "," + seg[1], a);
                }
                r = nr;
                c = nc;
            }
        }
        List<Act> res = new ArrayList<>();
        // Only walls that pass the full legality check are kept.
        for (Act a : items.values()) if (wallOk(b, a.orient, a.row, a.column)) res.add(a);
        return res;
    }

    static void simDo(Board b, int who, Act a) {
        // Applies just the position, or the wall and its cost: no items, portals, turn change or
        // move count. Each call must be undone by simUndo with the same Act, in reverse order.
        Player p = b.players[who];
        if (a.isMove) {
            a.oldRow = p.row;
            a.oldColumn = p.column;
            p.row = a.row;
            p.column = a.column;
        } else {
            (a.orient == 'h' ? b.hWalls : b.vWalls)[a.row][a.column] = who + 1;
            p.wallsLeft--;
        }
    }

    static void simUndo(Board b, int who, Act a) {
        Player p = b.players[who];
        // Puts the pawn back on the cell simDo saved, or lifts the wall and refunds it.
        if (a.isMove) {
            p.row = a.oldRow;
            p.column = a.oldColumn;
        } else {
            (a.orient == 'h' ? b.hWalls : b.vWalls)[a.row][a.column] = 0;
            p.wallsLeft++;
        }
    }

    static List<Integer> leaders(Board b, int t) {
        // Returns every foe tied at the smallest distance, in ascending seat order.
        List<Integer> threat = new ArrayList<>();
        for (int p : actives(b)) if (foe(b, t, p)) threat.add(p);
        int lo = Integer.MAX_VALUE;
        for (int p : threat) lo = Math.min(lo, dist(b, p));
        List<Integer> who = new ArrayList<>();
        for (int p : threat) if (dist(b, p) == lo) who.add(p);
        return who;
    }

    static double reply(Board b, int t) {
        // Looks one reply ahead: the first leader tries each of its moves and each wall near t's
        // route, and the worst score for t is returned. A decisive position, no leader or no
        // candidate returns the static score.
        double s = evalFor(b, t);
        if (Math.abs(s) >= 1000) return s;
        List<Integer> ls = leaders(b, t);
        if (ls.isEmpty()) return s;
        int v = ls.get(0);
        List<Act> cands = new ArrayList<>();
        for (Move m : moves(b, v)) {
            Act a = new Act();
            a.isMove = true;
            a.row = m.row;
            a.column = m.column;
            cands.add(a);
        }
        if (b.players[v].wallsLeft > 0) cands.addAll(wallCands(b, Collections.singletonList(t)));
        double worst = 1e9;
        for (Act a : cands) {
            simDo(b, v, a);
            double e = evalFor(b, t);
            simUndo(b, v, a);
            if (e < worst) worst = e;
        }
        return worst == 1e9 ? s : worst;
    }

    /** A bot’s chosen action: a move or a wall. */
    static Act botPick(Board b, int t) {
        int level = b.players[t].botLevel;
        if (level == 4) return proPick(b, t);
        List<Move> ms = moves(b, t);
        List<Integer> threat = new ArrayList<>();
        for (int p : actives(b)) if (foe(b, t, p)) threat.add(p);
        // Level 1 places a random candidate wall against any foe 16% of the time, or whenever it
        // cannot move. Otherwise it makes a random move 30% of the time and else takes the move
        // leaving the shortest distance, the first in DIRS order on a tie; with no move and no
        // wall it returns null.
        if (level == 1) {
            if (b.players[t].wallsLeft > 0 && (RND.nextDouble() < .16 || ms.isEmpty())) {
                List<Act> items = wallCands(b, threat);
                if (!items.isEmpty()) return items.get(RND.nextInt(items.size()));
            }
            if (ms.isEmpty()) return null;
            if (RND.nextDouble() < .3) {
                Move m = ms.get(RND.nextInt(ms.size()));
                Act a = new Act();
                a.isMove = true;
                a.row = m.row;
                a.column = m.column;
                return a;
            }
            int best = Integer.MAX_VALUE;
            Act bestA = null;
            for (Move m : ms) {
                Act a = new Act();
                a.isMove = true;
                a.row = m.row;
                a.column = m.column;
                simDo(b, t, a);
                int d = dist(b, t);
                simUndo(b, t, a);
                if (d < best) {
                    best = d;
                    bestA = a;
                }
            }
            return bestA;
        }
        List<Act> acts = new ArrayList<>();
        for (Move m : ms) {
            Act a = new Act();
            a.isMove = true;
            a.row = m.row;
            a.column = m.column;
            acts.add(a);
        }
        if (b.players[t].wallsLeft > 0) {
            // Other levels aim walls at the leaders only, except level 3 and gem mode, which aim
            // at every foe.
            List<Integer> targets = level != 3 && !b.mode.equals("gems") ? leaders(b, t) : threat;
            acts.addAll(wallCands(b, targets));
        }
        if (acts.isEmpty()) return null;
        double best = -1e9;
        List<Act> ties = new ArrayList<>();
        for (Act a : acts) {
            simDo(b, t, a);
            // Level 3 scores each action by the opponent's best reply; the others use the static
            // score.
            double s = level == 3 ? reply(b, t) : evalFor(b, t);
            simUndo(b, t, a);
            // Moves pay the backtrack penalty, and walls cost 0.7 at level 2 and 0.35 otherwise,
            // so a wall has to gain more than that to be chosen.
            s -= a.isMove ? backtrack(b.players[t], a) : (level == 2 ? .7 : .35);
            // Scores within 1e-6 count as tied, and one of the tied actions is picked at random.
            if (s > best + 1e-6) {
                best = s;
                ties.clear();
                ties.add(a);
            } else if (Math.abs(s - best) < 1e-6) ties.add(a);
        }
        return ties.get(RND.nextInt(ties.size()));
    }

    private static final Comparator<Act> BY_GAIN = new Comparator<Act>() {
        public int compare(Act x, Act y) {
            // Sorts by gain, highest first.
            return Double.compare(y.gain, x.gain);
        }
    };

    /**
     * Every candidate a search node considers for one seat: the moves, plus
     * the walls that lengthen the rival’s route more than the mover’s own,
     * best first.
     */
    static List<Act> proActs(Board b, int t, int v, int lim) {
        List<Act> acts = new ArrayList<>();
        for (Move m : moves(b, t)) {
            Act a = new Act();
            a.isMove = true;
            a.row = m.row;
            a.column = m.column;
            simDo(b, t, a);
            // A move's gain is minus the distance left after it, so a move leaving 3 steps ranks
            // above one leaving 5.
            a.gain = -dist(b, t);
            simUndo(b, t, a);
            acts.add(a);
        }
        if (b.players[t].wallsLeft > 0) {
            int vBefore = dist(b, v), tBefore = dist(b, t);
            List<Act> walls = new ArrayList<>();
            for (Act a : wallCands(b, Collections.singletonList(v))) {
                simDo(b, t, a);
                // Net gain is how much the wall stretches the rival's route minus how much it
                // stretches the mover's own: adding 3 to the rival and 1 to self gives 2, less 1
                // for the wall spent. Only positive nets are kept.
                int g = dist(b, v) - vBefore - (dist(b, t) - tBefore);
                simUndo(b, t, a);
                if (g > 0) {
                    a.gain = g - 1; // one point off for the wall spent
                    walls.add(a);
                }
            }
            Collections.sort(walls, BY_GAIN);
            // The number of walls kept comes from PRO_WALLS, indexed by remaining depth.
            acts.addAll(walls.subList(0, Math.min(walls.size(), PRO_WALLS[lim])));
        }
        // Best first, so alpha-beta cuts off earlier.
        Collections.sort(acts, BY_GAIN);
        return acts;
    }

    private static double proEval(Board b, int t, int v) {
        // The rival's remaining walls count against the searcher at the same 0.3 rate at which
        // evalFor credits its own.
        return evalFor(b, t) - b.players[v].wallsLeft * 0.3;
    }

    /**
     * Alpha-beta minimax over the race: the searcher maximizes eval(t), the
     * rival minimizes it.
     */
    static double proSearch(Board b, int t, int v, int side, int depth, double alpha, double beta) {
        double s = proEval(b, t, v);
        // |s| >= 900 catches the ±1000 wins after the small wall adjustments.
        if (depth == 0 || Math.abs(s) >= 900) return s;
        int other = side == t ? v : t;
        // Only t and v take turns; all other pawns stay frozen.
        List<Act> acts = proActs(b, side, other, depth);
        if (acts.isEmpty()) return s;
        double best = side == t ? -1e9 : 1e9;
        for (Act a : acts) {
            simDo(b, side, a);
            double x = proSearch(b, t, v, other, depth - 1, alpha, beta);
            simUndo(b, side, a);
            if (side == t) {
                if (x > best) best = x;
                if (best > alpha) alpha = best;
            } else {
                if (x < best) best = x;
                if (best < beta) beta = best;
            }
            // Once alpha meets beta, the remaining siblings cannot change the result.
            if (alpha >= beta) break;
        }
        return best;
    }

    /** Pro answers the player closest to finishing. */
    static Act proPick(Board b, int t) {
        // The rival is the first leader. Each of the bot's actions is followed by a depth-2 search
        // that starts with the rival, so the rival replies and the bot moves once more; null when
        // there is no foe or no action.
        List<Integer> ls = leaders(b, t);
        if (ls.isEmpty()) return null;
        int v = ls.get(0);
        List<Act> acts = proActs(b, t, v, 3);
        double best = -1e9;
        List<Act> ties = new ArrayList<>();
        for (Act a : acts) {
            simDo(b, t, a);
            double s = proSearch(b, t, v, v, 2, -1e9, 1e9);
            simUndo(b, t, a);
            if (a.isMove) s -= backtrack(b.players[t], a); // don’t re-cross own trail
            if (s > best + 1e-6) {
                best = s;
                ties.clear();
                ties.add(a);
            } else if (Math.abs(s - best) < 1e-6) ties.add(a);
        }
        return ties.isEmpty() ? null : ties.get(RND.nextInt(ties.size()));
    }

    /**
     * Indexed by remaining depth: the root keeps 9 walls, the rival's reply 7 and the follow-up 4.
     * Index 0 is never used, because depth 0 returns first.
     */
    static final int[] PRO_WALLS = {0, 4, 7, 9};

    /** Penalty for stepping onto one of the player’s own recent cells. */
    private static double backtrack(Player p, Act a) {
        // The newest trail cell costs 1.5, then 1.2, 0.9 and 0.6 for older ones, using the same
        // row * 64 + column encoding as doMove.
        for (int i = 0; i < p.trail.length; i++)
            if (p.trail[i] == a.row * 64 + a.column) return 1.5 - i * 0.3;
        return 0;
    }

    static int indexOf(Board b, Player p) {
        // Matches by identity, not by equal fields.
        for (int i = 0; i < b.players.length; i++) if (b.players[i] == p) return i;
        return -1;
    }

    static void unwall(Board b, int idx) {
        // idx is a position in b.walls, not a wall id; wallIndex converts an id to a position.
        Wall w = b.walls.get(idx);
        (w.orient == 'h' ? b.hWalls : b.vWalls)[w.row][w.column] = 0;
        b.walls.remove(idx);
    }

    // ── cards and board items ───────────────────────────────────────────────

    static final String[] CARDS = {"نوبت اضافه", "دو دیوار", "پاک‌کن", "یخ",
            "عقب‌نشینی", "گردباد"};

    /** Grid cells holding items (portal pads, cards, keys). */
    static List<int[]> itemCells(Board b) {
        // Card entries keep their third value, but consumers read only the first two.
        List<int[]> s = new ArrayList<>();
        if (b.ports != null)
            for (int[] p : b.ports) {
                s.add(new int[]{p[0], p[1]});
                s.add(new int[]{p[2], p[3]});
            }
        if (b.cards != null) s.addAll(b.cards);
        if (b.keys != null) s.addAll(b.keys);
        return s;
    }

    /** Whether every standing player can still walk to every item. */
    static boolean itemsOpen(Board b) {
        List<int[]> rest = itemCells(b);
        // With no items there is nothing to reach.
        if (rest.isEmpty()) return true;
        List<int[]> saved = b.ports;
        b.ports = null; // items must be reachable on foot, not through a pad
        boolean open = true;
        // The pads saved above are restored before returning, and no return comes in between.
        for (int p : actives(b)) {
            int[] dm = reach(b, p);
            for (int[] c : rest)
                if (dm[c[0] * b.cols + c[1]] < 0) {
                    open = false;
                    break;
                }
            if (!open) break;
        }
        b.ports = saved;
        return open;
    }

    /** The foe closest to its goal, or -1. */
    static int leader(Board b, int who) {
        // Ignores foes that cannot reach their goal, takes the lowest seat on a tie and gives -1
        // when none remains.
        int best = -1, bd = Integer.MAX_VALUE;
        for (int p : actives(b)) if (foe(b, who, p)) {
            int d = dist(b, p);
            if (d >= 0 && d < bd) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    /** Ids of the enemy walls a player may erase. */
    static List<Integer> erasable(Board b, int who) {
        List<Integer> w = new ArrayList<>();
        // Ownerless rocks walls (by -1) are never included, and in team mode neither are the
        // partner's walls.
        for (Wall x : b.walls) if (x.by >= 0 && foe(b, who, x.by)) w.add(x.id);
        return w;
    }

    /** Erase that most shortens the player’s race: [wall id (-1 none), resulting need]. */
    static int[] bestErase(Board b, int who) {
        // Each candidate is lifted and written back as by + 1, the owner coding doWall uses. The
        // result is {-1, MAX_VALUE} when no removal leaves a reachable need.
        int best = -1, bd = Integer.MAX_VALUE;
        for (Wall x : b.walls) if (x.by >= 0 && foe(b, who, x.by)) {
            int[][] g = x.orient == 'h' ? b.hWalls : b.vWalls;
            g[x.row][x.column] = 0;
            int d = need(b, who);
            g[x.row][x.column] = x.by + 1;
            if (d >= 0 && d < bd) {
                bd = d;
                best = x.id;
            }
        }
        return new int[]{best, bd};
    }

    private static int wallIndex(Board b, int id) {
        // -1 when no wall has that id.
        for (int i = 0; i < b.walls.size(); i++) if (b.walls.get(i).id == id) return i;
        return -1;
    }

    static GameEvent doCard(Board b, int idx) {
        // A target of -1 lets an erase card pick its own wall.
        return doCard(b, idx, -1);
    }

    /** Play one card from the hand. */
    static GameEvent doCard(Board b, int idx, int target) {
        int who = b.turn;
        Player p = b.players[who];
        // A card is refused, with the hand unchanged, when there is no hand, play has not started
        // or is over, a card was already played this ply, or idx is out of range.
        if (p.hand == null || !b.phase.equals("play") || b.winner >= 0
                || p.cardTurn == b.moves + 1 || idx < 0 || idx >= p.hand.size())
            return null;
        int c = p.hand.get(idx);
        GameEvent ev = new GameEvent();
        ev.type = "card";
        ev.who = who;
        ev.card = c;
        // By id: 0 grants an extra turn, used at the next advance; 1 adds two walls; 2 erases an
        // enemy wall; 3 stuns the leading foe; 4 pushes it back; 5 removes up to two random walls.
        if (c == 0) p.extra = true;
        else if (c == 1) p.wallsLeft += 2;
        else if (c == 2) {
            // An explicit target is used as given; otherwise bestErase picks one, and a wall that
            // is not an enemy's is refused.
            int wid = target >= 0 ? target : bestErase(b, who)[0];
            int wi = wallIndex(b, wid);
            if (wi < 0 || !erasable(b, who).contains(wid)) return null;
            ev.wall = wid;
            unwall(b, wi);
        } else if (c == 3) {
            int lead = leader(b, who);
            if (lead < 0) return null;
            b.players[lead].stun = 1;
            ev.to = lead;
        } else if (c == 4) {
            int lead = leader(b, who);
            if (lead < 0) return null;
            Player ld = b.players[lead];
            // Pushes the leader one step to the empty neighbour that lengthens its route the most,
            // never onto its goal and without a portal hop. The card fails when no such neighbour
            // exists.
            int ld0 = dist(b, lead), bd = -1, bl = 0, bk = 0;
            for (int[] k : DIRS) {
                if (blocked(b, ld.row, ld.column, k[0], k[1])) continue;
                if (occ(b, ld.row + k[0], ld.column + k[1]) >= 0) continue;
                ld.row += k[0];
                ld.column += k[1];
                int dd = dist(b, lead);
                boolean at = isGoal(b, ld, ld.row, ld.column);
                ld.row -= k[0];
                ld.column -= k[1];
                if (dd > ld0 && !at && dd > bd) {
                    bd = dd;
                    bl = k[0];
                    bk = k[1];
                }
            }
            if (bd < 0) return null;
            ld.row += bl;
            ld.column += bk;
            ev.to = lead;
        } else if (c == 5) {
            // Removes up to two random walls of any owner, the player's own and rocks walls
            // included.
            int n = Math.min(2, b.walls.size());
            if (n == 0) return null;
            for (int k = 0; k < n; k++) unwall(b, RND.nextInt(b.walls.size()));
        }
        // The card leaves the hand only after its effect succeeded; the turn does not pass.
        p.hand.remove(idx);
        p.cardTurn = b.moves + 1; // at most one card per move
        return ev;
    }

    /** A legal new cell for the secret goal: along the same side, off the corners. */
    static boolean goalOk(Board b, int who, int r, int c) {
        // Only a secret-mode player with a cell goal and fewer than two changes may move it, and
        // never onto the same cell.
        Player p = b.players[who];
        int er = p.gCellR, ec = p.gCellC;
        if (!b.mode.equals("secret") || er < 0 || p.goalsMade >= 2
                || (r == er && c == ec)) return false;
        // A top or bottom goal slides along its row and any other along its column, never onto a
        // corner: on 11 columns, column 1 to 9.
        if ((er == 0 || er == b.rows - 1) && ec != 0 && ec != b.cols - 1)
            return r == er && c >= 1 && c <= b.cols - 2;
        return c == ec && r >= 1 && r <= b.rows - 2;
    }

    /** Move the secret goal (at most twice), using up the turn. */
    static GameEvent doGoal(Board b, int r, int c) {
        int who = b.turn;
        Player p = b.players[who];
        if (!b.phase.equals("play") || b.winner >= 0 || !goalOk(b, who, r, c)) return null;
        int er = p.gCellR, ec = p.gCellC;
        p.gCellR = r;
        p.gCellC = c;
        // The new goal must still be reachable; otherwise the old cell is restored and nothing
        // happens.
        if (dist(b, who) < 0) {
            p.gCellR = er;
            p.gCellC = ec;
            return null;
        }
        // Moving the goal uses up the turn, like a move.
        p.goalsMade++;
        b.moves++;
        advance(b);
        GameEvent ev = new GameEvent();
        ev.type = "goal";
        ev.who = who;
        return ev;
    }

    /** The bot’s card decision: -1 for none, else the hand index to play now. */
    static int botCard(Board b, int who) {
        Player p = b.players[who];
        if (p.hand == null || p.hand.isEmpty() || p.cardTurn == b.moves + 1
                || (p.botLevel < 2 && RND.nextDouble() < 0.5)) return -1;
        int need = need(b, who);
        int lead = leader(b, who);
        // near holds when the leading foe needs no more moves than this player.
        boolean near = lead >= 0 && need(b, lead) <= need;
        // Plays the first card in the hand that qualifies: ids 0 and 1 at once, 2 when the best
        // erase lowers need, 3 and 4 when near, and 5 when near and a wall stands.
        for (int i = 0; i < p.hand.size(); i++) {
            int c = p.hand.get(i);
            if (c == 0 || c == 1) return i;
            if (c == 2) {
                int[] e = bestErase(b, who);
                if (e[0] >= 0 && e[1] < need) return i;
            }
            if ((c == 3 || c == 4) && near) return i;
            if (c == 5 && near && !b.walls.isEmpty()) return i;
        }
        return -1;
    }

    // ── JSON state ──────────────────────────────────────────────────────────

    static JSONObject toJson(Board b) {
        // Checked exceptions from the JSON calls are rethrown unchecked.
        try {
            JSONObject o = new JSONObject();
            o.put("mode", b.mode);
            o.put("R", b.rows);
            o.put("C", b.cols);
            o.put("timer", b.timer);
            o.put("phase", b.phase);
            o.put("turn", b.turn);
            o.put("first", b.first);
            o.put("moves", b.moves);
            o.put("winner", b.winner);
            o.put("auto", b.auto);
            o.put("why", b.why);
            o.put("wid", b.wallSeq);
            o.put("gid", b.gameId);
            // vote and vno are omitted when null, and fromJson reads them back as null.
            if (b.vote != null) o.put("vote", b.vote);
            if (b.vno != null) o.put("vno", b.vno);
            o.put("H", grid(b.hWalls));
            o.put("V", grid(b.vWalls));
            JSONArray walls = new JSONArray();
            for (Wall w : b.walls) {
                JSONObject j = new JSONObject();
                j.put("o", String.valueOf(w.orient));
                j.put("r", w.row);
                j.put("c", w.column);
                j.put("by", w.by);
                j.put("t", w.time);
                j.put("id", w.id);
                walls.put(j);
            }
            o.put("walls", walls);
            JSONArray ps = new JSONArray();
            for (Player p : b.players) {
                JSONObject j = new JSONObject();
                j.put("r", p.row);
                j.put("c", p.column);
                j.put("w", p.wallsLeft);
                j.put("out", p.out);
                j.put("gems", p.gems);
                j.put("name", p.name);
                j.put("av", p.avatar == null ? "" : p.avatar);
                j.put("bot", p.botLevel);
                j.put("col", p.col);
                // Optional player fields are written only when set, matching the defaults fromJson
                // falls back on.
                if (p.stun > 0) j.put("stun", p.stun);
                j.put("sh", p.shade);
                if (p.key) j.put("key", 1);
                if (p.goalsMade > 0) j.put("gm", p.goalsMade);
                if (p.extra) j.put("extra", 1);
                if (p.cardTurn >= 0) j.put("cu", p.cardTurn);
                if (p.hand != null) {
                    JSONArray hand = new JSONArray();
                    for (int c : p.hand) hand.put(c);
                    j.put("hand", hand);
                }
                // The goal object carries exactly one key, in the same priority isGoal uses.
                JSONObject goal = new JSONObject();
                if (p.gGem) goal.put("gem", 1);
                else if (p.gCellR >= 0) goal.put("cell", new JSONArray().put(p.gCellR).put(p.gCellC));
                else if (p.gRow >= 0) goal.put("row", p.gRow);
                else goal.put("col", p.gCol);
                j.put("g", goal);
                ps.put(j);
            }
            o.put("ps", ps);
            if (b.gems != null) {
                JSONArray gs = new JSONArray();
                for (int[] gm : b.gems) gs.put(new JSONArray().put(gm[0]).put(gm[1]));
                o.put("gems", gs);
                o.put("target", b.target);
            }
            if (b.ids != null) {
                JSONArray ia = new JSONArray();
                for (String s : b.ids) ia.put(s);
                o.put("ids", ia);
            }
            if (b.seats != null) {
                JSONArray sa = new JSONArray();
                for (int[] s : b.seats) sa.put(new JSONArray().put(s[0]).put(s[1]));
                o.put("seats", sa);
            }
            // Lists that are null are omitted, so fromJson keeps them null and the mode feature
            // stays off.
            putL(o, "keys", b.keys);
            putL(o, "ports", b.ports);
            putL(o, "cards", b.cards);
            putL(o, "mines", b.mines);
            putL(o, "boom", b.boom);
            if (b.net) o.put("net", 1);
            JSONArray skipped = new JSONArray();
            for (int sk : b.skipped) skipped.put(sk);
            o.put("skipped", skipped);
            return o;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void putL(JSONObject o, String key, List<int[]> list) throws Exception {
        // Every entry of each item is written, so card ids survive.
        if (list == null) return;
        JSONArray a = new JSONArray();
        for (int[] c : list) {
            JSONArray ca = new JSONArray();
            for (int x : c) ca.put(x);
            a.put(ca);
        }
        o.put(key, a);
    }

    private static List<int[]> getL(JSONObject o, String key) {
        // A missing key gives null, the same meaning putL's omission carries.
        JSONArray a = o.optJSONArray(key);
        if (a == null) return null;
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONArray ca = a.optJSONArray(i);
            int[] c = new int[ca.length()];
            for (int j = 0; j < c.length; j++) c[j] = ca.optInt(j);
            out.add(c);
        }
        return out;
    }

    private static JSONArray grid(int[][] g) {
        // Writes the wall grid as nested arrays, row by row.
        JSONArray o = new JSONArray();
        for (int[] row : g) {
            JSONArray r = new JSONArray();
            for (int v : row) r.put(v);
            o.put(r);
        }
        return o;
    }

    static Board fromJson(JSONObject o) {
        Board b = new Board();
        // Defaults mirror the Board constructor: phase "setup", winner and auto -1, and an empty
        // why.
        b.mode = o.optString("mode", "face");
        b.rows = o.optInt("R");
        b.cols = o.optInt("C");
        b.timer = o.optInt("timer");
        b.phase = o.optString("phase", "setup");
        b.turn = o.optInt("turn");
        b.first = o.optInt("first");
        b.moves = o.optInt("moves");
        b.winner = o.optInt("winner", -1);
        b.auto = o.optInt("auto", -1);
        b.why = o.optString("why", "");
        b.wallSeq = o.optInt("wid");
        b.gameId = o.optString("gid", "");
        b.vote = o.optJSONObject("vote");
        b.vno = o.has("vno") ? o.optString("vno") : null;
        // The grids are sized from R and C, and a missing H or V leaves them all zero.
        b.hWalls = new int[b.rows - 1][b.cols - 1];
        b.vWalls = new int[b.rows - 1][b.cols - 1];
        JSONArray h = o.optJSONArray("H"), v = o.optJSONArray("V");
        for (int r = 0; r < b.rows - 1; r++)
            for (int c = 0; c < b.cols - 1; c++) {
                b.hWalls[r][c] = h == null ? 0 : h.optJSONArray(r).optInt(c);
                b.vWalls[r][c] = v == null ? 0 : v.optJSONArray(r).optInt(c);
            }
        JSONArray walls = o.optJSONArray("walls");
        if (walls != null) for (int i = 0; i < walls.length(); i++) {
            JSONObject w = walls.optJSONObject(i);
            Wall x = new Wall();
            // Only the first character of "o" is kept as the orientation.
            x.orient = w.optString("o", "h").charAt(0);
            x.row = w.optInt("r");
            x.column = w.optInt("c");
            x.by = w.optInt("by");
            x.time = w.optInt("t");
            x.id = w.optInt("id");
            b.walls.add(x);
        }
        JSONArray ps = o.optJSONArray("ps");
        b.players = new Player[ps.length()];
        for (int i = 0; i < ps.length(); i++) {
            JSONObject j = ps.optJSONObject(i);
            Player p = new Player();
            p.row = j.optInt("r");
            p.column = j.optInt("c");
            p.wallsLeft = j.optInt("w");
            p.out = j.optBoolean("out");
            p.gems = j.optInt("gems");
            p.name = j.optString("name");
            p.avatar = j.optString("av", "");
            p.botLevel = j.optInt("bot");
            // & 7 keeps the colour in 0..7, and a missing colour defaults to the seat index.
            p.col = j.optInt("col", i) & 7;
            p.stun = j.optInt("stun");
            p.shade = j.optInt("sh");
            // Both flags accept either 1 or true.
            p.key = j.optInt("key") == 1 || j.optBoolean("key");
            p.goalsMade = j.optInt("gm");
            p.extra = j.optInt("extra") == 1 || j.optBoolean("extra");
            // cu defaults to -1, meaning no card played yet; the trail is not stored, so a bot's
            // backtrack memory starts empty.
            p.cardTurn = j.optInt("cu", -1);
            JSONArray hd = j.optJSONArray("hand");
            if (hd != null) {
                p.hand = new ArrayList<>();
                for (int k = 0; k < hd.length(); k++) p.hand.add(hd.optInt(k));
            }
            // A player without a goal object gets one from setGoal, which redraws a secret goal at
            // random.
            JSONObject g = j.optJSONObject("g");
            if (g != null) {
                if (g.has("gem")) p.gGem = true;
                else if (g.has("cell")) {
                    p.gCellR = g.optJSONArray("cell").optInt(0);
                    p.gCellC = g.optJSONArray("cell").optInt(1);
                } else if (g.has("row")) p.gRow = g.optInt("row");
                else p.gCol = g.optInt("col");
            } else setGoal(b, p);
            b.players[i] = p;
        }
        JSONArray gems = o.optJSONArray("gems");
        if (gems != null) {
            b.gems = new ArrayList<>();
            for (int i = 0; i < gems.length(); i++)
                b.gems.add(new int[]{gems.optJSONArray(i).optInt(0), gems.optJSONArray(i).optInt(1)});
            // The gem target defaults to 3, as create sets it.
            b.target = o.optInt("target", 3);
        }
        JSONArray ids = o.optJSONArray("ids");
        if (ids != null) {
            b.ids = new String[ids.length()];
            for (int i = 0; i < ids.length(); i++) b.ids[i] = ids.optString(i);
        }
        JSONArray seats = o.optJSONArray("seats");
        if (seats != null) {
            b.seats = new int[seats.length()][];
            for (int i = 0; i < seats.length(); i++)
                b.seats[i] = new int[]{seats.optJSONArray(i).optInt(0), seats.optJSONArray(i).optInt(1)};
        }
        // Each list stays null when absent, marking the feature off as putL did.
        b.keys = getL(o, "keys");
        b.ports = getL(o, "ports");
        b.cards = getL(o, "cards");
        b.mines = getL(o, "mines");
        b.boom = getL(o, "boom");
        b.net = o.optInt("net") == 1;
        JSONArray skipped = o.optJSONArray("skipped");
        if (skipped != null) for (int i = 0; i < skipped.length(); i++) b.skipped.add(skipped.optInt(i));
        return b;
    }

    static int mid(int n) {
        // Minus binds tighter than shift, so this is (n - 1) >> 1: 9 gives 4, 11 gives 5 and 13
        // gives 6.
        return n - 1 >> 1;
    }

    static final class Player {
        /**
         * stun above 0 makes advance skip the next turn; goalsMade counts secret-goal moves, at
         * most two.
         */
        int row, column, wallsLeft, gems, stun, shade, goalsMade;
        boolean out, key, extra, gGem;
        /**
         * -1 marks a goal kind that is not in use; cardTurn -1 means no card played yet.
         */
        int gRow = -1, gCol = -1, gCellR = -1, gCellC = -1, cardTurn = -1;
        List<Integer> hand;
        String name, avatar = "";
        /**
         * botLevel 0 is a human and 1 to 4 are bot strengths; col is a colour from 0 to 7.
         */
        int botLevel, col;
        /**
         * Up to four recent cells, newest first, kept for bots only.
         */
        int[] trail = new int[0];
    }

    // ── state classes ───────────────────────────────────────────────────────

    static final class Wall {
        /**
         * by is the placing seat, or -1 for a rocks wall; time is the move count at placement,
         * which crumble ages against; id comes from wallSeq.
         */
        int row, column, by, time, id;
        char orient;
    }

    static final class Move {
        int row, column;
        /**
         * jump marks a move that passes over another pawn; it only reaches the event.
         */
        boolean jump;

        Move(int r, int c, boolean j) {
            row = r;
            column = c;
            jump = j;
        }
    }

    static final class Board {
        String mode, phase;
        /**
         * turn is the seat to move and first the opening seat; moves counts plies, winner is -1
         * while play goes on, wallSeq is the last wall id issued, and target is the gem count
         * needed.
         */
        int rows, cols, timer, turn, first, moves, winner, auto, wallSeq, target;
        String gameId;
        String why;
        /**
         * A nonzero slot is a wall: who + 1 for a placed wall, other nonzero values for rocks
         * walls and temporary tests.
         */
        int[][] hWalls, vWalls;
        Player[] players;
        String[] ids;
        int[][] seats;
        List<Wall> walls = new ArrayList<>();
        /**
         * Each list stays null when the mode lacks the feature, and the code tests for null to
         * tell.
         */
        List<int[]> keys, ports, gems, cards, mines, boom;
        /**
         * Seats passed over by the last advance.
         */
        List<Integer> skipped = new ArrayList<>();
        boolean net;
        JSONObject vote;
        String vno;

        /**
         * A fresh board is in setup with no winner.
         */
        Board() {
            phase = "setup";
            why = "";
            winner = -1;
            auto = -1;
        }
    }

    // ── rules content ───────────────────────────────────────

    static final Random RND = new Random();
    /** Four move directions as {row delta, column delta}. */
    static final int[][] DIRS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

    /**
     * Maps each mode name to {title, description, min players, max players}; the linked map keeps
     * insertion order.
     */
    static final Map<String, String[]> MODES = new LinkedHashMap<>();

    static {
        MODES.put("face", new String[]{"روبه‌رو",
                "هر کس به ضلع روبه‌رویش برسد", "2", "4"});
        MODES.put("race", new String[]{"مسابقه",
                "همه از پایین به ردیف بالا", "2", "6"});
        MODES.put("center", new String[]{"خانه‌ی طلایی",
                "همه به سمت خانه‌ی وسط", "2", "8"});
        MODES.put("gems", new String[]{"گنج‌یابی",
                "اولین کسی که ۳ گنج جمع کند", "2", "6"});
        MODES.put("crumble", new String[]{"دیوار موقت",
                "دیوارها بعد از ۳ دور فرو می‌ریزند", "2", "4"});
        MODES.put("fog", new String[]{"مه",
                "فقط دو خانه دورِ مهره‌ات پیداست", "2", "4"});
        MODES.put("cards", new String[]{"کارت جادویی",
                "کارت بردار و هر وقت خواستی رو کن؛ ۶ جادوی مختلف", "2", "4"});
        MODES.put("portal", new String[]{"دروازه",
                "از یک دروازه برو، از جفتش بیرون بیا", "2", "4"});
        MODES.put("rocks", new String[]{"صخره‌ها",
                "هر ۲ دور یک دیوار بی‌صاحب سبز می‌شود", "2", "4"});
        // Team play needs exactly four players.
        MODES.put("team", new String[]{"تیمی ۲ به ۲",
                "یکی از تیم برسد، تیم برده", "4", "4"});
        MODES.put("blitz", new String[]{"برق‌آسا",
                "هر نوبت ۱۰ ثانیه؛ دیر کنی، خودکار حرکت می‌کند", "2", "4"});
        MODES.put("secret", new String[]{"هدف مخفی",
                "هر کس یک خانه‌ی مخفی در ضلع روبه‌رو دارد", "2", "4"});
        MODES.put("mines", new String[]{"مین",
                "روی مین بروی، یک نوبت می‌سوزی؛ مین تازه دورترین جا از مهره‌ها کاشته می‌شود", "2", "4"});
        MODES.put("key", new String[]{"کلید",
                "اول یک کلید بردار، بعد به ردیف روبه‌رو برس", "2", "4"});
    }
}
