/*
 * Commits an EditText from the keyboard's action key. It hands the current text to the
 * ValueListener, dismisses the dialog and returns true so the event counts as handled. Any action
 * id or key event commits, not only Done.
 */
package app.prayer;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public final class TextInputEditorListener
        implements TextView.OnEditorActionListener
{
    public final ValueListener listener;

    public final EditText input;

    public final AlertDialog dialog;

    public TextInputEditorListener
            (ValueListener listener, EditText input, AlertDialog dialog)
    {
        this.listener = listener;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public final boolean onEditorAction
            (TextView textView, int i, KeyEvent keyEvent)
    {
        String text = input.getText().toString();
        listener.saveInput(text);
        dialog.dismiss();
        return true;
    }
}
