package app.prayer;

/**
 * Told by a FocusFrameLayout when its focus state changes, and once with the current state when
 * it is set on the frame.
 */
public interface SelectionListener {
    /**
     * selected is the frame's new focus state, or its current one when the listener is first set.
     */
    void onChanged(boolean selected);
}
