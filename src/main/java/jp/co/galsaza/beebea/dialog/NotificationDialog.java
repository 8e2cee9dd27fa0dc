/*
 * Builds a notice dialog with a positive button and an optional negative one, using the framework
 * AlertDialog rather than the AppCompat one. The newInstance overloads store texts in the
 * arguments via BaseDialog. The three-argument overload passes a null negative text, which leaves
 * the dialog with no negative button. Button callbacks are set after construction and kept only in
 * fields, so a recreated instance has none.
 */
package jp.co.galsaza.beebea.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

public class NotificationDialog extends BaseDialog {
    private static final String KEY_NEGATIVE_TEXT = "key_negative_text";
    private static final String KEY_POSITIVE_TEXT = "key_positive_text";

    private DialogInterface.OnClickListener mPositiveCallback;
    private DialogInterface.OnClickListener mNegativeCallback;
            
    public void setPositiveCallback(DialogInterface.OnClickListener callback) {
        this.mPositiveCallback = callback;
    }

    public void setNegativeCallback(DialogInterface.OnClickListener callback) {
        this.mNegativeCallback = callback;
    }

    /**
     * Calls this method for create dialog
     * @param title Function Dialog's title
     * @param message Message content.
     * @param positiveText Positive button's text.
     * @return dialog
     */
    public static NotificationDialog newInstance(String title, String message, String positiveText) {
        return newInstance(title, message, null, positiveText);
    }

    /**
     *
     * @param title Function Dialog's title
     * @param message Message content.
     * @param negativeText negative button's text
     * @param positiveText Positive button's text.
     * @return dialog
     */
    public static NotificationDialog newInstance(String title, String message, String negativeText, String positiveText) {
        NotificationDialog dialog = new NotificationDialog();
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Empty or null texts are never stored, so the key stays absent. A missing positive text
        // later falls back to the platform OK label, and a missing negative text means no negative
        // button.
        if (!TextUtils.isEmpty(negativeText)) {
            dialog.setStringArgument(KEY_NEGATIVE_TEXT, negativeText);
        }
        if (!TextUtils.isEmpty(positiveText)) {
            dialog.setStringArgument(KEY_POSITIVE_TEXT, positiveText);
        }
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = this.getTitle(null);
        // Unlike AlertFragment this checks only for null, so an empty title string is still passed
        // to the builder.
        if (title != null) {
            builder.setTitle(title);
        }

        String mess = this.getMessage(null);
        if (mess != null) {
            builder.setMessage(mess);
        }

        //    OK
        String btnOkText = this.getStringArgument(KEY_POSITIVE_TEXT, getString(android.R.string.ok));
        builder.setPositiveButton(btnOkText, this.mPositiveCallback);

        // CANCEL (optional)
        String btnCancelText = this.getStringArgument(KEY_NEGATIVE_TEXT, null);
        // Example: newInstance("T", "M", "Close") stores no negative key, so this reads null and
        // the dialog shows only the positive button, labelled "Close".
        if (btnCancelText != null) {
            builder.setNegativeButton(btnCancelText, this.mNegativeCallback);
        }

        return builder.create();
    }

    /**
     * Only delegates, so BaseDialog's dismiss listener still fires.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
