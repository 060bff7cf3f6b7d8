package app.prayer;

import android.widget.FrameLayout;

import fr.garroria.tv.AfnonDream;

/**
 * Second half of the screensaver move: once the content box has faded out, it is placed at the new
 * design offset and fades back in.
 */
public final class SlideInRunnable implements Runnable {
    public final AfnonDream dream;
    public final float x;
    public final float y;

    /**
     * x and y are unscaled here; run() multiplies them by DisplayScale.scale.
     */
    public SlideInRunnable(AfnonDream dream, float x, float y) {
        this.dream = dream;
        this.x = x;
        this.y = y;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // This runs while the box is still at alpha 0, so the jump to the new offset is never
        // seen.
        FrameLayout content = dream.contentLayout;
        // x and y are design pixels, scaled like the initial translation (1140, 250).
        content.setTranslationX(x * DisplayScale.scale);
        content.setTranslationY(y * DisplayScale.scale);
        // Same 800 ms as the fade-out.
        content.animate().alpha(1.0f).setDuration(800L).start();
    }
}
