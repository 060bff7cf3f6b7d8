/*
 * Dialog button handler that passes the EditText's current text to the ValueListener and leaves
 * closing to the dialog. It reacts the same way to whichever button it is attached to.
 */
package app.prayer;

import android.content.DialogInterface;
import android.widget.EditText;

public final class TextInputOkListener
        implements DialogInterface.OnClickListener
{
    public final ValueListener listener;

    public final EditText input;

    public TextInputOkListener(ValueListener listener, EditText input)
    {
        this.listener = listener;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        String text = input.getText().toString();
        listener.saveInput(text);
    }
}
