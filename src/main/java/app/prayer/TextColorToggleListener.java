/*
 * Recolours a label and its glyph when a selection turns on or off. Both take the active theme
 * colour when on. When off, the label takes the fixed colour. The glyph takes it too, except in
 * mode 1, where it uses the light theme colour.
 */
package app.prayer;

import android.widget.TextView;

public final class TextColorToggleListener implements SelectionListener {
    public final int mode;
    public final TextView label;
    public final GlyphView target;
    public TextColorToggleListener(TextView label, GlyphView target, int mode) { this.mode = mode; this.label = label; this.target = target; }
    /**
     * Mode 0 and any mode other than 1 behave the same way.
     */
    @Override public final void onChanged(boolean on) { int color = -1054762; switch (mode) { case 0:
                        label.setTextColor(on ? AppHelpers.themeActive : color);
                        target.setColor(on ? AppHelpers.themeActive : color);
                        break;
                    case 1:
                    label.setTextColor(on ? AppHelpers.themeActive : color);
                    target.setColor(on ? AppHelpers.themeActive : AppHelpers.themeLight);
                    break;
                default:
                    label.setTextColor(on ? AppHelpers.themeActive : color);
                    target.setColor(on ? AppHelpers.themeActive : color);
                    break;
            } }
}
