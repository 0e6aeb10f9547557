/*
 * Draws a small animated logo on a Canvas: a translucent rounded tile, a 3 by 3 grid of rounded
 * cells, a mint bar that grows and shrinks, and a coral pawn that fades in, moves up a row, left a
 * column, up another row, then fades out. Each frame takes a phase t in [0,1) from uptime modulo
 * LOOP_MS. The piecewise functions map t to bar length, pawn offsets in cells and opacity. onDraw
 * asks for the next frame itself, so drawing repeats while the view is shown.
 */
package ir.gardetor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

/** The animated logo mark, rendered in software. */
final class LogoMark extends View {
  private static final float LOOP_MS = 4000f;
  private static final int CORAL = 0xFFFF6F61, MINT = 0xFF2FBF8F;
  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), pawn = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF rf = new RectF();
  private final float dp, pad, gap;

  LogoMark(Context ctx) {
    super(ctx);
    dp = ctx.getResources().getDisplayMetrics().density;
    pad = 6 * dp;
    gap = 4 * dp;
  }

  @Override protected void onMeasure(int w, int h) {
    // Ignores the parent's measure specs and is always 76 dp square.
    int s = (int) (76 * dp);
    setMeasuredDimension(s, s);
  }

  @Override protected void onDraw(Canvas c) {
    // Example at density 2: w 152, pad 12, gap 8, so cell is (152 - 24 - 16) / 3 ≈ 37.3 and step ≈
    // 45.3.
    float w = getWidth(), cell = (w - pad * 2 - gap * 2) / 3f, step = cell + gap;
    // Example: uptime 10500 ms gives 2500 / 4000 = 0.625.
    float t = (SystemClock.uptimeMillis() % (long) LOOP_MS) / LOOP_MS;

    fill.setShader(null);
    fill.setColor(0x2EFFFFFF);
    rf.set(0, 0, w, w);
    c.drawRoundRect(rf, 18 * dp, 18 * dp, fill);

    fill.setColor(0xE0FFFFFF);
    for (int r = 0; r < 3; r++) {
      for (int col = 0; col < 3; col++) {
        float x = pad + col * step, y = pad + r * step;
        rf.set(x, y, x + cell, y + cell);
        c.drawRoundRect(rf, 5 * dp, 5 * dp, fill);
      }
    }

    float ws = wallScale(t), wallLen = (cell * 2 + gap) * ws;
    // The bar starts at the left edge of the middle column, spans two cells and a gap, and is 4 dp
    // thick, centred on the gap between rows 0 and 1.
    float wx = pad + step, wy = pad + cell + gap / 2f - 2 * dp;
    if (wallLen > 0) {
      fill.setColor(MINT);
      rf.set(wx, wy, wx + wallLen, wy + 4 * dp);
      c.drawRoundRect(rf, 2 * dp, 2 * dp, fill);
    }

    float pawnD = 0.78f * cell, alpha = pawnAlpha(t);
    float baseL = pad + step + (cell - pawnD) / 2f, baseT = pad + step * 2 + (cell - pawnD) / 2f;
    // The pawn starts centred in the bottom middle cell; left and up subtract whole steps, so up =
    // 2 puts it in the top row.
    float left = baseL - pawnLeft(t) * step, up = pawnUp(t), cyP = baseT - up * step;

    if (alpha > 0) {
      float r = pawnD / 2f, cx = left + r, cy = cyP + r;
      pawn.setShader(null);
      // The shadow is drawn 2 dp lower and fades with the pawn, using 0x4D as its full alpha.
      pawn.setColor(Color.argb((int) (0x4D * alpha), 0, 0, 0));
      c.drawCircle(cx, cy + 2 * dp, r, pawn);
      pawn.setShader(new RadialGradient(left + pawnD * 0.35f, cyP + pawnD * 0.3f, pawnD * 0.75f,
          new int[] {0xFFFFD0C8, CORAL, 0xFFB8433A}, new float[] {0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
      // Paint alpha scales the gradient, so the pawn fades as a whole.
      pawn.setAlpha((int) (alpha * 255));
      c.drawCircle(cx, cy, r, pawn);
    }
    postInvalidateOnAnimation(); // keep animating while visible
  }

  private static float wallScale(float t) {
    if (t < 0.28f) return 0;
    if (t < 0.38f) return ease((t - 0.28f) / 0.1f);
    if (t < 0.80f) return 1;
    if (t < 0.90f) return 1 - ease((t - 0.80f) / 0.1f);
    return 0;
  }

  private static float pawnUp(float t) {
    if (t < 0.08f) return 0;
    if (t < 0.20f) return step((t - 0.08f) / 0.12f);
    if (t < 0.60f) return 1;
    if (t < 0.72f) return 1 + step((t - 0.60f) / 0.12f);
    return 2;
  }

  private static float pawnLeft(float t) {
    if (t < 0.34f) return 0;
    if (t < 0.50f) return step((t - 0.34f) / 0.16f);
    return 1;
  }

  private static float step(float x) {
    // Cubic ease-in-out: 0.25 gives 0.0625, 0.5 gives 0.5 and 0.75 gives 0.9375.
    return x < 0.5f ? 4 * x * x * x : 1 - (float) Math.pow(-2 * x + 2, 3) / 2;
  }

  private static float ease(float x) {
    // Smoothstep: 0 gives 0, 0.5 gives 0.5 and 1 gives 1, with flat ends.
    return x * x * (3 - 2 * x);
  }

  private static float pawnAlpha(float t) {
    // Fades in over the first 6% of the loop, so t = 0.03 gives 0.5.
    if (t < 0.06f) return t / 0.06f;
    if (t < 0.90f) return 1;
    if (t < 0.97f) return 1 - (t - 0.90f) / 0.07f;
    return 0;
  }
}
