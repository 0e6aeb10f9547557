/*
 * Builds the app's shared UI pieces. These are a light/dark palette, a language-direction switch,
 * LinearLayout and TextView builders, a frosted card background that paints a slice of a blurred
 * window bitmap held in GameView, and custom-drawn views for icons, mode thumbnails and a trophy.
 * Every builder reads the static state (D, dark, RTL, DIR and the typefaces) at the moment it
 * runs, so that state must be set before views are built, and views built earlier keep their old
 * colors and direction. Each Frost background registers itself in a static weak list, and
 * Frost.tick() walks that list to repaint the cards whose backdrop or on-screen pose changed.
 * Composite builders such as bigButton and settingRow combine row/col, card, text with fit, and
 * press.
 */
package ir.gardetor.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Shared UI helpers: theme palette, layout builders, frosted cards and drawn icons. */
final class U {
    private U() {}
    static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    /**
     * One decelerating interpolator is shared by the press, segmented-bar and toggle animations; a
     * factor of 2 makes the slowdown stronger than the default of 1.
     */
    static final Interpolator EASE = new DecelerateInterpolator(2.0f);

    // palette
    static final int MINT = 0xFF2FBF8F, GOLD = 0xFFEAB43E, CORAL = 0xFFFF6F61,
        BLUE = 0xFF4B8DFF, BAD = 0xFFE5484D;

    /** Scale factor applied by dp(). */
    static float D = 1f;
    /**
     * D must be set before any builder runs, and radii and sizes are converted once at build time.
     * With the default 1, dp equals px; with D = 2.75, dp(16) = round(44.0) = 44.
     */
    static int dp(float d) { return Math.round(d * D); }

    /**
     * Read by the palette helpers on each call, so flipping it only affects views and drawables
     * created or redrawn afterwards.
     */
    static boolean dark;
    /**
     * RTL and DIR are kept in step by lang(); text() reads RTL and the layout builders read DIR,
     * both at creation.
     */
    static boolean RTL = true;
    static int DIR = View.LAYOUT_DIRECTION_RTL;
    // regular, bold and display typefaces
    static Typeface TF, TFB, TFD;

    // theme-aware palette helpers
    static int glass() { return dark ? 0xDB16203A : 0xDBFFFFFF; }
    /**
     * ink() and muted() return fully opaque text colors, while glass() and glassTint() carry
     * partial alpha for surfaces.
     */
    static int ink() { return dark ? 0xFFEEF2FB : 0xFF16203A; }
    static int muted() { return dark ? 0xFF9AA6C4 : 0xFF5D6886; }
    static int glassTint() { return dark ? 0x8C0E1A42 : 0xA8FFFFFF; }

    /** Switches UI language and the matching text/layout direction. */
    static void lang(boolean en) {
        // Only views built after this call pick up the new direction, because text(), col(), row()
        // and seg() copy RTL or DIR when they run.
        L.en = en;
        RTL = !en;
        DIR = en ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL;
    }

    /** Loads an asset font, with a second font as glyph fallback where the platform supports it. */
    static Typeface font(Context c, String primary, String fallback) throws IOException {
        // With no primary name, only the fallback asset is loaded and no fallback chain is built.
        if (primary == null) return Typeface.createFromAsset(c.getAssets(), "fonts/" + fallback + ".ttf");
        // Font, FontFamily and CustomFallbackBuilder exist only from API 29 (Q), so older devices
        // get the primary font alone and lose the glyph fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return Typeface.createFromAsset(c.getAssets(), "fonts/" + primary + ".ttf");
        // Font.Builder reads the asset immediately and throws IOException if it cannot, which
        // propagates to the caller.
        FontFamily main = new FontFamily.Builder(
                new Font.Builder(c.getAssets(), "fonts/" + primary + ".ttf").build()).build();
        FontFamily back = new FontFamily.Builder(
                new Font.Builder(c.getAssets(), "fonts/" + fallback + ".ttf").build()).build();
        // Glyphs missing from the primary family are looked up in the fallback family.
        return new Typeface.CustomFallbackBuilder(main).addCustomFallback(back).build();
    }

    /**
     * Solid rounded rectangle; the radius is given in dp and converted with the current D.
     */
    static GradientDrawable bg(int color, float rdp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(rdp));
        return g;
    }

    /**
     * The stroke width is also in dp; the fill and radius come from bg().
     */
    static GradientDrawable stroke(int color, float rdp, int strokeCol, float sw) {
        GradientDrawable g = bg(color, rdp);
        g.setStroke(dp(sw), strokeCol);
        return g;
    }

    /**
     * Draws a card by clipping to a rounded rectangle and painting the matching region of
     * GameView.frostBmp under a translucent tint. A near-opaque fill is used instead when no
     * bitmap exists or lite mode is on.
     */
    static final class Frost extends Drawable {
        /**
         * Weak references keep registration from holding cards alive; entries whose card was
         * collected are removed only inside tick().
         */
        static final List<WeakReference<Frost>> live = new ArrayList<>();
        /** Invalidates live cards whose backdrop or pose changed; drops collected ones. */
        static void tick() {
            // The walk runs backwards so that removing index i does not shift the entries still to
            // be visited.
            for (int i = live.size() - 1; i >= 0; i--) {
                Frost f = live.get(i).get();
                if (f == null) { live.remove(i); continue; }
                // Hidden or detached views are skipped without updating their seen pose. The first
                // visible tick afterwards therefore compares against the pose from before they
                // were hidden.
                if (!f.view.isAttachedToWindow() || !f.view.isShown()) continue;
                // stale() also records the current pose, so calling it is a state change, not just
                // a query.
                if (f.stale()) f.view.invalidate();
            }
        }
        /**
         * paint is reused for fill, stroke and sheen(), so each draw step sets its style and color
         * first.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG),
                bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        final Path path = new Path();
        final RectF rect = new RectF();
        final int[] loc = new int[2];
        final View view;
        /**
         * radius is stored in px (converted in the constructor), while strokeW stays in dp and is
         * converted at draw time.
         */
        final float radius, strokeW;
        final int strokeCol;
        // Pose captured at the last check: stale() compares against it to know
        // whether the backdrop or the view moved since.
        private Bitmap seenBm;
        private final int[] seenLoc = new int[2];
        private float seenSx, seenSy;
        private int seenOx, seenOy;

        /**
         * Compares the bitmap by reference, the view's window position and scale, and the bitmap's
         * window origin with the values from the previous call, then stores the current ones. A
         * new bitmap object counts as a change even if its pixels match, while a bitmap redrawn in
         * place does not. The seen fields start at null and zero, so the first call with a bitmap
         * present returns true.
         */
        private boolean stale() {
            view.getLocationInWindow(loc);
            Bitmap bm = GameView.frostBmp;
            float sx = view.getScaleX(), sy = view.getScaleY();
            boolean moved = bm != seenBm || loc[0] != seenLoc[0] || loc[1] != seenLoc[1]
                    || sx != seenSx || sy != seenSy
                    || GameView.frostLoc[0] != seenOx || GameView.frostLoc[1] != seenOy;
            seenBm = bm; seenLoc[0] = loc[0]; seenLoc[1] = loc[1];
            seenSx = sx; seenSy = sy;
            seenOx = GameView.frostLoc[0]; seenOy = GameView.frostLoc[1];
            return moved;
        }

        /**
         * Passing sw = 0 selects the sheen instead of a stroked border in draw().
         */
        Frost(View v, float rdp, int stroke, float sw) {
            view = v; radius = dp(rdp); strokeCol = stroke; strokeW = sw;
            live.add(new WeakReference<>(this));
        }

        @Override public void draw(Canvas canvas) {
            // rect is reset from the bounds on every draw because the stroke step insets it in
            // place.
            rect.set(getBounds());
            Bitmap bm = GameView.frostBmp;
            if (bm == null || GameView.frostLite) {
                // no blurred backdrop (or lite mode): a near-opaque tinted fill
                paint.setStyle(Paint.Style.FILL);
                // OR-ing with 0xF0000000 keeps the tint's RGB and raises its alpha to at least
                // 0xF0. The light tint 0xA8FFFFFF becomes 0xF8FFFFFF, and the dark alpha 0x8C
                // becomes 0xFC.
                paint.setColor(glassTint() | 0xF0000000);
                canvas.drawRoundRect(rect, radius, radius, paint);
            } else {
                // clip to the rounded card shape
                path.reset(); path.addRoundRect(rect, radius, radius, Path.Direction.CW);
                // This outer save holds the rounded clip until the restore after the tint, so the
                // tint rectangle is also cut to round corners.
                canvas.save();
                canvas.clipPath(path);
                // Map view-local coords onto the blurred window bitmap, undoing the
                // view's own scale around its pivot.
                view.getLocationInWindow(loc);
                // Because the view is scaled about its pivot, the canvas is first scaled by the
                // inverse around that pivot so backdrop pixels stay at window size. It is then
                // shifted by the gap between the bitmap's window origin and the view's reported
                // location; the pivot terms cancel the offset that the scaling adds to that
                // location. Unscaled, with the view at window x = 100 and the bitmap origin at 0,
                // the bitmap is drawn at local x = -100. The view's left edge then shows window
                // column 100, which is bitmap pixel 100 / frostScale.
                float sx = view.getScaleX(), sy = view.getScaleY();
                // The inner save lets the backdrop transform be undone before the tint, which is
                // drawn in plain view-local coordinates.
                canvas.save();
                if (sx != 1f || sy != 1f) canvas.scale(1 / sx, 1 / sy,
                        view.getPivotX(), view.getPivotY());
                canvas.translate(GameView.frostLoc[0] - loc[0] + view.getPivotX() * (1 - sx),
                                 GameView.frostLoc[1] - loc[1] + view.getPivotY() * (1 - sy));
                // Bitmap pixels are enlarged by GameView.frostScale to reach window size; the
                // translate above is applied before this scale, so it stays in window px.
                canvas.scale(GameView.frostScale, GameView.frostScale);
                canvas.drawBitmap(bm, 0, 0, bitmapPaint);
                canvas.restore();

                // translucent tint over the backdrop
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(glassTint());
                canvas.drawRect(rect, paint);
                canvas.restore();
            }

            // Borderless cards get the sheen with a 1 dp rim and return early; bordered cards get
            // only the stroke below.
            if (strokeW <= 0) { sheen(canvas, rect, radius, paint, dp(1f)); return; }
            paint.setStyle(Paint.Style.STROKE);
            if (strokeW > 0) {
                paint.setStrokeWidth(dp(strokeW)); paint.setColor(strokeCol);
                // Insetting by half the stroke width keeps the whole border inside the bounds, and
                // shrinking the radius by the same amount keeps the corners concentric. With D = 2
                // and strokeW = 1.5, the stroke is 3 px and the inset is 1.5 px.
                float w = dp(strokeW) / 2f; rect.inset(w, w);
                canvas.drawRoundRect(rect, radius - w, radius - w, paint);
            }
        }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    // ------ views ------
    static TextView text(Context c, String s, float sp, int style, int color) {
        // Every label is created as a Fit, which is what lets fit() cast it later.
        TextView t = new Fit(c);
        t.setText(L.t(s));
        t.setTextSize(sp);
        t.setTextColor(color);
        // Style 2 selects the display face, 1 the bold face and any other value the regular face.
        // The typefaces must be loaded before labels are built.
        t.setTypeface(style == 2 ? TFD : (style == 1 ? TFB : TF));
        t.setIncludeFontPadding(true);
        // The text direction is fixed from RTL at creation and does not follow a later lang()
        // call.
        t.setTextDirection(RTL ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        return t;
    }

    /**
     * A label that, once {@link #fit} sets its base size, shrinks its text to fit the
     * measured width, never below {@code min}× the base size.
     */
    static final class Fit extends TextView {
        /**
         * A base of -1 leaves shrinking off until fit() stores the real size in px; min is the
         * smallest allowed fraction of base.
         */
        float base = -1, min = 1;
        Fit(Context c) { super(c); }
        @Override protected void onMeasure(int ws, int hs) {
            // With an UNSPECIFIED width spec there is no limit to fit against, so the current size
            // is kept.
            if (base > 0 && MeasureSpec.getMode(ws)
                    != MeasureSpec.UNSPECIFIED) {
                // Compound padding, which includes any compound drawables, is subtracted to leave
                // only the width available to the text.
                float width = MeasureSpec.getSize(ws)
                        - getCompoundPaddingLeft() - getCompoundPaddingRight();
                // The text is measured at the base size on the shared paint, and the current size
                // is restored right after so the measurement does not change what is drawn.
                float cur = getTextSize();
                Paint p = getPaint();
                p.setTextSize(base);
                float need = p.measureText(getText().toString());
                p.setTextSize(cur);
                // Fits the text with a 2% margin, clamped below at min × base. For base 48 px,
                // width 300 and need 400: 48 × 300 / 400 × 0.98 = 35.28, but min 0.75 gives a
                // floor of 36, so the size is 36 and the ellipsis cuts any overflow. The need <= 0
                // check covers empty text and avoids dividing by zero.
                float size = need <= width || need <= 0 ? base
                        : Math.max(min * base, base * width / need * 0.98f);
                // setTextSize requests another layout, so it is called only when the size actually
                // changes; calling it every time would keep re-triggering measurement.
                if (size != cur) setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
            // The size chosen above is in place before the normal measurement runs.
            super.onMeasure(ws, hs);
        }
    }
    static void ellipsis(TextView t) {
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
    }
    /**
     * base is taken from the current px text size, so call this after the size is set (text()
     * already does so). The cast works only on labels made by text().
     */
    static TextView fit(TextView t, float min) { ((Fit) t).base = t.getTextSize(); ((Fit) t).min = min; ellipsis(t); return t; }
    static TextView light(Context c, String s, float sp, int style) {
        TextView t = text(c, s, sp, style, 0xFFFFFFFF);
        // White label with an 8 dp blurred drop shadow, offset 2 dp downward, taken at creation.
        t.setShadowLayer(dp(8), 0, dp(2), 0xCC000000);
        return t;
    }

    static LinearLayout col(Context c, int gap) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setLayoutDirection(DIR);
        // The spacer divider appears only between children and only when gap is positive; with gap
        // 0 it is set but never shown.
        if (gap > 0) l.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        l.setDividerDrawable(spacer(gap));
        return l;
    }
    static LinearLayout row(Context c, int gap) {
        // LinearLayout's single-argument and two-argument addView calls also end in this
        // three-argument overload, so every child passes through it.
        LinearLayout r = new LinearLayout(c) {
            @Override public void addView(View child, int index,
                    ViewGroup.LayoutParams lp) {
                // extra start margin between children
                if (gap > 0 && getChildCount() > 0 && lp instanceof MarginLayoutParams)
                    ((MarginLayoutParams) lp).setMarginStart(
                            ((MarginLayoutParams) lp).getMarginStart() + dp(gap));
                super.addView(child, index, lp);
            }
        };
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setLayoutDirection(DIR);
        r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }
    /**
     * Transparent drawable whose intrinsic size, dp(d) square, gives the divider gap in col().
     */
    static GradientDrawable spacer(int d) {
        GradientDrawable g = new GradientDrawable(); g.setColor(0x00000000);
        g.setSize(dp(d), dp(d)); return g;
    }
    static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }
    /**
     * Zero width with a weight makes children share the row's leftover width in proportion to
     * their weights.
     */
    static LinearLayout.LayoutParams wlp(float wgt) { return new LinearLayout.LayoutParams(0, WRAP, wgt); }

    /**
     * The touch listener replaces any touch listener already set on v. It scales the view to 97%
     * on press and back on release or cancel, with the release taking twice as long.
     */
    static void press(final View v) {
        v.setOnTouchListener((view, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN)
                view.animate().scaleX(0.97f).scaleY(0.97f).setDuration(110).setInterpolator(EASE).start();
            else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
                view.animate().scaleX(1f).scaleY(1f).setDuration(220).setInterpolator(EASE).start();
            // Returning false leaves the event unconsumed, so the view's normal click handling
            // still runs.
            return false;
        });
    }

    /**
     * The Frost constructor registers the new background with Frost.tick(); the zero stroke width
     * selects the sheen variant.
     */
    static View card(View v, float rdp) { v.setBackground(new Frost(v, rdp, 0, 0)); return v; }
    static View card(View v, float rdp, int stroke, float sw) { v.setBackground(new Frost(v, rdp, stroke, sw)); return v; }

    /**
     * Glossy sheen over a surface's box: a corner wash that fades out, an inner rim and a
     * brighter rim across the top band. Leaves {@code paint} in the fill style.
     */
    static void sheen(Canvas canvas, RectF box, float radius, Paint paint, float stroke) {
        // Sheen color for the corner wash, chosen from dark at draw time.
        int lit = dark ? 0x2996B4FF : 0x8CFFFFFF;
        paint.setStyle(Paint.Style.FILL);
        // The wash runs from the box's top-left corner to a point 25% across and 42% down, fading
        // to the same RGB at zero alpha. CLAMP leaves everything beyond that point fully
        // transparent. For a 200 × 100 box at the origin, the fade ends at (50, 42).
        paint.setShader(new LinearGradient(box.left, box.top,
                box.left + box.width() * 0.25f, box.top + box.height() * 0.42f,
                lit, lit & 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(box, radius, radius, paint);
        // The shader must be cleared, or it would keep overriding the solid colors used for the
        // rims.
        paint.setShader(null);
        // inner rim, then a brighter pass of it
        paint.setStyle(Paint.Style.STROKE);
        // The rim is never thinner than 1 px, even when stroke is smaller.
        paint.setStrokeWidth(Math.max(1f, stroke));
        paint.setColor(dark ? 0x22FFFFFF : 0x66FFFFFF);
        RectF inner = new RectF(box);
        // Insetting by half the stroke keeps the rim line inside the box.
        float half = stroke / 2f; inner.inset(half, half);
        canvas.drawRoundRect(inner, radius, radius, paint);
        paint.setColor(dark ? 0x47BED2FF : 0xE6FFFFFF);
        canvas.save();
        // brighter rim only across the top band
        canvas.clipRect(box.left, box.top, box.right, box.top + Math.max(radius, stroke * 6));
        canvas.drawRoundRect(inner, radius, radius, paint);
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
    }

    // ----- whimsical icons (stroke-drawn glyphs) -----
    static final int I_ROBOT = 1, I_PEOPLE = 2, I_WIFI = 3, I_PLAY = 4, I_HELP = 5,
        I_GEAR = 6, I_BACK = 7, I_PEN = 8, I_PLUS = 9, I_X = 10, I_INFO = 11,
        I_GLOBE = 12, I_DICE = 13, I_DOOR = 14, I_KEY = 15, I_FRIENDS = 16,
        I_SMILE = 17, I_MIC = 18, I_MIC_OFF = 19, I_GOOGLE = 20;

    /**
     * A row card with a 14 dp gap holding a colored icon tile, a title and an optional subtitle.
     * Clicks go to click, and press feedback is attached.
     */
    static LinearLayout bigButton(Context ctx, String title, String sub, int color, int iconType,
                                  View.OnClickListener click) {
        LinearLayout r = row(ctx, 14);
        r.setPadding(dp(16), dp(12), dp(16), dp(12));
        r.setMinimumHeight(dp(78));
        card(r, 22);
        FrameLayout ic = new FrameLayout(ctx);
        ic.setBackground(tileBg(color));
        // A white 28 dp icon is centered in a 52 dp tile whose background comes from tileBg.
        ic.addView(new IconView(ctx, iconType, 0xFFFFFFFF),
                new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
        r.addView(ic, lp(dp(52), dp(52)));
        LinearLayout col = col(ctx, 2);
        // The title may shrink to 75% of 18 sp before it is ellipsized; the subtitle may shrink to
        // 80%.
        col.addView(fit(text(ctx, title, 18, 1, ink()), 0.75f));
        if (sub != null) col.addView(fit(text(ctx, sub, 12.5f, 0, muted()), 0.8f));
        // The text column takes all of the row's width left after the tile.
        r.addView(col, wlp(1));
        r.setOnClickListener(click);
        press(r);
        return r;
    }

    /** Tile gradients, looked up by base color: {base, highlight, shade}. */
    static final int[][] TILE_GRAD = {
        {0xFF7A5CFF, 0xFF9B7BFF, 0xFF5A34F0},
        {GOLD, 0xFFFFCF4A, 0xFFF08A00},
        {CORAL, 0xFFFF8A6B, 0xFFF0353F},
        {MINT, 0xFF3FE0A8, 0xFF0FA36F},
        {BLUE, 0xFF5FB0FF, 0xFF2563F0},
    };
    /**
     * Linear search on the first entry of each triple; a color not listed returns null.
     */
    static int[] tileGrad(int base) {
        for (int[] g : TILE_GRAD) if (g[0] == base) return g;
        return null;
    }
    static Drawable tileBg(int base) {
        int[] g = tileGrad(base);
        // Colors with no gradient entry get a plain 16 dp rounded tile.
        if (g == null) return bg(base, 16);
        return new Drawable() {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            final RectF r = new RectF(); final Path path = new Path();
            // The radius and lip height are converted with D once, when the drawable is created.
            final float rad = dp(16), lip = dp(4);
            @Override public void draw(Canvas c) {
                // r is reset from the bounds on every draw because the offset below moves it.
                Rect b = getBounds(); r.set(b);
                path.reset(); path.addRoundRect(r, rad, rad, Path.Direction.CW);
                c.save(); c.clipPath(path);
                p.setShader(null); p.setColor(g[0]); c.drawRect(r, p);
                // A dark wash over the base color makes the strip that the lip reveals look
                // darker.
                p.setColor(0x2E000000); c.drawRect(r, p); // darker base that shows under the lip
                // The gradient runs diagonally from the highlight at the top-left to the base
                // color at the bottom-right.
                p.setShader(new LinearGradient(b.left, b.top, b.right, b.bottom,
                        g[1], g[0], Shader.TileMode.CLAMP));
                // Shifting the face up by lip and clipping to the tile leaves a strip lip high at
                // the bottom showing the darkened base, which gives a raised edge.
                r.offset(0, -lip); c.drawRoundRect(r, rad, rad, p);
                c.restore();
            }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter f) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    static TextView goButton(Context ctx, String label, View.OnClickListener click) {
        // Display-style label with a fixed dark text color and a fixed vertical gradient, so this
        // button does not follow the dark flag.
        TextView b = fit(text(ctx, label, 22, 2, 0xFF2A0D09), 0.75f);
        b.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFFFF8A7E, CORAL});
        g.setCornerRadius(dp(20));
        b.setBackground(g);
        b.setMinHeight(dp(62));
        b.setOnClickListener(click);
        press(b);
        return b;
    }

    static TextView ghostButton(Context ctx, String label, View.OnClickListener click) {
        TextView b = fit(text(ctx, label, 15, 1, ink()), 0.8f);
        b.setGravity(Gravity.CENTER);
        // The translucent fill is chosen from dark once, at creation.
        b.setBackground(bg(dark ? 0x33FFFFFF : 0x14000000, 16));
        b.setMinHeight(dp(50));
        b.setOnClickListener(click);
        press(b);
        return b;
    }

    static LinearLayout settingRow(Context ctx, String title, String sub, View control) {
        LinearLayout r = row(ctx, 10);
        r.setPadding(dp(14), dp(10), dp(14), dp(10));
        r.setMinimumHeight(dp(58));
        card(r, 16);
        LinearLayout col = col(ctx, 0);
        col.addView(fit(text(ctx, title, 15, 1, ink()), 0.8f));
        // Unlike the title, the subtitle is not fitted, so it can wrap onto more lines.
        if (sub != null) col.addView(text(ctx, sub, 11.5f, 0, muted()));
        r.addView(col, wlp(1));
        // Params already set on control, as toggle() does, are kept; otherwise the row's default
        // params apply.
        if (control != null) r.addView(control);
        return r;
    }

    interface IntFn { void on(int v); }
    /**
     * The buttons report deltas of +1 and -1, not a new value. The number is fixed at value and
     * the stepper never changes it, so the caller must rebuild the control to show a new value.
     */
    static LinearLayout stepper(Context ctx, int value, boolean canDown, boolean canUp, IntFn onChange) {
        LinearLayout r = row(ctx, 4);
        r.setPadding(dp(3), dp(3), dp(3), dp(3));
        r.setBackground(bg(0x298C96BE, 14));
        TextView plus = text(ctx, "+", 22, 1, ink());
        TextView minus = text(ctx, "\u2212", 22, 1, ink());
        TextView num = text(ctx, GameView.fa(value), 18, 1, ink());
        // Both buttons share the centered glyph and a glass background chosen from dark at
        // creation.
        for (TextView b : new TextView[]{plus, minus}) { b.setGravity(Gravity.CENTER); b.setBackground(bg(glass(), 11)); }
        // A disabled button is dimmed to 30% and ignores clicks.
        plus.setEnabled(canUp); plus.setAlpha(canUp ? 1f : 0.3f);
        minus.setEnabled(canDown); minus.setAlpha(canDown ? 1f : 0.3f);
        plus.setOnClickListener(v -> onChange.on(1));
        minus.setOnClickListener(v -> onChange.on(-1));
        press(plus); press(minus);
        num.setGravity(Gravity.CENTER);
        // The children are added as plus, number, minus, so the row's layout direction decides
        // which end the plus button sits on.
        r.addView(plus, lp(dp(40), dp(38)));
        r.addView(num, lp(dp(34), WRAP));
        r.addView(minus, lp(dp(40), dp(38)));
        return r;
    }

    static LinearLayout seg(Context ctx, String[] labels, int selected, IntFn onChange) {
        // thumb holds the highlight's left and right edges in px, with -1 meaning not yet placed;
        // cur holds the selected index so the click lambdas can change it.
        final float[] thumb = {-1, -1};
        final int[] cur = {selected};
        LinearLayout bar = new LinearLayout(ctx) {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onLayout(boolean ch, int l, int t, int rr, int b) {
                super.onLayout(ch, l, t, rr, b);
                // initial thumb under the selected child without animation
                if (thumb[0] < 0 && getChildCount() > cur[0]) {
                    View v = getChildAt(cur[0]);
                    thumb[0] = v.getLeft(); thumb[1] = v.getRight();
                }
            }
            // A view group draws its own content before its children, so the thumb ends up behind
            // the tab labels.
            @Override protected void onDraw(Canvas c) {
                if (thumb[0] < 0) return;
                p.setColor(0xFF5560F0);
                c.drawRoundRect(new RectF(thumb[0], dp(3), thumb[1], getHeight() - dp(3)),
                        dp(10), dp(10), p);
            }
        };
        // Without this call, LinearLayout would skip onDraw and the thumb would never be painted.
        bar.setWillNotDraw(false);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setLayoutDirection(DIR);
        bar.setPadding(dp(3), dp(3), dp(3), dp(3));
        bar.setBackground(bg(0x298C96BE, 13));
        // label color follows the selection
        final TextView[] tabs = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            TextView t = fit(text(ctx, labels[i], 13, 1, i == selected ? 0xFFFFFFFF : muted()), 0.8f);
            t.setPadding(dp(12), dp(8), dp(12), dp(8));
            t.setGravity(Gravity.CENTER);
            tabs[i] = t;
            t.setOnClickListener(v -> {
                // Tapping the selected tab does nothing; otherwise the colors switch at once,
                // before the slide.
                if (idx == cur[0]) return;
                cur[0] = idx;
                for (int j = 0; j < tabs.length; j++)
                    tabs[j].setTextColor(j == idx ? 0xFFFFFFFF : muted());
                // The start edges are read from the thumb's current position, so a tap during a
                // slide starts the new slide from wherever the thumb is.
                final float f0 = thumb[0], f1 = thumb[1], t0 = t.getLeft(), t1 = t.getRight();
                ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
                a.setDuration(220); a.setInterpolator(EASE);
                a.addUpdateListener(an -> {
                    float k = (float) an.getAnimatedValue();
                    thumb[0] = f0 + (t0 - f0) * k;
                    thumb[1] = f1 + (t1 - f1) * k;
                    bar.invalidate();
                });
                // report the choice once the slide ends
                a.addListener(new AnimatorListenerAdapter() {
                    // onChange runs only when the 220 ms slide ends, so callers see the new index
                    // after the animation.
                    @Override public void onAnimationEnd(Animator an) { onChange.on(idx); }
                });
                a.start();
            });
            bar.addView(t);
        }
        return bar;
    }

    static View toggle(Context ctx, boolean on, Runnable onChange) {
        // pos is the knob position from 0 (off) to 1 (on), shared by onDraw and the click
        // animation.
        final float[] pos = {on ? 1 : 0};
        final View v = new View(ctx) {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                float k = pos[0];
                // The track color fades from translucent grey to MINT as pos rises.
                p.setColor(blend(0x598C96BE, MINT, k));
                c.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), getHeight() / 2f, getHeight() / 2f, p);
                p.setColor(0xFFFFFFFF);
                // The knob center moves from width − 19 dp when off to 19 dp when on. For a 54 px
                // width with D = 1, it sits at x = 35 when off and x = 19 when on, with a 13 px
                // radius.
                c.drawCircle(getWidth() - dp(16) - dp(3) + (dp(16) + dp(3) - (getWidth() - dp(16) - dp(3))) * k,
                        getHeight() / 2f, dp(13), p);
            }
        };
        // The selected state is the source of truth. onChange receives no argument, so the
        // listener reads the new state from the view's isSelected().
        v.setSelected(on);
        v.setLayoutParams(lp(dp(54), dp(32)));
        v.setOnClickListener(vv -> {
            vv.setSelected(!vv.isSelected());
            // The animation starts from the current pos, so a second tap mid-slide reverses
            // smoothly. onChange runs right away, not when the animation ends as it does in seg().
            ValueAnimator a = ValueAnimator.ofFloat(pos[0], vv.isSelected() ? 1 : 0);
            a.setDuration(200); a.setInterpolator(EASE);
            a.addUpdateListener(an -> { pos[0] = (float) an.getAnimatedValue(); vv.invalidate(); });
            a.start();
            onChange.run();
        });
        return v;
    }

    // ----- iconography: drawn stroke glyphs on a 24×24 grid (outline family) -----
    static View icon(Context ctx, int type, int color, float sizeDp) {
        IconView v = new IconView(ctx, type, color);
        // The view is square, and IconView fits its 24-unit grid to the smaller side.
        v.setLayoutParams(lp(dp(sizeDp), dp(sizeDp)));
        return v;
    }

    /** Renders a QR code for {@code s} with a two-module quiet zone, scaled to at most {@code px}. */
    static Bitmap qrBitmap(String s, int px) {
        boolean[][] m = Qr.encode(s);
        // A null grid from Qr.encode makes this return null as well.
        if (m == null) return null;
        // Two extra modules on each side give the quiet zone, so cells = n + 4.
        int n = m.length, cells = n + 4;
        // The module size is a whole number of px, rounded down but at least 1. For n = 25 and px
        // = 600: cells = 29, k = 20, size = 580. If px is smaller than cells, the bitmap is larger
        // than px.
        int k = Math.max(1, px / cells), size = cells * k;
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // White fill first, so the quiet zone and every unset module stay white while set modules
        // become k × k black blocks.
        b.eraseColor(0xFFFFFFFF);
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++)
                if (m[y][x])
                    for (int dy = 0; dy < k; dy++)
                        for (int dx = 0; dx < k; dx++)
                            b.setPixel((x + 2) * k + dx, (y + 2) * k + dy, 0xFF000000);
        return b;
    }

    /** Per-channel linear mix of two ARGB colors. */
    static int blend(int a, int b, float t) {
        // Alpha is unpacked with >>> so a high alpha byte is not sign-extended.
        int aa = a >>> 24, ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF;
        // Each channel is truncated to an int. Mixing 0x00 and 0xFF at t = 0.5 gives 127. t is
        // expected in [0, 1], since values outside that range can push a channel out of its byte.
        return (int) (aa + ((b >>> 24) - aa) * t) << 24
                | (int) (ar + ((b >> 16 & 0xFF) - ar) * t) << 16
                | (int) (ag + ((b >> 8 & 0xFF) - ag) * t) << 8
                | (int) (ab + ((b & 0xFF) - ab) * t);
    }

    /**
     * Draws icon type in the given color. Every I_ constant has a case, and any other type draws
     * nothing.
     */
    static final class IconView extends View {
        final int type, color;
        IconView(Context c, int type, int color) { super(c); this.type = type; this.color = color; }
        @Override protected void onDraw(Canvas c) {
            // The 24-unit design grid is scaled to the smaller side and centered along the longer
            // one.
            float s = Math.min(getWidth(), getHeight()) / 24f;
            c.save();
            c.translate((getWidth() - s * 24) / 2, (getHeight() - s * 24) / 2);
            c.scale(s, s);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Default pen: 2-unit round-capped strokes, scaled with the grid. Cases switch to FILL
            // only after their outlines are drawn, because later shapes inherit the style.
            p.setColor(color); p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            RectF r = new RectF();
            switch (type) {
                case I_ROBOT: {
                    r.set(5, 8, 19, 19); c.drawRoundRect(r, 3, 3, p);
                    c.drawLine(12, 8, 12, 5, p);
                    p.setStyle(Paint.Style.FILL);
                    c.drawCircle(9.5f, 13, 1.4f, p); c.drawCircle(14.5f, 13, 1.4f, p);
                    c.drawCircle(12, 4.5f, 1.2f, p);
                    break;
                }
                case I_DOOR: {
                    path.moveTo(6, 20); path.lineTo(6, 5); path.quadTo(6, 4, 7, 4);
                    path.lineTo(17, 4); path.quadTo(18, 4, 18, 5); path.lineTo(18, 20);
                    path.moveTo(4, 20); path.lineTo(20, 20); c.drawPath(path, p);
                    p.setStyle(Paint.Style.FILL); c.drawCircle(14.5f, 12.5f, 1.3f, p);
                    break;
                }
                case I_KEY: {
                    c.drawCircle(8, 12, 4, p);
                    c.drawLine(12, 12, 21, 12, p);
                    c.drawLine(18, 12, 18, 15, p); c.drawLine(21, 12, 21, 14, p);
                    break;
                }
                case I_FRIENDS: {
                    c.drawCircle(8, 9, 3, p); c.drawCircle(16.5f, 9.5f, 2.5f, p);
                    path.moveTo(3, 19); path.cubicTo(3.6f, 16, 5.6f, 14.4f, 8, 14.4f);
                    path.cubicTo(10.4f, 14.4f, 12.4f, 16, 13, 19);
                    path.moveTo(14, 15); path.cubicTo(16.6f, 14.4f, 19.4f, 15.6f, 20.4f, 19);
                    c.drawPath(path, p);
                    break;
                }
                case I_SMILE: {
                    c.drawCircle(12, 12, 9.5f, p);
                    // Android measures angles clockwise from 3 o'clock, so a 106° sweep starting
                    // at 37° traces the lower curve of the face.
                    c.drawArc(new RectF(7, 6.5f, 17, 16.5f), 37, 106, false, p);
                    p.setStyle(Paint.Style.FILL);
                    c.drawCircle(9, 9.5f, 1.3f, p); c.drawCircle(15, 9.5f, 1.3f, p);
                    break;
                }
                case I_MIC:
                case I_MIC_OFF: {
                    // capsule body + stand arc + base
                    r.set(9, 3, 15, 14); c.drawRoundRect(r, 3, 3, p);
                    c.drawArc(new RectF(5.5f, 4.5f, 18.5f, 17.5f), 0, 180, false, p);
                    c.drawLine(12, 17.5f, 12, 21, p);
                    // The muted variant draws the same microphone plus a corner-to-corner diagonal
                    // line.
                    if (type == I_MIC_OFF)
                        c.drawLine(4, 4, 20, 20, p); // slash = muted
                    break;
                }
                case I_GOOGLE: {
                    // the four-color "G": colored ring segments with a blue bar across the right side
                    p.setStrokeWidth(3.6f); p.setStrokeCap(Paint.Cap.BUTT);
                    r.set(4.4f, 4.4f, 19.6f, 19.6f);
                    // {color, start angle, sweep}
                    int[][] arcs = {{0xFFEA4335, 200, 125}, {0xFFFBBC05, 145, 55},
                            {0xFF34A853, 40, 105}, {0xFF4285F4, -10, 50}};
                    for (int i = 0; i < 4; i++) {
                        p.setColor(arcs[i][0]);
                        c.drawArc(r, arcs[i][1], arcs[i][2], false, p);
                    }
                    p.setColor(0xFF4285F4); p.setStyle(Paint.Style.FILL);
                    c.drawRect(12, 10.2f, 19.8f, 13.8f, p);
                    break;
                }
                case I_DICE: {
                    r.set(4, 4, 20, 20); c.drawRoundRect(r, 4, 4, p);
                    p.setStyle(Paint.Style.FILL);
                    c.drawCircle(9, 9, 1.5f, p); c.drawCircle(15, 15, 1.5f, p);
                    c.drawCircle(15, 9, 1.5f, p); c.drawCircle(9, 15, 1.5f, p);
                    break;
                }
                case I_GLOBE: {
                    c.drawCircle(12, 12, 9, p);
                    c.drawLine(3, 12, 21, 12, p);
                    c.drawOval(new RectF(8, 3, 16, 21), p);
                    break;
                }
                case I_PLAY: {
                    p.setStyle(Paint.Style.FILL);
                    path.moveTo(8, 5); path.lineTo(19, 12); path.lineTo(8, 19); path.close();
                    c.drawPath(path, p);
                    break;
                }
                case I_HELP: {
                    c.drawCircle(12, 12, 9, p);
                    path.moveTo(9.6f, 9.3f); path.cubicTo(9.6f, 6.5f, 14.5f, 6.5f, 14.4f, 9.6f);
                    path.cubicTo(14.3f, 11.5f, 12, 11.4f, 12, 13.6f);
                    c.drawPath(path, p);
                    p.setStyle(Paint.Style.FILL); c.drawCircle(12, 16.8f, 1.2f, p);
                    break;
                }
                case I_INFO: {
                    c.drawCircle(12, 12, 9, p);
                    c.drawLine(12, 7.5f, 12, 13.2f, p);
                    p.setStyle(Paint.Style.FILL); c.drawCircle(12, 16.6f, 1.3f, p);
                    break;
                }
                case I_WIFI: {
                    // three signal arcs over a filled dot
                    r.set(2.5f, 8.5f, 21.5f, 28); c.drawArc(
                        new RectF(2.5f, 4, 21.5f, 23), 215, 110, false, p);
                    c.drawArc(new RectF(5.5f, 8, 18.5f, 21), 215, 110, false, p);
                    c.drawArc(new RectF(8.6f, 12, 15.4f, 19), 215, 110, false, p);
                    p.setStyle(Paint.Style.FILL); c.drawCircle(12, 19.2f, 1.5f, p);
                    break;
                }
                case I_PEOPLE: {
                    c.drawCircle(8, 9, 3, p); c.drawCircle(16, 9, 3, p);
                    path.moveTo(3, 19); path.cubicTo(3.6f, 16, 5.6f, 14.5f, 8, 14.5f);
                    path.cubicTo(10.4f, 14.5f, 12.4f, 16, 13, 19);
                    path.moveTo(11, 19); path.cubicTo(11.6f, 16, 13.6f, 14.5f, 16, 14.5f);
                    path.cubicTo(18.4f, 14.5f, 20.4f, 16, 21, 19);
                    c.drawPath(path, p);
                    break;
                }
                case I_GEAR: {
                    c.drawCircle(12, 12, 4, p);
                    // Eight teeth, one every 45°, each a radial line from radius 8 to radius 10
                    // around the hub.
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4;
                        c.drawLine(12 + 8 * (float) Math.cos(a), 12 + 8 * (float) Math.sin(a),
                            12 + 10 * (float) Math.cos(a), 12 + 10 * (float) Math.sin(a), p);
                    }
                    break;
                }
                case I_BACK: {
                    p.setStrokeWidth(2.4f);
                    // The chevron always points toward +x and is not mirrored for layout
                    // direction.
                    path.moveTo(9, 5); path.lineTo(16, 12); path.lineTo(9, 19);
                    c.drawPath(path, p);
                    break;
                }
                case I_PEN: {
                    path.moveTo(4, 20); path.lineTo(8, 20); path.lineTo(19, 9);
                    path.lineTo(15, 5); path.lineTo(4, 16); path.close();
                    c.drawPath(path, p);
                    break;
                }
                case I_PLUS: {
                    p.setStrokeWidth(2.4f);
                    c.drawLine(12, 5, 12, 19, p); c.drawLine(5, 12, 19, 12, p);
                    break;
                }
                case I_X: {
                    p.setStrokeWidth(2.2f);
                    c.drawLine(6, 6, 18, 18, p); c.drawLine(18, 6, 6, 18, p);
                    break;
                }
            }
            c.restore();
        }
    }

    // ---- mode-art thumbnail: mini 5×5 board with pawns and mode extras ----
    static final class ModeArt extends View {
        /**
         * A 14-unit cell plus a 3-unit gap gives a pitch of 17; five cells span 4 × 17 + 14 = 82
         * units.
         */
        private static final float CELL = 14f, GAP = 3f, PITCH = 17f, W = 82f;
        // modes whose last row is tinted
        private static final Set<String> MINT_LAST = new HashSet<>(Arrays.asList(
                "secret", "mines", "cards", "portal", "rocks", "blitz", "fog", "face", "crumble"));
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rf = new RectF();
        private final String mode;

        ModeArt(Context ctx, String mode) { super(ctx); this.mode = mode; }

        @Override protected void onDraw(Canvas c) {
            p.setColor(0x2E7890BE);
            rf.set(0, 0, getWidth(), getHeight());
            c.drawRoundRect(rf, dp(10), dp(10), p);
            c.save();
            // Scaling depends on the width alone, so the view should be roughly square for the
            // board to fit its height.
            float s = getWidth() / 94f; // board plus a 6-unit margin on each side
            c.scale(s, s);
            c.translate(6, 6);
            for (int y = 0; y < 5; y++)
                for (int x = 0; x < 5; x++) {
                    p.setColor(cellColor(y, x));
                    float left = x * PITCH, top = y * PITCH;
                    rf.set(left, top, left + CELL, top + CELL);
                    c.drawRoundRect(rf, 4, 4, p);
                }
            extras(c);
            c.restore();
        }

        /**
         * The checks run in order and the first match wins: the top row for face, crumble and
         * race, the center cell for center, then the bottom row for the modes in MINT_LAST.
         */
        private int cellColor(int y, int x) {
            if ((mode.equals("face") || mode.equals("crumble")) && y == 0) return 0xFFFFCFC9;
            if (mode.equals("race") && y == 0) return 0xFFD9D4FF;
            if (mode.equals("center") && y == 2 && x == 2) return GOLD;
            if (MINT_LAST.contains(mode) && y == 4) return 0xFFC8F0E2;
            return 0xD9FFFFFF;
        }

        private void extras(Canvas c) {
            // Pawn colors come from GameView.PC by index, and the center mode uses indices 0 to 3.
            int[] pc = GameView.PC;
            switch (mode) {
                case "center":
                    pawn(c, 0, 2, pc[0]); pawn(c, 2, 0, pc[1]);
                    pawn(c, 4, 2, pc[2]); pawn(c, 2, 4, pc[3]);
                    glyph(c, 2, 2, "\u2605", 0xFF6B4A10, 10, false);
                    return;
                case "portal":
                    two(c);
                    glyph(c, 1, 0, "\u25ce", 0xFFA77BFF, 14, true);
                    glyph(c, 3, 4, "\u25ce", 0xFFA77BFF, 14, true);
                    return;
                case "secret":
                    two(c);
                    glyph(c, 0, 3, "?", 0xFF6B4A10, 12, true);
                    return;
                case "fog":
                    two(c);
                    p.setColor(0xBF9AA3B5);
                    // The overlay spans the margin and the top two rows: rows 0 and 1 end at 17 +
                    // 14 = 31, so y up to 32 covers them.
                    c.drawRect(-6, -6, 88, 32, p);
                    return;
                case "key":
                    two(c);
                    glyph(c, 2, 2, "\u26bf", 0xFFD99A1E, 14, true);
                    return;
                case "face":
                    two(c);
                    // The bar lies in the 31 to 34 gap below row 1 and spans columns 1 and 2 (x
                    // from 17 to 48).
                    wall(c, 17, 31, 31, 3, pc[1], 1);
                    return;
                case "gems":
                    gem(c, 2, 2); gem(c, 1, 3);
                    pawn(c, 4, 0, pc[0]); pawn(c, 0, 4, pc[1]);
                    return;
                case "race":
                    pawn(c, 4, 1, pc[0]); pawn(c, 4, 3, pc[1]);
                    // This bar lies in the 48 to 51 gap below row 2 and spans columns 2 and 3 (x
                    // from 34 to 65).
                    wall(c, 34, 48, 31, 3, pc[0], 1);
                    return;
                case "team":
                    pawn(c, 4, 2, pc[0]); pawn(c, 0, 2, pc[0]);
                    pawn(c, 2, 0, pc[1]); pawn(c, 2, 4, pc[1]);
                    return;
                case "blitz":
                    two(c);
                    glyph(c, 2, 2, "\u06f1\u06f0", 0xFFE5484D, 12, true);
                    return;
                case "cards":
                    two(c);
                    glyph(c, 2, 1, "\u00bb", 0xFF2FBF71, 13, true);
                    glyph(c, 2, 3, "\u2744\ufe0e", 0xFF5FD4FF, 12, true);
                    glyph(c, 1, 2, "\u224b", 0xFFB07CFF, 13, true);
                    return;
                case "mines":
                    two(c);
                    glyph(c, 2, 1, "\u2738", 0xFFE5484D, 13, true);
                    glyph(c, 2, 3, "\u2738", 0xFFE5484D, 13, true);
                    return;
                case "rocks":
                    two(c);
                    wall(c, 17, 31, 31, 3, 0xFF7D8494, 1);
                    // A vertical bar in the 48 to 51 gap between columns 2 and 3, covering rows 0
                    // and 1.
                    wall(c, 48, 0, 3, 31, 0xFF7D8494, 1);
                    return;
                case "crumble":
                    two(c);
                    wall(c, 17, 31, 31, 3, pc[0], 0.45f);
                    wall(c, 48, 17, 3, 31, pc[1], 1);
                    return;
                default:
                    two(c);
            }
        }

        private void two(Canvas c) {
            pawn(c, 4, 2, GameView.PC[0]);
            pawn(c, 0, 2, GameView.PC[1]);
        }

        /**
         * The arguments are row then column; +7 is half a cell, so the pawn is centered in its
         * cell.
         */
        private void pawn(Canvas c, int y, int x, int color) {
            p.setColor(color);
            c.drawCircle(x * PITCH + 7, y * PITCH + 7, 5, p);
        }

        private void wall(Canvas c, float left, float top, float w, float h, int color, float alpha) {
            p.setColor(color);
            // The alpha replaces the color's own alpha; 0.45 gives (int) 114.75 = 114. It is reset
            // to 255 so later draws start opaque.
            p.setAlpha((int) (alpha * 255));
            rf.set(left, top, left + w, top + h);
            c.drawRoundRect(rf, 1.5f, 1.5f, p);
            p.setAlpha(255);
        }

        private void gem(Canvas c, int y, int x) {
            float cx = x * PITCH + 7, cy = y * PITCH + 7;
            c.save();
            // Rotating the rounded square 45° about the cell center turns it into a diamond.
            c.rotate(45, cx, cy);
            p.setColor(0xFF5EE0FF);
            rf.set(cx - 4, cy - 4, cx + 4, cy + 4);
            c.drawRoundRect(rf, 2, 2, p);
            c.restore();
        }

        private void glyph(Canvas c, int y, int x, String s, int color, float size, boolean bold) {
            p.setColor(color);
            p.setTextSize(size);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // The text size is in board units and scales with the canvas. Adding 0.36 × size to
            // the baseline roughly centers the glyph vertically in its cell.
            c.drawText(s, x * PITCH + 7, y * PITCH + 7 + size * 0.36f, p);
        }
    }

    /** A gold trophy: cup, handles, stem and base, a band in the given color and a star. */
    static final class Cup extends View {
        final int col;
        Cup(Context ctx, int col) { super(ctx); this.col = col; }
        @Override protected void onDraw(Canvas c) {
            // The trophy is drawn on a 96-unit grid scaled by the view width alone.
            float s = getWidth() / 96f;
            c.save();
            c.scale(s, s);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // gold gradient across the cup
            p.setShader(new LinearGradient(14, 0, 82, 0,
                new int[] {0xFFB9831C, 0xFFFFE08A, 0xFFF3BF3F, 0xFFA8740F},
                new float[] {0, 0.35f, 0.60f, 1}, Shader.TileMode.CLAMP));
            Path cup = new Path();
            cup.moveTo(26, 16); cup.lineTo(70, 16); cup.lineTo(70, 28);
            cup.cubicTo(70, 44, 61, 56, 48, 58);
            cup.cubicTo(35, 56, 26, 44, 26, 28); cup.close();
            c.drawPath(cup, p);
            // The stem and the base reuse the gold gradient shader set above.
            c.drawRect(42, 56, 54, 70, p);
            c.drawRoundRect(new RectF(28, 70, 68, 80), 3, 3, p);
            // handles
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(6); p.setStrokeCap(Paint.Cap.ROUND);
            // The two handle curves mirror each other about x = 48 and are stroked 6 units wide
            // with the gradient still active.
            Path h = new Path();
            h.moveTo(26, 22); h.lineTo(14, 22); h.cubicTo(14, 36, 22, 44, 31, 45);
            h.moveTo(70, 22); h.lineTo(82, 22); h.cubicTo(82, 36, 74, 44, 65, 45);
            c.drawPath(h, p);
            // The shader is cleared so the band and the star use plain colors.
            p.setShader(null); p.setStyle(Paint.Style.FILL);
            // band in the given color
            p.setColor(col);
            c.drawRoundRect(new RectF(24, 80, 72, 88), 3, 3, p);
            p.setColor(0xE6FFF8D6); // star color
            // a five-point star on the cup body, pointing up
            Path st = new Path();
            // Ten points alternate between radius 9 and radius 4, starting at −90° (straight up)
            // and stepping 36°, around the center (48, 33). This produces a five-point star.
            for (int i = 0; i < 10; i++) {
                double a = -Math.PI / 2 + i * Math.PI / 5;
                float rr = i % 2 == 0 ? 9f : 4f;
                float px = 48 + rr * (float) Math.cos(a), py = 33 + rr * (float) Math.sin(a);
                if (i == 0) st.moveTo(px, py); else st.lineTo(px, py);
            }
            st.close(); c.drawPath(st, p);
            c.restore();
        }
    }

}
