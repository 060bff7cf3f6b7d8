package app.prayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * On/off state of a settings switch row, drawn as one solid pill whose colour gives the state.
 * On the cream focused row the colours are swapped for darker ones so the pill still reads.
 */
public final class ToggleSwitchView extends View {
    /**
     * The state and the colour are fixed at construction, so showing a changed switch needs a new
     * view.
     */
    public final boolean checked;
    public final boolean focused;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF pill = new RectF();

    public ToggleSwitchView(Context context, boolean checked, boolean focused) {
        super(context);
        this.checked = checked;
        this.focused = focused;
        // On: the accent for the row's background; off: the track colour of the options pill.
        if (checked) {
            paint.setColor(focused ? AppHelpers.themeActive : AppHelpers.themeLight);
        } else {
            paint.setColor(focused ? AppHelpers.focusedPill : AppHelpers.themeActive);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The bounds are set on every draw, so the pill follows size changes without
        // onSizeChanged.
        pill.set(0f, 0f, getWidth(), getHeight());
        // Half the height makes the ends full semicircles: a view 40 px high gets radius 20.
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(pill, radius, radius, paint);
    }
}
