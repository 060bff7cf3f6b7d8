/*
 * Single-method callback receiving one int through onSelect.
 */
package app.prayer;

public interface IntListener {
    void onSelect(int i);
}
