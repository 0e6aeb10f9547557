package ir.gardetor.app;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/* The backdrop behind the world: the active theme's village painting, rasterized once
 * into a single bitmap, plus drifting motes on top - rising embers when the look is
 * dark, falling light specks otherwise. */
final class Village {
    private static final float TAU = 6.2831855f;
    private static final float FRAME_W = 0.91f;   /* share of the painting's width that the focus rect spans */
    /* Mote sprite: a white radial glow with a mid-stop so it stays bright near the centre.
     * Tinted at draw time and drawn ADDITIVE so overlaps only ever brighten. */
    private Bitmap glowW;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint add = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    Bitmap bg;
    Bitmap blur;            /* heavily downsampled copy of the backdrop */
    int W, H;
    float d;

    private boolean dark;
    boolean built;

    /* The painted village backdrop for the active theme, rasterized once into the target
     * bitmap (every frame is then a single blit). Without `focus` it covers the screen,
     * centre-cropped, and is softened; with `focus` it is scaled so FRAME_W of the painting
     * spans the rect and centred on it. `lite` builds at 0.7x resolution with fewer motes. */
    void build(AssetManager am, int baseW, int baseH, float ss, RectF focus, float blurMax, boolean lite) throws IOException {
        // Resetting the seed makes every build produce the same mote layout.
        seed = 7;
        built = false;
        dark = Look.dark;
        float res = lite ? 0.7f : 1f;   /* applied to width, height and ss alike */
        W = Math.max(1, (int) (baseW * res));
        H = Math.max(1, (int) (baseH * res));
        // d scales mote size and speed into bitmap pixels; from here on everything is in W x H
        // bitmap space.
        d = ss * res;
        InputStream in = am.open("village/" + Look.theme + ".webp");
        final Bitmap bmp;
        try { bmp = BitmapFactory.decodeStream(in); } finally { in.close(); }
        bg = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bg);
        c.drawColor(Look.ground);                /* fill any margin the painting leaves uncovered */
        float s, cx, cy;
        if (focus == null) {
            /* cover the screen, centred on it */
            s = Math.max(W / (float) bmp.getWidth(), H / (float) bmp.getHeight());
            cx = W / 2f; cy = H / 2f;
        } else {
            // The focus rect is in base coordinates, hence the multiplication by res. The painting
            // ends up 1/0.91 of the rect width, overhanging about 4.5% per side; for example, a
            // 910-wide rect draws a 2000-wide painting at 1000.
            s = focus.width() * res / (bmp.getWidth() * FRAME_W);
            cx = focus.centerX() * res; cy = focus.centerY() * res;
        }
        float dw = bmp.getWidth() * s, dh = bmp.getHeight() * s;
        rect.set(cx - dw / 2, cy - dh / 2, cx + dw / 2, cy + dh / 2);
        c.drawBitmap(bmp, null, rect, new Paint(Paint.FILTER_BITMAP_FLAG));
        bmp.recycle();
        if (focus == null) soften(c);

        motes.clear();
        int cnt = lite ? 26 : 60;
        for (int i = 0; i < cnt; i++)
            motes.add(new float[]{rnd() * W, rnd() * H, 0.4f + rnd() * 0.6f, rnd() * TAU, 0.6f + rnd() * 0.9f});
        glowW = radial();
        add.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        /* pre-blurred copy via two cheap downsamples */
        try {
            // Filtered shrinking in two steps; the max(1, ...) keeps tiny surfaces valid. Any
            // failure, out-of-memory included, leaves blur null, so readers must allow null.
            Bitmap sm = Bitmap.createScaledBitmap(bg, Math.max(1, W / 4), Math.max(1, H / 4), true);
            blur = Bitmap.createScaledBitmap(sm, Math.max(1, W / 14), Math.max(1, H / 14), true);
            sm.recycle();
        } catch (Throwable t) { blur = null; }
        // built is set only here, so a failed open or decode leaves draw doing nothing.
        built = true;
        time = 0f;
    }

    /* Soften the backdrop in place: downsample to 1/8 in steps, scale back up to 1/2,
     * then draw that over the full canvas. Runs once at build. */
    private void soften(Canvas c) {
        Bitmap cur = bg;
        for (int div = 2; div <= 8; div *= 2) {          /* downsample to 1/2, 1/4, 1/8 */
            Bitmap down = Bitmap.createScaledBitmap(cur, Math.max(1, W / div), Math.max(1, H / div), true);
            // Only intermediates are recycled; bg is the first source and must survive.
            if (cur != bg) cur.recycle();
            cur = down;
        }
        /* climb back up to 1/4 and 1/2 before the full-size draw */
        for (int div = 4; div >= 2; div /= 2) {
            Bitmap up = Bitmap.createScaledBitmap(cur, Math.max(1, W / div), Math.max(1, H / div), true);
            cur.recycle();
            cur = up;
        }
        rect.set(0, 0, W, H);
        // The 1/2-scale result is drawn over the whole canvas, replacing the sharp painting.
        c.drawBitmap(cur, null, rect, new Paint(Paint.FILTER_BITMAP_FLAG));
        cur.recycle();
    }

    /**
     * Park-Miller generator: the long product avoids overflow, and a non-zero seed never reaches
     * zero, so values fall in (0, 1).
     */
    private float rnd() { seed = (int) ((seed * 16807L) % 2147483647L); return seed / 2147483648f; }
    private int seed = 7;
    private float time;
    private final List<float[]> motes = new ArrayList<>();  /* x, y, speed, phase, size */

    private final RectF rect = new RectF();

    /* A 64px white radial sprite with a mid-stop (bright core), fading to transparent.
     * Tinted at draw time. */
    private static Bitmap radial() {
        int s = 64;
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new RadialGradient(s / 2f, s / 2f, s / 2f,
                new int[]{0xFFFFFFFF, 0x5AFFFFFF, 0x00000000},
                new float[]{0f, 0.35f, 1f}, Shader.TileMode.CLAMP));
        new Canvas(b).drawCircle(s / 2f, s / 2f, s / 2f, p);
        return b;
    }

    void draw(Canvas c, float dt, float px) {
        if (!built) return;
        time += dt;
        c.save();
        // Mote positions are in bitmap pixels; px maps them and the backdrop onto the canvas
        // together.
        c.scale(px, px);                         /* draw the baked backdrop in one blit */
        c.drawBitmap(bg, 0, 0, null);
        for (float[] m : motes) {
            if (dark) {            /* embers rising, swaying and flickering */
                m[1] -= m[2] * 6f * d * dt;
                m[0] += (float) Math.sin(time * 0.7 + m[3]) * 4f * d * dt;
                // Once 4d past the top, an ember respawns 4d below the bottom at a fresh random x.
                if (m[1] < -4 * d) { m[1] = H + 4 * d; m[0] = rnd() * W; }
                // Alpha flickers between 0.05 and 0.65.
                glow(c, m[0], m[1], m[4] * (d * 5f), 0xFFFFE2A0, 0.35f + (float) Math.sin(time * 2f + m[3]) * 0.3f);
            } else {               /* light specks falling, each with a faint offset shadow */
                m[1] += m[2] * 14f * d * dt;
                m[0] += (float) Math.sin(time * 0.9 + m[3]) * 6f * d * dt;
                if (m[1] > H + 4 * d) { m[1] = -4 * d; m[0] = rnd() * W; }
                dotPaint.setColor(0x14304060);
                c.drawCircle(m[0] + 0.6f * d, m[1] + 0.8f * d, d * 1.2f * m[4], dotPaint);
                dotPaint.setColor(0xE6FFFFFF);
                c.drawCircle(m[0], m[1], d * 1.2f * m[4], dotPaint);
            }
        }
        c.restore();
    }

    private void glow(Canvas c, float x, float y, float r, int rgb, float a) {
        // Multiplying the white sprite by an opaque colour tints it; opacity comes only from
        // setAlpha.
        add.setColorFilter(new PorterDuffColorFilter(0xFF000000 | rgb, PorterDuff.Mode.MULTIPLY));
        add.setAlpha((int) (Math.max(0, Math.min(1, a)) * 255));
        // r is the full sprite width, not a radius.
        rect.set(x - r / 2, y - r / 2, x + r / 2, y + r / 2);
        c.drawBitmap(glowW, null, rect, add);
    }
}
