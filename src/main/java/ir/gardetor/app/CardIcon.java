/*
 * Draws one of six small card glyphs, centred on (cx, cy), using stroke widths and offsets scaled
 * from size so that every glyph fits a box of that size. A single Paint is shared by all calls, so
 * each call sets colour, style, width, cap and join before drawing. The kind value picks the
 * glyph: extra turn, two walls, eraser, freeze, push back or tornado.
 */
package ir.gardetor.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/** Card glyphs (GameRules.CARDS order), drawn about (cx, cy) in the current canvas matrix. */
final class CardIcon {
    private CardIcon() {}
    private static final Paint P = new Paint(Paint.ANTI_ALIAS_FLAG);

    static void draw(Canvas c, int kind, float cx, float cy, float size, int argb) {
        Paint p = P;
        p.setColor(argb); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * 0.1f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        float h = size / 2;
        Path path = new Path();
        RectF r = new RectF();
        // The remainder wraps kinds past 5, so 7 draws the two bars. A negative kind gives a
        // negative remainder and falls through to the tornado.
        switch (kind % 6) {
            case 0: // extra turn: a looping arrow
                r.set(cx - h * 0.7f, cy - h * 0.7f, cx + h * 0.7f, cy + h * 0.7f);
                c.drawArc(r, -60, 300, false, p);
                path.moveTo(cx + h * 0.35f, cy - h * 0.95f); path.lineTo(cx + h * 0.4f, cy - h * 0.55f);
                path.lineTo(cx, cy - h * 0.45f); c.drawPath(path, p);
                break;
            case 1: // two walls: two bars
                p.setStyle(Paint.Style.FILL);
                r.set(cx - h, cy - h * 0.55f, cx + h, cy - h * 0.2f); c.drawRoundRect(r, h * 0.1f, h * 0.1f, p);
                r.set(cx - h, cy + h * 0.2f, cx + h, cy + h * 0.55f); c.drawRoundRect(r, h * 0.1f, h * 0.1f, p);
                break;
            case 2: // eraser: a slanted block
                // The save and restore pair keeps the −35° tilt from leaking into later drawing on
                // the same canvas.
                c.save(); c.rotate(-35, cx, cy);
                r.set(cx - h * 0.9f, cy - h * 0.4f, cx + h * 0.9f, cy + h * 0.4f);
                c.drawRoundRect(r, h * 0.15f, h * 0.15f, p);
                c.drawLine(cx - h * 0.2f, cy - h * 0.4f, cx - h * 0.2f, cy + h * 0.4f, p);
                c.restore();
                break;
            case 3: // freeze: a snowflake
                for (int i = 0; i < 3; i++) {
                    // The angles are 0°, 60° and 120°, and each line runs through the centre, so
                    // three lines make six evenly spaced arms.
                    double a = i * Math.PI / 3;
                    float dx = (float) Math.cos(a) * h, dy = (float) Math.sin(a) * h;
                    c.drawLine(cx - dx, cy - dy, cx + dx, cy + dy, p);
                }
                break;
            case 4: // push back: a downward arrow
                c.drawLine(cx, cy - h, cx, cy + h * 0.8f, p);
                path.moveTo(cx - h * 0.55f, cy + h * 0.25f); path.lineTo(cx, cy + h * 0.85f);
                path.lineTo(cx + h * 0.55f, cy + h * 0.25f); c.drawPath(path, p);
                break;
            default: // tornado: stacked lines narrowing downward
                for (int i = 0; i < 4; i++) {
                    // Each line is narrower and lower than the one before. For i = 3, w = 0.34h
                    // and y = cy + 0.75h, and the line is shifted 0.3h sideways.
                    float w = h * (1f - i * 0.22f), y = cy - h * 0.75f + i * h * 0.5f;
                    c.drawLine(cx - w + i * h * 0.1f, y, cx + w + i * h * 0.1f, y, p);
                }
        }
    }
}
