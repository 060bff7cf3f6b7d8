package app.prayer;

import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Colours an app tile of the grid by focus: the name, the favourite star when there is one, and
 * the rounded plate behind the app icon.
 */
public final class ItemStyler implements SelectionListener {
    public final TextView name;
    /** Null for an app that is not a favourite. */
    public final GlyphView star;
    public final FrameLayout iconPlate;

    public ItemStyler(TextView name, GlyphView star, FrameLayout iconPlate) {
        this.name = name;
        this.star = star;
        this.iconPlate = iconPlate;
    }

    @Override
    public final void onChanged(boolean focused) {
        name.setTextColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
        if (star != null) {
            star.setColor(focused ? AppHelpers.themeActive : AppHelpers.themeLight);
        }
        // A fresh plate is built on every focus change, so no two tiles ever share one drawable.
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(focused ? AppHelpers.themeActive : AppHelpers.themeInactive);
        // 14 design px, scaled like the rest of the layout.
        plate.setCornerRadius(14f * DisplayScale.scale);
        iconPlate.setBackground(plate);
    }
}
