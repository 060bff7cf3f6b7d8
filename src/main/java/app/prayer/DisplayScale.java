/*
 * Keeps one global factor, screen width over the 1920 px design width, for converting design
 * sizes; it stays 1.0 until updateScale runs.
 */
package app.prayer;

import android.content.ContextWrapper;
import android.view.animation.PathInterpolator;

public abstract class DisplayScale {
    public static float scale = 1.0f;
    public static final PathInterpolator interpolator = new PathInterpolator(0.2f, 0.8f, 0.2f, 1.0f);

    // layouts are designed for a 1920 px wide screen
    public static void updateScale(ContextWrapper contextWrapper) {
        scale = contextWrapper.getResources().getDisplayMetrics().widthPixels / 1920.0f;
    }

    /**
     * For example, a 1280 px screen gives 0.667, and toPx(30) returns 20.
     */
    public static int toPx(float f) {
        return Math.round(scale * f);
    }

    public static int dp(float f) {
        return toPx(f);
    }
}
