package ir.gardetor.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** An online game: connect, ask for a random opponent, play through the server, and talk. */
final class OnlinePlay implements Online.Events, Play.Link {
    final Main m;
    final Online online = new Online();
    final Voice voice;
    boolean playing;
    private View mic, ears;

    OnlinePlay(Main m) {
        this.m = m;
        voice = new Voice(m, online);
        online.voice = voice;
        online.events = this;
        voice.toastHook = () -> m.gv.banner(voice.lastToast, false);
        voice.changed = () -> { m.gv.invalidate(); buttons(); };
    }

    /** The online entry: the server address once, then the connection. */
    void screen() {
        String addr = m.prefs.getString("server", "");
        LinearLayout col = m.show();
        m.head(col, "بازی آنلاین", this::leave);
        if (addr.isEmpty()) {
            EditText f = m.field("نشانی سرور آنلاین");
            f.setTextDirection(View.TEXT_DIRECTION_LTR);
            col.addView(f, U.lp(U.MATCH, U.WRAP));
            col.addView(U.goButton(m, "برو", v -> {
                m.prefs.edit().putString("server", f.getText().toString().trim()).apply();
                if (!f.getText().toString().trim().isEmpty()) screen();
            }), U.lp(U.MATCH, U.WRAP));
            return;
        }
        col.addView(U.text(m, "در حال اتصال…", 15, 0, U.ink()));
        online.name = m.myName();
        online.color = m.prefs.getInt("color", 0);
        try { online.connect(addr); }
        catch (RuntimeException e) { on(Online.o("t", "closed")); }
    }

    @Override public void on(JSONObject msg) {
        switch (msg.optString("t")) {
            case "welcome":
                if (online.game != null) break;
                LinearLayout col = m.show();
                m.head(col, "بازی آنلاین", this::leave);
                col.addView(U.bigButton(m, "حریف تصادفی", "با یک بازیکن آنلاین دیگر بازی کن", U.BLUE, U.I_DICE,
                        v -> find()), U.lp(U.MATCH, U.WRAP));
                break;
            case "game":
                game();
                break;
            case "closed":
                boolean was = playing;
                playing = false;
                online.game = null;
                voice.stop(null);
                if (was) m.play.stop();
                LinearLayout c = m.show();
                m.head(c, "بازی آنلاین", this::leave);
                c.addView(U.text(m, "اتصال به سرور برقرار نشد؛ اینترنت را بررسی کن", 15, 0, U.ink()));
                c.addView(U.ghostButton(m, "دوباره", v -> screen()), U.lp(U.MATCH, U.WRAP));
                break;
        }
    }

    void find() {
        m.sfx.tone(660);
        online.send(Online.o("t", "find"), r -> {
            if (!"queued".equals(r.optString("t"))) return;
            LinearLayout col = m.show();
            m.head(col, "بازی آنلاین", this::leave);
            col.addView(U.text(m, "دنبال حریف…", 18, 2, U.ink()));
            col.addView(U.ghostButton(m, "لغو", v -> leave()), U.lp(U.MATCH, U.WRAP));
        });
    }

    /** The server's game changed: the maker deals the board; everyone shows it. */
    private void game() {
        JSONObject g = online.game;
        if (g == null) return;
        JSONObject s = g.optJSONObject("s");
        if (s == null) {
            if (g.optInt("maker") == online.uid) deal(g.optJSONArray("players"));
            return;
        }
        GameRules.Board b = GameRules.fromJson(s);
        if (!playing) {
            playing = true;
            m.play.network(String.valueOf(online.uid), this, true, voice, null, b);
            buttons();
        }
        m.play.show(b);
    }

    private void deal(JSONArray ps) {
        int n = ps.length();
        String[] names = new String[n], ids = new String[n];
        int[] cols = new int[n];
        for (int i = 0; i < n; i++) {
            names[i] = ps.optJSONObject(i).optString("name");
            ids[i] = String.valueOf(ps.optJSONObject(i).optInt("uid"));
            cols[i] = ps.optJSONObject(i).optInt("color");
        }
        GameRules.Board b = GameRules.create("face", names, new int[n], ids, 0, 0, null, -1, cols);
        b.net = true;
        send(b);
    }

    @Override public void send(GameRules.Board b) { online.send(Online.o("t", "state", "s", GameRules.toJson(b)), null); }

    /** The mic and others'-voices buttons over the game. */
    void buttons() {
        if (!playing) return;
        if (mic != null) m.ui.removeView(mic);
        if (ears != null) m.ui.removeView(ears);
        mic = U.icon(m, voice.live ? U.I_MIC : U.I_MIC_OFF, voice.live ? 0xFFFFFFFF : U.ink(), 40);
        mic.setBackground(U.bg(voice.live ? U.MINT : U.glass(), 20));
        mic.setPadding(U.dp(6), U.dp(6), U.dp(6), U.dp(6));
        mic.setContentDescription(L.t(voice.live ? "میکروفون روشن شد؛ بقیه صدایت را می‌شنوند" : "میکروفون"));
        mic.setOnClickListener(v -> {
            if (voice.live) { voice.stop(true); return; }
            if (m.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) voice.start();
            else m.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        });
        m.corner(mic, U.dp(44), Gravity.START);
        ears = U.ghostButton(m, voice.deaf ? "صدای بقیه: خاموش" : "صدای بقیه: روشن", v -> voice.setDeaf(!voice.deaf));
        ears.setPadding(U.dp(12), 0, U.dp(12), 0);
        m.corner(ears, U.WRAP, Gravity.END);
    }

    /** The answer to the RECORD_AUDIO request. */
    void permitted(boolean yes) {
        if (yes) voice.start();
        else { voice.lastToast = "اجازه‌ی میکروفون داده نشد"; voice.toastHook.run(); }
    }

    /** Leaves the online game and closes the connection. */
    void leave() {
        voice.stop(null);
        // the connection closes once the server has taken the leave
        if (playing) online.send(Online.o("t", "leave"), r -> online.close()); else online.close();
        playing = false;
        m.leave();
    }
}
