/*
 * Builds Main and checks that each main menu label is shown and that U.TFD is set.
 */
package ir.gardetor.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test public void startShowsMainMenu() {
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        // T.find compares against L.t of each label, so the labels match in whichever language is
        // active.
        for (String b : new String[]{"بازی با ربات", "چند نفره روی یک گوشی", "بازی با دوستان", "بازی آنلاین", "تنظیمات"})
            assertNotNull(b, T.find(m.ui, b));
        assertNotNull(U.TFD);
    }
}
