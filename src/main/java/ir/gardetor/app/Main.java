package ir.gardetor.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** The app's start: boots the shared state, holds the board view and the screens over it. */
public final class Main extends Activity {
    SharedPreferences prefs;
    GameView gv;
    FrameLayout root, ui;
    final Sfx sfx = new Sfx();

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("rb", MODE_PRIVATE);
        U.D = getResources().getDisplayMetrics().density;
        Net.ctx = getApplicationContext();
        look();
        Quality.init(prefs, prefs.getString("quality", "auto"), getWindowManager().getDefaultDisplay().getRefreshRate());
        sfx.on = prefs.getBoolean("sound", true);
        try {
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
        ui = new FrameLayout(this);
        root.addView(ui, new FrameLayout.LayoutParams(U.MATCH, U.MATCH));
        root.setOnApplyWindowInsetsListener((v, in) -> {
            gv.setPadding(0, in.getSystemWindowInsetTop(), 0, in.getSystemWindowInsetBottom());
            ui.setPadding(0, in.getSystemWindowInsetTop(), 0, in.getSystemWindowInsetBottom());
            return in;
        });
        setContentView(root);
        gv.showMenu();
        menu();
    }

    /** Language and appearance from the saved settings. */
    void look() {
        String lang = prefs.getString("lang", "fa");
        U.lang(lang.equals("auto") ? !"fa".equals(getResources().getConfiguration().getLocales().get(0).getLanguage())
                : lang.equals("en"));
        String ui = prefs.getString("ui", "auto");
        boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        Look.set(ui.equals("auto") ? night : ui.equals("dark"), prefs.getString("pal", "lapis"),
                prefs.getString("style", "glass"));
        U.dark = Look.dark;
    }

    /** Puts one screen over the board: a centred, scrolling column. */
    LinearLayout show() {
        ui.removeAllViews();
        LinearLayout col = U.col(this, 12);
        col.setPadding(U.dp(20), U.dp(24), U.dp(20), U.dp(24));
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        FrameLayout box = new FrameLayout(this);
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
                v -> { sfx.tone(660); }), U.lp(U.MATCH, U.WRAP));
        col.addView(U.bigButton(this, "چند نفره روی یک گوشی", "گوشی را نوبتی دست‌به‌دست کنید", U.GOLD, U.I_PEOPLE,
                v -> { sfx.tone(660); }), U.lp(U.MATCH, U.WRAP));
        col.addView(U.bigButton(this, "بازی با دوستان", "هر کس با گوشی خودش، روی یک شبکه", U.MINT, U.I_WIFI,
                v -> { sfx.tone(660); }), U.lp(U.MATCH, U.WRAP));
        col.addView(U.bigButton(this, "بازی آنلاین", "با یک بازیکن آنلاین دیگر بازی کن", U.BLUE, U.I_GLOBE,
                v -> { sfx.tone(660); }), U.lp(U.MATCH, U.WRAP));
        col.addView(U.bigButton(this, "تنظیمات", null, 0xFF7A5CFF, U.I_GEAR,
                v -> { sfx.tone(660); }), U.lp(U.MATCH, U.WRAP));
    }
}
