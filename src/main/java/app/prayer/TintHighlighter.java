package app.prayer;

/** Teinte le glyphe d'un IconView3 selon l'état de focus. */
public final class TintHighlighter implements SelectionListener {

    /**
     * kind picks the switch branch; every branch applies the same focused/unfocused colours.
     */
    public final int kind;
    public final IconView3 target;

    public TintHighlighter(IconView3 iconView3, int kind) {
        this.kind = kind;
        this.target = iconView3;
    }

    @Override
    public final void onChanged(boolean focused) {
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
