package app.prayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.FrameLayout;

/**
 * Focusable rounded card. It draws its own fill and border inside a margin of FOCUS_MARGIN design
 * px, which leaves room for the zoom on focus; its padding equals that margin, so children sit on
 * the card. While focused the card is cream and grows to focusScale.
 */
public final class FocusFrameLayout extends FrameLayout {
    /** Margin around the visible card, in design px; placeWithPadding grows the box by it. */
    public static final float FOCUS_MARGIN = 10f;

    public final float cornerRadius;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF cardRect = new RectF();
    /** Fill while not focused; cards start on the themed surface colour. */
    public int fillColor = AppHelpers.themeMid;
    /** Border width in design px, 0 for none. */
    public float borderWidth;
    /**
     * Scaling is about the view's centre, so a 200 px card is drawn 212 px wide, 6 px beyond each
     * side.
     */
    public float focusScale = 1.06f;
    public SelectionListener listener;

    /**
     * cornerRadius is in design px.
     */
    public FocusFrameLayout(Context context, float cornerRadius) {
        super(context);
        this.cornerRadius = cornerRadius;
        borderPaint.setStyle(Paint.Style.STROKE);
        setWillNotDraw(false);
        setFocusable(true);
        // Focus is moved by hand with requestFocus, which must also work while the window is in
        // touch mode.
        setFocusableInTouchMode(true);
        int margin = DisplayScale.toPx(FOCUS_MARGIN);
        setPadding(margin, margin, margin, margin);
    }

    /**
     * Colours used while not focused; borderWidth is in design px, 0 draws no border.
     */
    public void setColors(int fill, int border, float borderWidth) {
        fillColor = fill;
        borderPaint.setColor(border);
        this.borderWidth = borderWidth;
        // borderWidth stays in design px; only the paint holds screen px.
        borderPaint.setStrokeWidth(borderWidth * DisplayScale.scale);
        invalidate();
    }

    /**
     * The listener is told the current state at once, then every focus change.
     */
    public void setListener(SelectionListener listener) {
        this.listener = listener;
        // listener must not be null. The immediate call styles the row before any focus change
        // happens.
        listener.onChanged(isFocused());
    }

    @Override
    public final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Each animate() call replaces a scale animation still running, so quick focus moves end
        // at the last state.
        float scale = gainFocus ? focusScale : 1f;
        animate().scaleX(scale).scaleY(scale).setDuration(150L).setInterpolator(DisplayScale.interpolator).start();
        invalidate();
        if (listener != null) {
            listener.onChanged(gainFocus);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float margin = DisplayScale.toPx(FOCUS_MARGIN);
        float radius = cornerRadius * DisplayScale.scale;
        // A view narrower or shorter than twice the margin gives an empty or inverted card.
        cardRect.set(margin, margin, getWidth() - margin, getHeight() - margin);
        boolean focused = isFocused();
        fillPaint.setColor(focused ? 0xFFEFE7D6 : fillColor);
        canvas.drawRoundRect(cardRect, radius, radius, fillPaint);
        // The focused cream card is drawn without its border.
        if (!focused && borderWidth > 0f) {
            // The stroke is centred on its path, so the path is moved inward by half the width.
            float half = borderPaint.getStrokeWidth() / 2f;
            // For example, border 2 at scale 1 gives half = 1, and a radius of 12 is drawn as 11.
            cardRect.inset(half, half);
            canvas.drawRoundRect(cardRect, radius - half, radius - half, borderPaint);
        }
    }
}
