/*
 * Checks that each setting changes the app at once and survives a second Main built in the same
 * process. backdrop() renders real pixels, with native graphics mode on, and reads the centre of
 * GameView.frostBmp. pick() taps a label and lets 400 ms of looper time pass so that the change
 * settles. The steps switch language, graphics quality, dark mode, theme and sound, and set the
 * player's name. The second Main then shows all of these, and the name appears on seat 0 of a game
 * against the computer.
 */
package ir.gardetor.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /** The backdrop's colour at the centre, once the village is built and drawn. */
    static int backdrop(Main m) throws InterruptedException {
        // Bitmap.createBitmap throws for a zero size, so gv must already be laid out.
        Bitmap b = Bitmap.createBitmap(m.gv.getWidth(), m.gv.getHeight(), Bitmap.Config.ARGB_8888);
        // Thirty frames with 50 ms of looper time each let the village get built. The pixel is
        // read from the static frostBmp, not from b.
        for (int i = 0; i < 30; i++) { m.gv.draw(new Canvas(b)); T.idle(50); Thread.sleep(10); }
        Bitmap f = GameView.frostBmp;
        return f.getPixel(f.getWidth() / 2, f.getHeight() / 2);
    }

    static void pick(Main m, String label) { T.tap(m.ui, label); T.idle(400); }

    @Test public void settingsTakeEffectAndSurviveRestart() throws Exception {
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        T.tap(m.ui, "تنظیمات");
        pick(m, "English");
        assertTrue(T.all(m.ui).contains("Settings"));
        pick(m, "سبک");
        // With this quality picked, neither Main nor its GameView has a w3 view.
        assertNull(m.w3);
        assertNull(m.gv.w3);
        assertEquals(0xFFF2F5F8, backdrop(m));
        pick(m, "تیره");
        pick(m, "زمرد");
        assertEquals("emerald", Look.theme);
        // Dark mode with the emerald theme must change the backdrop's centre colour from
        // 0xFFF2F5F8 to 0xFF0B2420.
        assertEquals(0xFF0B2420, backdrop(m));
        pick(m, "زیبا");
        assertNotNull(m.w3);
        assertSame(m.w3, m.gv.w3);
        // The other quality creates one w3 view shared by Main and GameView and attached under
        // root.
        assertSame(m.root, m.w3.getParent());
        // Switching back before the restart lets it check that the saved quality again gives no
        // w3.
        pick(m, "سبک");
        // The sound label's grandparent is its row, and the row's last child is the toggle clicked
        // on the next line.
        View row = (View) T.find(m.ui, "صدا").getParent().getParent();
        ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1).performClick();
        assertFalse(m.sfx.on);
        // The name field is found by its hint, compared after L.t, since the field holds no text
        // yet.
        EditText name = (EditText) T.texts(m.ui, new java.util.ArrayList<>()).stream()
                .filter(t -> t instanceof EditText && L.t("اسم تو").equals(String.valueOf(t.getHint()))).findFirst().get();
        name.setText("Sara");

        // a restart keeps every setting
        Main r = Robolectric.buildActivity(Main.class).setup().get();
        // The new Main reads the saved language, so its menu comes up in English.
        assertTrue(L.en);
        assertTrue(T.all(r.ui).contains("Play vs computer"));
        assertEquals("emerald", Look.theme);
        assertNull(r.w3);
        assertFalse(r.sfx.on);
        T.tap(r.ui, "بازی با ربات");
        T.tap(r.ui, "شروع بازی");
        // The saved name becomes seat 0's name in a game against the computer.
        assertEquals("Sara", r.play.b.players[0].name);
    }
}
