/*
 * Confirmation dialog that carries a bookmark's key and value. Its only effect is to set added
 * when yes is pressed, so the caller acts on key, value and added after the dialog is dismissed.
 */
package app.common.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.callavik.kehati.R;

/**
 * Asks whether to replace the bookmark that fills a slot. The drawer reads key, value and added
 * when the dialog is dismissed.
 */
public class BookmarkDialog extends AlertDialog
{
    public String key;
    public String value;
    /**
     * Stays false on cancel, on back or on a touch outside the dialog, since only the yes listener
     * sets it.
     */
    public boolean added = false;

    public BookmarkDialog(Context context, String key, String value) {
        super(context);
        this.key = key;
        this.value = value;
        setMessage(context.getString(R.string.bookmarks_are_you_sure_dialog));
        // either button dismisses the dialog; only yes marks the bookmark as added
        setButton(BUTTON_POSITIVE, context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                added = true;
            }
        });
        // A null listener still shows the button, which then only dismisses the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
