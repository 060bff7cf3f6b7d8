/*
 * Draws up to five rounded bars on a View. When not animating, the bars stand still at fixed
 * heights. When animating, they ease toward either RadioPlayer's measured levels or a sine-driven
 * motion. Each onDraw schedules ticker again 40 ms later while animating, attached and visible,
 * and onDetachedFromWindow removes it.
 */
package app.prayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * Égaliseur animé quand la lecture est active, barres figées à l'arrêt.
 */
public final class EqualizerView extends View {

    public static final float[] BAR_HEIGHTS = {0.35f, 0.6f, 0.45f, 0.75f, 0.3f};

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public final int barCount;
    /** Hauteur lissée de chaque barre. */
    public final float[] barLevels = new float[5];

    public boolean animating;

    public final ActionTask ticker = new ActionTask(this, 4);

    public EqualizerView(Context context, int barsLogical) {
        super(context);
        // Clamped to 1..5 so it never exceeds BAR_HEIGHTS or barLevels, e.g. 0 becomes 1 and 8
        // becomes 5.
        barCount = Math.max(1, Math.min(5, barsLogical));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // The width splits into barCount bars of two units and barCount-1 gaps of one unit: 3 bars
        // over 240 px give groupW 30 and bars 60 px wide at x 0, 90 and 180, the last ending at
        // 240.
        float groupW = w / (this.barCount * 3.0f - 1.0f);
        float barW = 2.0f * groupW;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < this.barCount; i++) {
            // Avec moins de cinq barres, la première hauteur est sautée.
            int v;
            if (this.barCount >= 5) {
                v = i;
            } else {
                v = Math.min(4, i + 1);
            }
            // Amplitude cible selon l'état ; lissage seulement pendant l'animation.
            float target;
            float easing;
            if (!this.animating) {
                target = BAR_HEIGHTS[v];
                easing = 1f;
            } else {
                if (RadioPlayer.visualizing)   {
                    // Son réel : niveaux mesurés.
                    target = RadioPlayer.levels[v] * 0.82f + 0.18f;
                    easing = 0.5f;
                } else {
                    target = 0.45f + 0.35f * (float) Math.sin(v * 1.7 + (double) t / (double) (v * 70 + 260));
                    easing = 0.5f;
                }
            }
            // With easing 1 the bar jumps straight to target; with 0.5 it covers half the
            // remaining gap per frame, e.g. from 0.2 toward 0.8 it goes to 0.5, then 0.65.
            barLevels[i] += (target - barLevels[i]) * easing;
            // Never shorter than barW, so a silent bar still draws as a round dot.
            float hh = Math.max(barW, barLevels[i] * h);
            float x = i * (barW + groupW);
            bounds.set(x, h - hh, x + barW, h);
            canvas.drawRoundRect(bounds, barW / 2f, barW / 2f, paint);
        }
        // removeCallbacks before postDelayed keeps at most one pending ticker however often onDraw
        // runs.
        if (this.animating && isAttachedToWindow() && getWindowVisibility() == VISIBLE) {
            removeCallbacks(ticker);
            postDelayed(ticker, 40);
        }
    }
}
