/*
 * Runs the friends-on-one-network flow. Hosting starts a GameServer with the bundled page,
 * announces it through Discovery and joins it over loopback, so the host plays through the same
 * WsClient path as every guest. After a connection opens, a hello is sent. Incoming messages are
 * posted to the main looper and routed by handle(): "lobby" refreshes players, config and admin,
 * and "state" either starts or updates the Play board, or returns everyone to the lobby. The
 * fields gone, gen and ws decide whether delayed callbacks still act. leave() tears down the
 * socket, server and discovery in that order.
 */
package ir.gardetor.app;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** A game on the same network: host or join, the lobby, and the game kept in sync. */
final class Lan implements WsClient.Listener, Play.Link {
    /**
     * Reactions travel as an index into this array. Receivers drop any index outside it, so every
     * phone must use the same order.
     */
    static final String[] REACTS = {"👍", "👏", "😂", "😮", "😢", "😡", "🔥", "❤", "آفرین!", "عجله کن!",
            "اوه نه!", "بازی خوبی بود"};
    final Main m;
    /**
     * Runs socket callbacks and the discovery poll on the UI thread, so they can touch views.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    GameServer server;
    Discovery disc;
    WsClient ws;
    String addr;
    JSONArray players = new JSONArray();
    JSONObject cfg = new JSONObject();
    String admin;
    /**
     * playing is true while Play shows a network board. gone is set by leave() and makes pending
     * polls and close handlers do nothing.
     */
    boolean playing, gone;
    private LinearLayout list;
    /**
     * Each screen() raises gen. An older found() loop sees the mismatch and stops, so only one
     * poll loop runs at a time.
     */
    private int gen;

    Lan(Main m) { this.m = m; }

    String me() { return m.myId(); }
    boolean isAdmin() { return me().equals(admin); }

    /** The network screen: host a game, or find one and join it. */
    void screen() {
        // leave() set gone, so it must be cleared here or the new poll loop would exit at once.
        gone = false;
        // The Discovery instance survives repeated visits to this screen and is replaced only
        // after leave() sets it to null.
        if (disc == null) {
            disc = new Discovery(m);
            disc.startListening();
            disc.scan();
        }
        LinearLayout col = m.show();
        m.head(col, "بازی با دوستان", this::leave);
        col.addView(U.text(m, "همه به یک وای‌فای وصل شوند (یا یک نفر هات‌اسپات روشن کند و بقیه به آن وصل شوند). بعد یک نفر «میزبان شو» را بزند؛ بقیه بازی او را در فهرست پایین می‌بینند.",
                13, 0, U.muted()));
        col.addView(U.goButton(m, "میزبان شو", v -> host()), U.lp(U.MATCH, U.WRAP));
        col.addView(U.text(m, "بازی‌های روی همین شبکه", 18, 2, U.ink()));
        list = U.col(m, 8);
        col.addView(list, U.lp(U.MATCH, U.WRAP));
        col.addView(U.text(m, "یا نشانی میزبان را دستی بزن", 14, 1, U.ink()));
        LinearLayout r = U.row(m, 8);
        EditText at = m.field("192.168.1.2:8000");
        at.setTextDirection(View.TEXT_DIRECTION_LTR);
        r.addView(at, U.wlp(1));
        r.addView(U.ghostButton(m, "برو", v -> {
            String[] p = at.getText().toString().trim().split(":");
            int port = -1;   // a port that is no number ends like an address that can't be reached
            try { port = p.length > 1 ? Integer.parseInt(p[1].trim()) : 8000; } catch (NumberFormatException e) { }
            // An empty address joins nothing, and the screen stays as it is.
            if (!p[0].isEmpty()) join(p[0], port);
        }), U.lp(U.dp(90), U.WRAP));
        col.addView(r, U.lp(U.MATCH, U.WRAP));
        found(++gen);
    }

    /** Refreshes the list of hosts heard on this network while the screen is open. */
    private void found(int g0) {
        // Polling stops once the screen is left, once a connection exists, or once a newer
        // screen() has started its own loop.
        if (gone || ws != null || g0 != gen) return;
        list.removeAllViews();
        try {
            // Each entry needs ip and port. A malformed list throws, is logged, and the loop still
            // reschedules below.
            JSONArray a = new JSONArray(disc.foundJson());
            for (int i = 0; i < a.length(); i++) {
                JSONObject g = a.getJSONObject(i);
                String ip = g.getString("ip");
                int port = g.getInt("port");
                list.addView(U.bigButton(m, g.optString("name"), ip + ":" + port, U.MINT, U.I_WIFI,
                        v -> join(ip, port)), U.lp(U.MATCH, U.WRAP));
            }
            if (a.length() == 0)
                list.addView(U.text(m, "در حال گشتن… وقتی کسی روی همین وای‌فای یا هات‌اسپات میزبان شود، اینجا ظاهر می‌شود.",
                        13, 0, U.muted()));
        } catch (Exception e) { Dbg.add("found: " + e); }
        // Re-arms itself every 1.5 s. Only the guard at the top ends the loop.
        h.postDelayed(() -> found(g0), 1500);
    }

    /** Starts the built-in server on this phone, announces it, and joins it. */
    void host() {
        m.sfx.tone(660);
        // Already hosting: reconnect to the running server instead of starting a second one.
        if (server != null) { join("127.0.0.1", server.port); return; }
        String page;
        // The page text is passed to the server. Any read error falls back to the fixed string
        // below.
        try (InputStream in = m.getAssets().open("lan.html")) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // read returns −1 at the end of the stream, and the loop stops on any non-positive
            // count.
            for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
            page = o.toString("UTF-8");
        } catch (Exception e) { page = "<!--NET-->"; }
        GameServer s = new GameServer(page);
        s.owner = me();
        s.hostName = m.myName();
        try {
            // If start fails, server stays null and no beacon is sent, so the next host() tries
            // again from scratch.
            s.start();
        } catch (Exception e) {
            Dbg.add("server: " + e);
            m.toast(e.getMessage());
            fail();
            return;
        }
        server = s;
        // Uses the port read after start, so guests' scans list a reachable name and port.
        disc.startBeacon(m.myName(), s.port);
        join("127.0.0.1", s.port);
    }

    void join(String ip, int port) {
        m.sfx.tone(660);
        // Only one socket at a time: the previous one is closed before being replaced.
        if (ws != null) ws.close();
        addr = ip + ":" + port;
        ws = new WsClient();
        LinearLayout col = m.show();
        m.head(col, "بازی با دوستان", this::leave);
        col.addView(U.text(m, "در حال اتصال به میزبان…", 15, 0, U.ink()));
        // connect returns immediately. The result arrives later through onOpen, onMessage or
        // onClose.
        ws.connect(ip, port, this);
    }

    @Override public void onOpen() {
        // Introduces this phone with its id, name and saved colour index.
        send(Online.o("t", "hello", "id", me(), "name", m.myName(), "color", m.prefs.getInt("color", 0)));
    }

    @Override public void onMessage(String text) {
        // Parsing and handling run on the main thread. Bad JSON or a handler error is logged and
        // that message is dropped.
        h.post(() -> {
            try { handle(new JSONObject(text)); } catch (Exception e) { Dbg.add("lan: " + e); }
        });
    }

    @Override public void onClose() {
        // Holds the socket that was current when the close was reported. If join() or leave()
        // changes ws before the posted step runs, the close is ignored.
        final WsClient was = ws;
        h.post(() -> {
            if (gone || was != ws) return;
            Net.dump();
            ws = null;
            // A connection lost mid-game stops the board before the failure screen appears.
            if (playing) m.play.stop();
            playing = false;
            fail();
        });
    }

    private void fail() {
        LinearLayout col = m.show();
        m.head(col, "بازی با دوستان", this::leave);
        col.addView(U.text(m, "وصل نشد (" + (addr == null ? "" : addr) + "). مطمئن شو میزبان هنوز در همین صفحه است و هر دو گوشی روی یک وای‌فای‌اند. اگر باز هم نشد، داده‌ی موبایل را خاموش کن یا روی گوشی میزبان هات‌اسپات روشن کن و بقیه به آن وصل شوند.",
                14, 0, U.ink()));
        col.addView(U.ghostButton(m, "برگشت", v -> screen()), U.lp(U.MATCH, U.WRAP));
    }

    void handle(JSONObject o) throws Exception {
        switch (o.optString("t")) {
            case "lobby":
                players = o.getJSONArray("players");
                // A missing cfg becomes empty, so later optString and optInt calls fall back to
                // their defaults.
                cfg = o.optJSONObject("cfg") == null ? new JSONObject() : o.getJSONObject("cfg");
                admin = o.isNull("admin") ? null : o.getString("admin");
                // Admin status is refreshed on every lobby message, even during a game.
                m.play.admin = isAdmin();
                // During a game, players, cfg and admin still update, but the lobby screen is not
                // drawn over the board.
                if (!playing) lobby();
                break;
            case "state":
                Object s = o.opt("state");
                // A null or non-object state means the server has gone back to the lobby.
                if (!(s instanceof JSONObject)) {
                    // back to the lobby
                    if (playing) m.play.stop();
                    playing = false;
                    lobby();
                    return;
                }
                GameRules.Board b = GameRules.fromJson((JSONObject) s);
                // The first board sets Play up for network play. Only the admin gets a reset
                // action, which asks the server to reset.
                if (!playing) {
                    playing = true;
                    m.play.network(me(), this, isAdmin(), null, isAdmin() ? () -> send(Online.o("t", "reset")) : null, b);
                    reactButton();
                }
                // Every state after the first only redraws the board.
                m.play.show(b);
                break;
            case "react":
                // A missing r defaults to −1 and is ignored, like any out-of-range index.
                int r = o.optInt("r", -1);
                if (r >= 0 && r < REACTS.length) m.gv.banner(nameOf(o.optString("from")) + ": " + L.t(REACTS[r]), false);
                break;
        }
    }

    /**
     * Linear search of the lobby list. An unknown id gives an empty name.
     */
    String nameOf(String id) {
        for (int i = 0; i < players.length(); i++) {
            JSONObject p = players.optJSONObject(i);
            if (id.equals(p.optString("id"))) return p.optString("name");
        }
        return "";
    }

    /** The lobby: who is here, the host's QR code, and the admin's mode, time and start. */
    void lobby() {
        LinearLayout col = m.show();
        m.head(col, "بازیکن‌های وصل‌شده", this::leave);
        for (int i = 0; i < players.length(); i++) {
            JSONObject p = players.optJSONObject(i);
            String id = p.optString("id"), n = p.optString("name");
            if (id.equals(me())) n += " (تو)";
            if (id.equals(admin)) n += " · میزبان";
            LinearLayout r = U.row(m, 10);
            r.setPadding(U.dp(14), U.dp(10), U.dp(14), U.dp(10));
            U.card(r, 16);
            View dot = new View(m);
            // Masking with 7 keeps the colour index between 0 and 7 whatever a player sent.
            dot.setBackground(U.bg(GameView.PC[p.optInt("color") & 7], 9));
            r.addView(dot, U.lp(U.dp(18), U.dp(18)));
            // Players flagged as not on are greyed. A missing flag counts as on.
            r.addView(U.text(m, n, 15, 1, p.optBoolean("on", true) ? U.ink() : U.muted()), U.wlp(1));
            col.addView(r, U.lp(U.MATCH, U.WRAP));
        }
        String mode = cfg.optString("sel", "face");
        // An unknown mode falls back to "face". start() applies the same fallback, so the lobby
        // shows the mode that start() will deal.
        if (!GameRules.MODES.containsKey(mode)) mode = "face";
        int timer = cfg.optInt("timer", 0);
        // Only the hosting phone has a server, so only it shows the QR code and link.
        if (server != null) {
            String url = "http://" + Net.lanIp() + ":" + server.port + "/";
            Bitmap qr = U.qrBitmap(url, U.dp(200));
            if (qr != null) {
                ImageView iv = new ImageView(m);
                iv.setImageBitmap(qr);
                col.addView(iv, U.lp(U.dp(200), U.dp(200)));
            }
            TextView link = Main.center(U.text(m, url, 14, 1, U.ink()));
            link.setTextDirection(View.TEXT_DIRECTION_LTR);
            col.addView(link);
            col.addView(U.text(m, "کسانی که برنامه ندارند (مثلاً آیفون) با دوربین این کد را اسکن کنند تا بازی در مرورگرشان باز شود.",
                    12, 0, U.muted()));
        }
        if (isAdmin()) {
            col.addView(U.text(m, "تو میزبانی. حالت بازی را انتخاب کن و وقتی همه آمدند «شروع» را بزن.", 13, 0, U.muted()));
            LinearLayout r = null;
            for (int i = 0; i < GameRules.ORDER.length; i++) {
                String md = GameRules.ORDER[i];
                // Three buttons per row. i = 0 always creates the first row, so r is set before
                // its first use.
                if (i % 3 == 0) col.addView(r = U.row(m, 6), U.lp(U.MATCH, U.WRAP));
                // A tap only sends the new config with the current timer. The highlight moves when
                // the server's next lobby message is drawn.
                View b = U.ghostButton(m, GameRules.title(md), v -> config(md, cfg.optInt("timer", 0)));
                if (md.equals(mode)) b.setBackground(U.stroke(U.glass(), 16, U.CORAL, 2.5f));
                r.addView(b, U.wlp(1));
            }
            final String md = mode;
            // Changing the time resends the mode shown now, along with the new seconds.
            col.addView(m.timeRow(timer, s -> config(md, s)), U.lp(U.MATCH, U.WRAP));
            // Seats are capped at the mode's maximum. For example, five players and a maximum of
            // four give a start for four.
            int n = Math.min(players.length(), GameRules.max(mode));
            if (players.length() > GameRules.max(mode))
                col.addView(U.text(m, "این حالت حداکثر " + GameView.fa(GameRules.max(mode)) + " نفر است؛ بقیه تماشا می‌کنند", 13, 0, U.muted()));
            col.addView(U.goButton(m, "شروع برای " + GameView.fa(n) + " نفر", v -> start()), U.lp(U.MATCH, U.WRAP));
        } else {
            col.addView(U.text(m, "میزبان " + GameRules.title(mode) + " را انتخاب کرده؛ منتظر شروع بمان.", 14, 0, U.ink()));
        }
        col.addView(U.ghostButton(m, "خروج از بازی شبکه‌ای", v -> leave()), U.lp(U.MATCH, U.WRAP));
    }

    /**
     * Mode and timer always travel together, so changing one resends the other unchanged.
     */
    void config(String mode, int timer) {
        send(Online.o("t", "cfg", "cfg", Online.o("sel", mode, "timer", timer)));
    }

    /** The admin deals the board from the lobby's players and sends it to everyone. */
    void start() {
        String mode = cfg.optString("sel", "face");
        if (!GameRules.MODES.containsKey(mode)) mode = "face";
        // The first n players in lobby order take the seats, and any beyond max are left out of
        // the board.
        int n = Math.min(players.length(), GameRules.max(mode));
        if (n < GameRules.min(mode)) {
            m.toast("برای این حالت حداقل " + GameView.fa(GameRules.min(mode)) + " نفر لازم است");
            return;
        }
        String[] names = new String[n], ids = new String[n];
        int[] cols = new int[n];
        for (int i = 0; i < n; i++) {
            JSONObject p = players.optJSONObject(i);
            names[i] = p.optString("name");
            ids[i] = p.optString("id");
            cols[i] = p.optInt("color");
        }
        // All seat levels are zero, the value local() uses for a human seat. Lobby colours are
        // passed through.
        GameRules.Board b = GameRules.create(mode, names, new int[n], ids, 0, cfg.optInt("timer", 0), null, -1, cols);
        b.net = true;
        // The admin does not show the board here. Its game starts when a "state" message arrives,
        // as for everyone else.
        send(Online.o("t", "start", "state", GameRules.toJson(b)));
    }

    /**
     * Play calls this through its Link, and the whole board is sent as a "state" message.
     */
    @Override public void send(GameRules.Board b) { send(Online.o("t", "state", "state", GameRules.toJson(b))); }

    /**
     * Silently does nothing while there is no socket.
     */
    void send(JSONObject o) { if (ws != null) ws.send(o.toString()); }

    /** A smile button over the game that sends a reaction to the others. */
    private void reactButton() {
        View b = U.icon(m, U.I_SMILE, U.ink(), 40);
        b.setBackground(U.bg(U.glass(), 20));
        b.setPadding(U.dp(6), U.dp(6), U.dp(6), U.dp(6));
        b.setContentDescription(L.t("واکنش"));
        b.setOnClickListener(v -> {
            // show() clears the overlay, so the smile button disappears while the picker is open.
            // After a pick, both are cleared and the button is added back.
            LinearLayout col = m.show();
            for (int i = 0; i < REACTS.length; i++) {
                final int r = i;
                col.addView(U.ghostButton(m, REACTS[i], x -> {
                    send(Online.o("t", "react", "r", r));
                    m.ui.removeAllViews();
                    reactButton();
                }), U.lp(U.MATCH, U.WRAP));
            }
        });
        // Pinned at the top start corner, below the HUD, 44 dp wide.
        m.corner(b, U.dp(44), Gravity.START);
    }

    /** Leaves the network game; the host also stops its beacon and server. */
    void leave() {
        // Set first so any found() poll or posted close handler already queued returns without
        // drawing.
        gone = true;
        playing = false;
        // ws is cleared before close, so nothing further is sent on that socket.
        if (ws != null) { WsClient w = ws; ws = null; w.close(); }
        if (server != null) { server.stop(); server = null; }
        // The beacon stops before listening does. Setting disc to null makes the next screen()
        // build a fresh Discovery and scan again.
        if (disc != null) { disc.stopBeacon(); disc.stop(); disc = null; }
        m.leave();
    }
}
