package ir.gardetor.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app in Robolectric, saves the window as target/screen.png and prints its texts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
public class Start {
    @Test public void run() throws Exception {
        // The 3D board's GL thread never gets a surface here: the picture shows the 2D board.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("rb", 0).edit()
                .putString("quality", "lite").commit();
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        for (int i = 0; i < 20; i++) { Thread.sleep(50); T.idle(50); }
        View v = m.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // the clock moves only when the looper idles: draw a few frames so fades settle
        for (int i = 0; i < 30; i++) { v.draw(new Canvas(b)); T.idle(50); }
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("screen: target/screen.png");
        for (String s : T.all(m.ui)) System.out.println("text: " + s);
    }
}
