/*
 * Applies the same focus rule as ColorSetter to a GlyphView: onChanged sets AppHelpers.themeActive
 * when focused and 0xFFEFE7D6 otherwise.
 */
package app.prayer;

/** Teinte le glyphe d'un GlyphView selon l'état de focus. */
public final class TintHighlighter implements SelectionListener {

    public final int kind;
    public final GlyphView target;

    public TintHighlighter(GlyphView glyphView, int kind) {
        this.kind = kind;
        this.target = glyphView;
    }

    @Override
    public final void onChanged(boolean focused) {
        // All three branches apply that same rule, so kind does not alter the colour.
        switch (kind) {
            case 0: {
                target.setColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
                break;
            }
            case 1: {
                target.setColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
                break;
            }
            default: {
                target.setColor(focused ? AppHelpers.themeActive : 0xFFEFE7D6);
                break;
            }
        }
    }
}
