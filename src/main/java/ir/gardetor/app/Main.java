/*
 * Sets up the app in onCreate. It loads preferences, screen density, language and look, picks a
 * quality level from the display's refresh rate, and reuses one shared Sfx. It then stacks views
 * in one FrameLayout: an optional 3D board at the back, the GameView, and a ui overlay where each
 * screen is built. show() empties that overlay and returns a fresh centred column, so every screen
 * method redraws itself by calling it again. The new-game fields keep choices across these
 * redraws, and local() copies them into a replayable start. Play, Lan and OnlinePlay are created
 * after the views, because their screens draw into them.
 */
package ir.gardetor.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** The app's start: boots the shared state, holds the board view and the screens over it. */
public final class Main extends Activity {
    SharedPreferences prefs;
    GameView gv;
    W3View w3;
    FrameLayout root, ui;
    /** One Sfx for the app, whatever Activity holds it. */
    private static Sfx sound;
    Sfx sfx;
    Play play;
    Lan lan;
    OnlinePlay web;
    // the new-game screen's choices
    String mode = "face";
    /**
     * adjust is an offset passed to GameRules.wallCount. time is seconds per move, with 0 meaning
     * no limit.
     */
    int seats = 2, adjust, time;
    /**
     * Levels by seat: 0 is a human, and 1 to 4 are the bot names in seatName(). Seat 0 is always
     * this phone's player in local().
     */
    final int[] levels = {0, 2, 2, 2, 2, 2, 2, 2};

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("rb", MODE_PRIVATE);
        // Set before any U.dp call below.
        U.D = getResources().getDisplayMetrics().density;
        Net.ctx = getApplicationContext();
        // Runs before any view is made, because the colours and the text direction depend on it.
        look();
        Quality.init(prefs, prefs.getString("quality", "auto"), getWindowManager().getDefaultDisplay().getRefreshRate());
        if (sound == null) sound = new Sfx();
        sfx = sound;
        sfx.on = prefs.getBoolean("sound", true);
        try {
            // If any font fails to load, all three fall back together to the platform defaults.
            U.TF = U.font(this, null, "Vazirmatn-Regular");
            U.TFB = U.font(this, null, "Vazirmatn-Bold");
            U.TFD = U.font(this, "Lalezar-Regular", "Vazirmatn-Bold");
        } catch (java.io.IOException e) {
            Dbg.add("fonts: " + e);
            U.TF = Typeface.DEFAULT; U.TFB = U.TFD = Typeface.DEFAULT_BOLD;
        }
        root = new FrameLayout(this);
        gv = new GameView(this);
        gv.fonts(U.TF, U.TFB, U.TFD);
        root.addView(gv, new FrameLayout.LayoutParams(U.MATCH, U.MATCH));
        // Called after gv is added, so a new W3View can be inserted at index 0, behind it.
        board3d();
        ui = new FrameLayout(this);
        root.addView(ui, new FrameLayout.LayoutParams(U.MATCH, U.MATCH));
        // Both layers are padded by the system bars. The 3D board is not padded and fills the
        // window behind them.
        root.setOnApplyWindowInsetsListener((v, in) -> {
            gv.setPadding(0, in.getSystemWindowInsetTop(), 0, in.getSystemWindowInsetBottom());
            ui.setPadding(0, in.getSystemWindowInsetTop(), 0, in.getSystemWindowInsetBottom());
            return in;
        });
        setContentView(root);
        // Created after setContentView, because their screens draw into ui and gv.
        play = new Play(this);
        lan = new Lan(this);
        web = new OnlinePlay(this);
        gv.showMenu();
        menu();
    }

    @Override protected void onPause() { super.onPause(); if (w3 != null) w3.onPause(); }
    @Override protected void onResume() { super.onResume(); if (w3 != null) w3.onResume(); }

    /** The 3D board sits behind the GameView unless the quality is lite. */
    void board3d() {
        // Returns when the board already matches: lite with no W3View, or full quality with one.
        // Lite with no view gives true == true and returns.
        if (Quality.lite() == (w3 == null)) return;
        if (w3 == null) {
            w3 = new W3View(this);
            w3.onReady(Quality::restart);
            root.addView(w3, 0, new FrameLayout.LayoutParams(U.MATCH, U.MATCH));
        } else {
            // Paused before removal so its rendering stops.
            w3.onPause();
            root.removeView(w3);
            w3 = null;
        }
        // gv follows the change either way, and gets null under lite.
        gv.w3 = w3;
        gv.restyle();
    }

    @Override public void onBackPressed() {
        // In a game, Back toggles pause. Otherwise it leaves the LAN screens when discovery or a
        // socket exists. In every other case it goes to web.leave().
        if (play.b != null) { if (play.paused) resume(); else pause(); }
        else if (lan.disc != null || lan.ws != null) lan.leave();
        else web.leave();
    }

    /** Language and appearance from the saved settings. */
    void look() {
        String lang = prefs.getString("lang", "fa");
        // With "auto", English is used unless the device language is Persian. Otherwise English is
        // used only for "en".
        U.lang(lang.equals("auto") ? !"fa".equals(getResources().getConfiguration().getLocales().get(0).getLanguage())
                : lang.equals("en"));
        String ui = prefs.getString("ui", "auto");
        boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // With "auto", the theme follows the system night mode.
        Look.set(ui.equals("auto") ? night : ui.equals("dark"), prefs.getString("pal", "lapis"),
                prefs.getString("style", "glass"));
        U.dark = Look.dark;
    }

    /** Puts one screen over the board: a centred, scrolling column. */
    LinearLayout show() {
        // Also removes buttons pinned by corner(), so each screen starts empty.
        ui.removeAllViews();
        LinearLayout col = U.col(this, 12);
        col.setPadding(U.dp(20), U.dp(24), U.dp(20), U.dp(24));
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        ScrollView sv = new ScrollView(this);
        // Fills the viewport, so a short column stays centred vertically.
        sv.setFillViewport(true);
        FrameLayout box = new FrameLayout(this);
        // The column is at most 460 dp wide, or the full screen width on narrow phones.
        box.addView(col, new FrameLayout.LayoutParams(Math.min(U.dp(460), getResources().getDisplayMetrics().widthPixels),
                U.WRAP, Gravity.CENTER));
        sv.addView(box, new ViewGroup.LayoutParams(U.MATCH, U.WRAP));
        ui.addView(sv, new FrameLayout.LayoutParams(U.MATCH, U.MATCH));
        return col;
    }

    static android.widget.TextView center(android.widget.TextView t) { t.setGravity(Gravity.CENTER); return t; }

    void menu() {
        gv.showMenu();
        LinearLayout col = show();
        col.addView(new LogoMark(this), U.lp(U.WRAP, U.WRAP));
        col.addView(center(U.text(this, "Gardetor", 34, 2, U.ink())));
        col.addView(center(U.text(this, "راه حریف را ببند، زودتر برس!", 14, 0, U.muted())));
        col.addView(U.bigButton(this, "بازی با ربات", "تنها بازی کن؛ آسان، متوسط یا سخت", U.CORAL, U.I_ROBOT,
                v -> newGame(false)), U.lp(U.MATCH, U.WRAP));
        col.addView(U.bigButton(this, "چند نفره روی یک گوشی", "گوشی را نوبتی دست‌به‌دست کنید", U.GOLD, U.I_PEOPLE,
                v -> newGame(true)), U.lp(U.MATCH, U.WRAP));
        col.addView(U.bigButton(this, "بازی با دوستان", "هر کس با گوشی خودش، روی یک شبکه", U.MINT, U.I_WIFI,
                v -> { sfx.tone(660); lan.screen(); }), U.lp(U.MATCH, U.WRAP));
        col.addView(U.bigButton(this, "بازی آنلاین", "با یک بازیکن آنلاین دیگر بازی کن", U.BLUE, U.I_GLOBE,
                v -> { sfx.tone(660); web.screen(); }), U.lp(U.MATCH, U.WRAP));
        col.addView(U.bigButton(this, "تنظیمات", null, 0xFF7A5CFF, U.I_GEAR,
                v -> { sfx.tone(660); settings(); }), U.lp(U.MATCH, U.WRAP));
    }

    /** A screen's title row with a back button. */
    LinearLayout head(LinearLayout col, String title, Runnable back) {
        LinearLayout r = U.row(this, 10);
        View b = U.icon(this, U.I_BACK, U.ink(), 36);
        b.setRotation(U.RTL ? 0 : 180);
        b.setContentDescription(L.t("برگشت"));
        b.setOnClickListener(v -> { sfx.tone(500); back.run(); });
        r.addView(b);
        r.addView(U.text(this, title, 22, 2, U.ink()), U.wlp(1));
        col.addView(r, U.lp(U.MATCH, U.WRAP));
        return r;
    }

    void newGame(boolean people) {
        sfx.tone(660);
        // Seat 0 stays as it is. Pass-and-play makes every other seat human (0), and the bot
        // option makes them medium bots (2).
        for (int i = 1; i < levels.length; i++) levels[i] = people ? 0 : 2;
        setup();
    }

    /** The new-game screen: mode, players, walls and time per move. */
    void setup() {
        LinearLayout col = show();
        head(col, "کدام بازی؟", this::menu);
        for (String md : GameRules.ORDER) {
            LinearLayout r = U.row(this, 12);
            r.setPadding(U.dp(10), U.dp(8), U.dp(10), U.dp(8));
            if (md.equals(mode)) U.card(r, 16, U.CORAL, 2.5f); else U.card(r, 16);
            r.addView(new U.ModeArt(this, md), U.lp(U.dp(56), U.dp(56)));
            LinearLayout t = U.col(this, 2);
            t.addView(U.fit(U.text(this, GameRules.title(md), 16, 1, U.ink()), 0.8f));
            t.addView(U.text(this, GameRules.desc(md), 12, 0, U.muted()));
            t.addView(U.text(this, GameView.fa(GameRules.min(md)) + " تا " + GameView.fa(GameRules.max(md)) + " نفر",
                    11, 0, U.muted()));
            r.addView(t, U.wlp(1));
            r.setOnClickListener(v -> {
                sfx.tone(600);
                mode = md;
                // Clamps the seat count into the new mode's range. For example, 4 seats with a
                // mode maximum of 2 become 2.
                seats = Math.max(GameRules.min(md), Math.min(GameRules.max(md), seats));
                setup();
            });
            U.press(r);
            col.addView(r, U.lp(U.MATCH, U.WRAP));
        }
        col.addView(U.text(this, "چه کسانی بازی می‌کنند؟", 18, 2, U.ink()));
        col.addView(U.settingRow(this, "تعداد بازیکن", null, U.stepper(this, seats, seats > GameRules.min(mode),
                seats < GameRules.max(mode), d -> { seats += d; setup(); })), U.lp(U.MATCH, U.WRAP));
        col.addView(U.settingRow(this, myName(), null, null), U.lp(U.MATCH, U.WRAP));
        String[] kinds = {"بازیکن", "آسان", "متوسط", "سخت", "حرفه‌ای"};
        // Starts at seat 1, because seat 0 is this player's own row above.
        for (int i = 1; i < seats; i++) {
            final int seat = i;
            col.addView(U.settingRow(this, seatName(i), null, U.seg(this, kinds, levels[i],
                    v -> { levels[seat] = v; setup(); })), U.lp(U.MATCH, U.WRAP));
        }
        int walls = GameRules.wallCount(mode, seats, adjust);
        int[] range = GameRules.wallRange(mode, seats);
        // The stepper works only between range[0] and range[2]. Each step sets adjust to the
        // current count minus range[1] plus d: with range[1] = 10, a count of 10 and +1, adjust
        // becomes 1.
        col.addView(U.settingRow(this, "دیوار هر نفر", null, U.stepper(this, walls, walls > range[0], walls < range[2],
                d -> { adjust = GameRules.wallCount(mode, seats, adjust) - range[1] + d; setup(); })), U.lp(U.MATCH, U.WRAP));
        col.addView(timeRow(time, s -> { time = s; setup(); }), U.lp(U.MATCH, U.WRAP));
        col.addView(U.goButton(this, "شروع بازی", v -> local()), U.lp(U.MATCH, U.WRAP));
    }

    /** Saves a text field under key as it is typed. */
    TextWatcher saver(String key) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence t, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence t, int a, int b, int c) {}
            // Saves the trimmed text on every edit, so nothing is lost when the screen is left.
            @Override public void afterTextChanged(Editable e) { prefs.edit().putString(key, e.toString().trim()).apply(); }
        };
    }

    /** A one-line text field in the screens' style. */
    EditText field(String hint) {
        EditText f = new EditText(this);
        f.setSingleLine(true);
        f.setHint(L.t(hint));
        f.setTypeface(U.TF);
        f.setTextColor(U.ink());
        f.setHintTextColor(U.muted());
        f.setBackground(U.bg(U.glass(), 14));
        f.setPadding(U.dp(14), U.dp(10), U.dp(14), U.dp(10));
        f.setTextDirection(U.RTL ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        return f;
    }

    void toast(String s) { android.widget.Toast.makeText(this, L.t(s), android.widget.Toast.LENGTH_LONG).show(); }

    /** This phone's player id, made once. */
    String myId() {
        // Read from preferences once, then served from the field.
        if (id == null) id = prefs.getString("id", "");
        if (id.isEmpty()) {
            // A random 64-bit number written in base 36, saved so the same id survives restarts.
            id = Long.toString(Math.abs(new java.util.Random().nextLong()), 36);
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
    String id;

    /** The time-per-move row: none, 30, 45 or 60 seconds. */
    View timeRow(int now, U.IntFn set) {
        int[] secs = {0, 30, 45, 60};
        int at = 0;
        // A value not in the list leaves at = 0. For example, 20 selects "no limit".
        for (int i = 0; i < secs.length; i++) if (secs[i] == now) at = i;
        return U.settingRow(this, "زمان هر حرکت", null, U.seg(this, new String[]{"آزاد", "۳۰", "۴۵", "۶۰ ثانیه"}, at,
                v -> set.on(secs[v])));
    }

    /** A view pinned over the game, below the HUD, at the top start or end. */
    void corner(View v, int w, int gravity) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, U.dp(44), Gravity.TOP | gravity);
        // The 116 dp top margin keeps the view below the HUD.
        lp.setMargins(U.dp(12), U.dp(116), U.dp(12), 0);
        ui.addView(v, lp);
    }

    String myName() {
        String n = prefs.getString("name", "");
        // An empty saved name falls back to a default name.
        return n.isEmpty() ? "بازیکن ۱" : n;
    }

    String seatName(int i) {
        String[] lv = {"", "ربات آسان", "ربات متوسط", "ربات سخت", "ربات حرفه‌ای"};
        // A bot seat shows its level's name. A human seat shows a number from i + 1, so seat 1
        // reads as player 2.
        return levels[i] > 0 ? lv[levels[i]] : "بازیکن " + GameView.fa(i + 1);
    }

    /** Starts a game on this phone with the new-game screen's choices. */
    void local() {
        sfx.tone(660);
        // Copies the choices into finals, so "play again" replays this game even if the setup
        // screen changes them later.
        final String md = mode;
        final String[] names = new String[seats];
        final int[] lv = new int[seats], cols = new int[seats];
        for (int i = 0; i < seats; i++) {
            names[i] = i == 0 ? myName() : seatName(i);
            lv[i] = i == 0 ? 0 : levels[i];
            // Only this player gets the saved colour, and other seats get −1.
            cols[i] = i == 0 ? prefs.getInt("color", 0) : -1;
        }
        final int adj = adjust, per = time;
        ui.removeAllViews();
        play.stop();
        // Kept in play.again, so the pause and result screens can restart the same game.
        play.again = () -> play.start(GameRules.create(md, names, lv, null, adj, per, null, -1, cols));
        play.again.run();
    }

    /** The pause overlay over a frosted game. */
    void pause() {
        play.paused = true;
        gv.veil(true);
        LinearLayout col = show();
        col.addView(center(U.text(this, "توقف", 30, 2, U.ink())));
        col.addView(U.ghostButton(this, "ادامه", v -> resume()), U.lp(U.MATCH, U.WRAP));
        // Shown only when the game has a replay action.
        if (play.again != null)
            col.addView(U.ghostButton(this, "شروع دوباره", v -> { ui.removeAllViews(); play.again.run(); }), U.lp(U.MATCH, U.WRAP));
        col.addView(U.ghostButton(this, sfx.on ? "خاموش کردن صدا" : "روشن کردن صدا", v -> {
            sfx.on = !sfx.on;
            prefs.edit().putBoolean("sound", sfx.on).apply();
            // Redraws the overlay so the label matches the new setting.
            pause();
        }), U.lp(U.MATCH, U.WRAP));
        // Only when this phone holds a seat and no one has won yet.
        if (play.mySeat() >= 0 && play.b.winner < 0)
            col.addView(U.ghostButton(this, "تسلیم شدن", v -> { resume(); play.resign(); }), U.lp(U.MATCH, U.WRAP));
        col.addView(U.ghostButton(this, "خروج به منو", v -> exit()), U.lp(U.MATCH, U.WRAP));
    }

    void resume() {
        ui.removeAllViews();
        gv.veil(false);
        play.paused = false;
        // Called after paused is cleared, which lets Play go on where the pause left it.
        play.bot();
    }

    /** Leaves the game, and a network game's connection with it. */
    void exit() {
        // A network game also closes its connection. A local game only returns to the menu.
        if (play.link == lan) lan.leave(); else if (play.link == web) web.leave(); else leave();
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Only the first requested permission's result is passed on.
        web.permitted(res.length > 0 && res[0] == android.content.pm.PackageManager.PERMISSION_GRANTED);
    }

    /** Leaves the game for the main menu. */
    void leave() {
        play.stop();
        gv.veil(false);
        menu();
    }

    /** The result: the winner's cup, name and reason, and what next. */
    void result() {
        GameRules.Board b = play.b;
        int w = b.winner;
        gv.veil(true);
        gv.confetti(gv.pc(w));
        LinearLayout col = show();
        col.addView(new U.Cup(this, gv.pc(w)), U.lp(U.dp(120), U.dp(120)));
        int people = 0;
        // Counts the seats played from this phone. "You won!" appears only when there is exactly
        // one such seat and it won, so pass-and-play shows the winner's name.
        for (int i = 0; i < b.players.length; i++) if (play.isMine(i)) people++;
        col.addView(center(U.text(this, play.isMine(w) && people == 1 ? "بردی!" : b.players[w].name + " برد!", 28, 2, U.ink())));
        // A reason from the board takes priority. Otherwise a lone human beaten by a bot gets an
        // encouragement line.
        if (!b.why.isEmpty()) col.addView(center(U.text(this, GameView.fa(b.why), 15, 0, U.muted())));
        else if (people == 1 && b.players[w].botLevel > 0)
            col.addView(center(U.text(this, "این بار ربات برد. دوباره امتحان کن!", 15, 0, U.muted())));
        if (play.again != null)
            col.addView(U.goButton(this, "بازی دوباره", v -> { ui.removeAllViews(); play.again.run(); }), U.lp(U.MATCH, U.WRAP));
        col.addView(U.ghostButton(this, "منوی اصلی", v -> exit()), U.lp(U.MATCH, U.WRAP));
    }

    /** Index of a saved choice among its values, 0 when unknown. */
    int pick(String key, String def, String[] values) {
        // A saved value missing from values gives a negative index, which becomes 0.
        return Math.max(0, Look.index(values, prefs.getString(key, def)));
    }

    /** A segmented setting saved under key; after runs once the new value is saved. */
    View choice(String key, String def, String[] values, String[] labels, Runnable after) {
        return U.seg(this, labels, pick(key, def, values), v -> {
            sfx.tone(600);
            // Saved before after runs, so the handlers that re-read preferences see the new value.
            prefs.edit().putString(key, values[v]).apply();
            after.run();
        });
    }

    void settings() {
        LinearLayout col = show();
        head(col, "تنظیمات", this::menu);
        // Re-reads the settings, restyles the board and redraws this screen, so labels follow a
        // new language or theme at once.
        Runnable restyle = () -> { look(); gv.restyle(); settings(); };
        col.addView(U.settingRow(this, "زبان", null, choice("lang", "fa", new String[]{"fa", "en", "auto"},
                new String[]{"فارسی", "English", "خودکار (زبان گوشی)"}, restyle)), U.lp(U.MATCH, U.WRAP));
        col.addView(U.settingRow(this, "ظاهر", null, choice("ui", "auto", Look.UI,
                new String[]{"خودکار", "تیره", "روشن"}, restyle)), U.lp(U.MATCH, U.WRAP));
        col.addView(U.settingRow(this, "رنگ‌بندی", null, choice("pal", "lapis", Look.PALS,
                new String[]{"لاجورد", "زمرد"}, restyle)), U.lp(U.MATCH, U.WRAP));
        col.addView(U.settingRow(this, "سبک مهره", null, choice("style", "glass", Look.STYLES,
                new String[]{"شیشه", "سکه", "برج"}, restyle)), U.lp(U.MATCH, U.WRAP));
        String[] q = {"auto", "high", "lite"};
        col.addView(U.settingRow(this, "کیفیت تصویر", "«خودکار» روی گوشی‌های ضعیف سبک‌تر می‌شود",
                choice("quality", "auto", q, new String[]{"خودکار", "زیبا", "سبک"}, () -> {
                    // A quality change can add or remove the 3D board at once through board3d().
                    Quality.choose(prefs.getString("quality", "auto"));
                    board3d();
                })), U.lp(U.MATCH, U.WRAP));
        col.addView(U.settingRow(this, "صدا", null, U.toggle(this, sfx.on, () -> {
            sfx.on = !sfx.on;
            prefs.edit().putBoolean("sound", sfx.on).apply();
            sfx.tone(660);
        })), U.lp(U.MATCH, U.WRAP));
        EditText server = field("ws://192.168.1.2:8787");
        server.setTextDirection(View.TEXT_DIRECTION_LTR);
        server.setText(prefs.getString("server", ""));
        server.addTextChangedListener(saver("server"));
        col.addView(U.text(this, "نشانی سرور آنلاین", 15, 1, U.ink()));
        col.addView(server, U.lp(U.MATCH, U.WRAP));
        col.addView(U.text(this, "اسم و رنگ من", 18, 2, U.ink()));
        EditText name = field("اسم تو");
        name.setText(prefs.getString("name", ""));
        name.addTextChangedListener(saver("name"));
        col.addView(name, U.lp(U.MATCH, U.WRAP));
        LinearLayout sw = U.row(this, 8);
        int mine = prefs.getInt("color", 0);
        for (int i = 0; i < GameView.PC.length; i++) {
            final int c = i;
            View v = new View(this);
            // The saved colour is outlined. Tapping a swatch saves it and redraws the screen to
            // move the outline.
            v.setBackground(i == mine ? U.stroke(GameView.PC[i], 18, U.ink(), 3) : U.bg(GameView.PC[i], 18));
            v.setContentDescription(L.t("رنگ " + GameView.fa(i + 1)));
            v.setOnClickListener(x -> { sfx.tone(600); prefs.edit().putInt("color", c).apply(); settings(); });
            sw.addView(v, U.lp(U.dp(36), U.dp(36)));
        }
        col.addView(sw, U.lp(U.WRAP, U.WRAP));
    }
}
