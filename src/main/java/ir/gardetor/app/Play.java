package ir.gardetor.app;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GameView.Host for one game: this phone's seats act through the engine, bots answer on a worker
 * thread, and in a network game each action goes out through the link.
 */
final class Play implements GameView.Host {
    /** Where a network game sends the board after each local action. */
    interface Link { void send(GameRules.Board b); }

    final Main m;
    final GameView gv;
    GameRules.Board b;
    /** This phone's id among b.ids in a network game; null in a local one. */
    String me;
    Link link;
    /** Voice chat in an online game. */
    Voice voice;
    /** True when this phone may start a network game (its admin). */
    boolean admin = true;
    /** Starts the same game again. */
    Runnable again;
    boolean paused;
    float left = -1;
    private boolean busy;
    private int step, lastTurn = -1;
    private final Handler h = new Handler(Looper.getMainLooper());
    private static final ExecutorService BOTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rb-bot"); t.setDaemon(true); return t;
    });

    Play(Main m) { this.m = m; gv = m.gv; }

    void start(GameRules.Board nb) {
        b = nb; paused = false; busy = false; step++;
        gv.host = this;
        gv.veil(false);
        gv.startGame(b);
        lastTurn = b.turn; left = b.timer;
        gv.timer(-1, 1);
        bot();
    }

    /** Starts a network game: this phone plays the seats whose id is me, and sends through link. */
    void network(String me, Link link, boolean admin, Voice voice, Runnable again, GameRules.Board nb) {
        this.me = me; this.link = link; this.admin = admin; this.voice = voice; this.again = again;
        m.ui.removeAllViews();
        start(nb);
    }

    /** Drops the game, and a network game's link with it: timers and bot steps stop. */
    void stop() { b = null; step++; gv.host = null; me = null; link = null; voice = null; admin = true; }

    @Override public boolean isMine(int seat) {
        if (b == null || seat < 0 || seat >= b.players.length) return false;
        if (me == null) return b.players[seat].botLevel == 0;
        return b.ids != null && seat < b.ids.length && me.equals(b.ids[seat]);
    }

    @Override public boolean canAct() {
        return b != null && !paused && !busy && "play".equals(b.phase) && b.winner < 0 && isMine(b.turn);
    }

    @Override public boolean canSeat(int seat) { return b != null && "setup".equals(b.phase) && isMine(seat); }
    @Override public boolean talking(int seat) {
        if (voice == null || b == null || b.ids == null || seat >= b.ids.length) return false;
        for (int uid : voice.talking) if (String.valueOf(uid).equals(b.ids[seat])) return true;
        return false;
    }
    @Override public boolean waitingHost() { return link != null && !admin; }

    @Override public void tick(int dt) {
        if (dt < 0) { m.sfx.tone(dt == -1 ? 520 : 880, 0.04f, 1, 0.05f); return; }
        if (b == null || paused || b.timer <= 0 || !"play".equals(b.phase) || b.winner >= 0
                || b.players[b.turn].botLevel > 0) return;
        left -= dt / 1000f;
        gv.timer(Math.max(0, left), b.timer);
        // In a network game only the late seat's own phone forfeits its turn.
        if (left <= 0 && (link == null || isMine(b.turn))) {
            GameRules.timeout(b);
            after(null);
        }
    }

    @Override public void onMove(GameRules.Move mv) {
        if (!canAct()) return;
        m.sfx.tone(620);
        after(GameRules.doMove(b, mv));
    }

    @Override public void onWall(char o, int r, int c) {
        GameRules.GameEvent e = o == 'x' || !canAct() ? null : GameRules.doWall(b, o, r, c);
        if (e == null) { refuse("اینجا نمی‌شود دیوار گذاشت"); return; }
        m.sfx.tone(330, 0.12f, 1, 0.08f);
        after(e);
    }

    @Override public void onSeat(int seat, int r, int c) {
        if (b == null || !canSeat(seat)) return;
        int at = GameRules.occ(b, r, c);
        if (!GameRules.seat(b, seat, r, c, at >= 0 && canSeat(at))) {
            refuse("مهره فقط روی نقطه‌چین‌های خالی می‌نشیند");
            return;
        }
        m.sfx.tone(520);
        gv.setState(b);
        if (link != null) link.send(b);
    }

    @Override public void onGo() {
        if (b == null || !"setup".equals(b.phase) || waitingHost()) return;
        GameRules.begin(b);
        if (gv.w3 != null) gv.slam();
        m.sfx.tone(440, 0.2f, 0, 0.08f);
        after(null);
    }

    @Override public void onCard(int i) {
        if (!canAct()) return;
        GameRules.Player p = b.players[b.turn];
        if (p.hand != null && i < p.hand.size() && p.hand.get(i) == 2) {
            gv.erasePick = gv.erasePick == i ? -1 : i;
            return;
        }
        card(GameRules.doCard(b, i));
    }

    @Override public void onErase(int wallId) {
        if (!canAct() || gv.erasePick < 0) return;
        int i = gv.erasePick;
        gv.erasePick = -1;
        card(GameRules.doCard(b, i, wallId));
    }

    private void card(GameRules.GameEvent e) {
        if (e == null) { refuse("الان این کارت کار نمی‌کند"); return; }
        m.sfx.tone(990);
        after(e);
    }

    @Override public void onGoal(int r, int c) {
        if (!canAct()) return;
        GameRules.GameEvent e = GameRules.doGoal(b, r, c);
        if (e == null) { refuse("اینجا نمی‌شود"); return; }
        after(e);
    }

    @Override public void onPauseBtn() { if (b != null) m.pause(); }

    private void refuse(String t) {
        gv.banner(t, false);
        m.sfx.tone(180, 0.15f, 2, 0.05f);
    }

    /** A network state arrived: show it without acting on it. */
    void show(GameRules.Board nb) {
        boolean fresh = b == null || !b.gameId.equals(nb.gameId);
        b = nb;
        if (fresh) start(nb); else { gv.setState(b); turned(); }
        if (b.winner >= 0) won();
    }

    /** After every change of the board: judge, redraw, tell, send, and hand on to a bot. */
    void after(GameRules.GameEvent e) {
        busy = false;
        step++;
        if (b.winner < 0 && "play".equals(b.phase) && GameRules.moves(b, b.turn).isEmpty()
                && b.players[b.turn].wallsLeft <= 0) {
            // Every seat is stuck: the likeliest winner takes the game.
            int w = GameRules.likelyWinner(b);
            GameRules.win(b, w >= 0 ? w : b.turn, "");
        }
        b.auto = b.winner < 0 && "play".equals(b.phase) ? GameRules.sureWinner(b) : -1;
        gv.setState(b);
        if (e != null) tell(e);
        for (int s : b.skipped)
            gv.banner(b.players[s].name + " راهی ندارد؛ نوبتش رد شد", false);
        turned();
        if (link != null) link.send(b);
        if (b.winner >= 0) won(); else bot();
    }

    private void turned() {
        if (b.turn != lastTurn) { lastTurn = b.turn; left = b.timer; }
    }

    private void won() {
        gv.timer(-1, 1);
        m.sfx.tone(784, 0.3f, 0, 0.1f);
        final GameRules.Board at = b;
        h.postDelayed(() -> { if (b == at && b != null) m.result(); }, 900);
    }

    private void tell(GameRules.GameEvent e) {
        String who = b.players[e.who].name;
        if (e.win) return;
        if (e.mine) {
            gv.shake();
            gv.banner(e.blast > 0 ? "انفجار " + GameView.fa(e.blast) + " دیوار را برد" : "اوه نه!", false);
        } else if (e.key) gv.banner(who + " کلید را برداشت", false);
        else if (e.gem > 0) gv.banner(who + " یک گنج برداشت", false);
        else if (e.got > 0) gv.banner(who + " کارت «" + GameRules.CARDS[e.got - 1] + "» گرفت", false);
        else if (e.portal) gv.banner("دروازه", false);
        else if (e.jump) gv.banner("پرش", false);
        else if ("goal".equals(e.type)) gv.banner(who + " هدفش را جابه‌جا کرد", false);
        else if ("card".equals(e.type)) {
            String to = e.to >= 0 ? b.players[e.to].name : "";
            String[] says = {who + ": نوبت اضافه!", who + " دو دیوار گرفت", who + " یک دیوار را پاک کرد",
                    to + " یخ زد", to + " یک خانه عقب رفت", "گردباد دو دیوار را برد"};
            gv.banner(says[e.card % 6], false);
        }
    }

    /** A bot's turn: its card and action are worked out on a copy, then applied here. */
    void bot() {
        if (b == null || link != null || busy || paused || !"play".equals(b.phase) || b.winner >= 0
                || b.players[b.turn].botLevel <= 0) return;
        busy = true;
        final int gen = step, t = b.turn;
        final GameRules.Board c = copy(b);
        h.postDelayed(() -> {
            if (gen != step) return;
            BOTS.execute(() -> {
                int card = GameRules.botCard(c, t);
                if (card >= 0 && GameRules.doCard(c, card) == null) card = -1;
                GameRules.Act a = GameRules.botPick(c, t);
                final int k = card;
                h.post(() -> {
                    if (gen != step || b == null) return;
                    // a pause holds the bot; resume asks it again
                    if (paused) busy = false; else apply(t, k, a);
                });
            });
        }, 650);
    }

    private void apply(int t, int card, GameRules.Act a) {
        GameRules.GameEvent e = card >= 0 ? GameRules.doCard(b, card) : null;
        if (e != null) tell(e);
        // A card with a random effect can leave the copy's move out of reach: pick again here.
        GameRules.Move mv = find(t, a);
        if (a != null && a.isMove && mv == null) mv = find(t, a = GameRules.botPick(b, t));
        if (mv != null) { m.sfx.tone(560); e = GameRules.doMove(b, mv); }
        else if (a == null || a.isMove || (e = GameRules.doWall(b, a.orient, a.row, a.column)) == null) GameRules.advance(b);
        else m.sfx.tone(330, 0.12f, 1, 0.08f);
        after(e);
    }

    private GameRules.Move find(int t, GameRules.Act a) {
        if (a != null && a.isMove)
            for (GameRules.Move x : GameRules.moves(b, t)) if (x.row == a.row && x.column == a.column) return x;
        return null;
    }

    /** A deep copy for the bot worker; JSON leaves out the bots' trails, so they are copied here. */
    static GameRules.Board copy(GameRules.Board b) {
        GameRules.Board c = GameRules.fromJson(GameRules.toJson(b));
        for (int i = 0; i < b.players.length; i++) c.players[i].trail = b.players[i].trail.clone();
        return c;
    }

    /** The seat this phone resigns for: the one on turn if it is ours, else our first. */
    int mySeat() {
        if (b == null) return -1;
        if (isMine(b.turn)) return b.turn;
        for (int i = 0; i < b.players.length; i++) if (isMine(i)) return i;
        return -1;
    }

    void resign() {
        int s = mySeat();
        if (s < 0 || b.winner >= 0 || b.players[s].out) return;
        GameRules.eliminate(b, s);
        after(null);
    }
}
