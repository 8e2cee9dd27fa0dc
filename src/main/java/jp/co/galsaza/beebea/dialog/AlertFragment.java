/*
 * Builds a confirm-style alert as a DialogFragment. The newInstance overloads store the title,
 * message and button labels in the fragment arguments through BaseDialog, and onCreateDialog reads
 * them back when the framework asks for the dialog. Click listeners are set separately after
 * construction and are kept in fields.
 */
package jp.co.galsaza.beebea.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

public class AlertFragment extends BaseDialog {

    private static final String KEY_POSITIVE = "positive";
    private static final String KEY_NEGATIVE = "negative";


    /**
     * Listeners live only in fields, not in the arguments bundle, so an instance the framework
     * recreates starts with them null. A null listener still lets its button close the dialog.
     */
    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnClickListener mNegativeListener;

    public void setPositiveListener(DialogInterface.OnClickListener l) {
        this.mPositiveListener = l;
    }

    public void setNegativeListener(DialogInterface.OnClickListener l) {
        this.mNegativeListener = l;
    }

    public static AlertFragment newInstance(String message) {
        AlertFragment dialog = new AlertFragment();
        dialog.setMessage(message);
        return dialog;
    }
    /**
     * A null btnOkText is stored as null, and Bundle.getString then returns the default, so
     * onCreateDialog falls back to the platform OK label.
     */
    public static AlertFragment newInstance(String message, String btnOkText) {
        AlertFragment dialog = new AlertFragment();
        dialog.setMessage(message);
        dialog.setStringArgument(KEY_POSITIVE, btnOkText);
        return dialog;

    }
    public static AlertFragment newInstance(String message, String btnOkText, String btnCancelText) {
        AlertFragment dialog = new AlertFragment();
        dialog.setMessage(message);
        dialog.setStringArgument(KEY_POSITIVE, btnOkText);
        dialog.setStringArgument(KEY_NEGATIVE, btnCancelText);
        return dialog;
    }

    public static AlertFragment newInstance(String title, String message, String btnOkText, String btnCancelText) {
        AlertFragment dialog = new AlertFragment();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setStringArgument(KEY_POSITIVE, btnOkText);
        dialog.setStringArgument(KEY_NEGATIVE, btnCancelText);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = this.getTitle(null);
        String mess = this.getMessage(null);

        // TextUtils.isEmpty treats null and "" alike, so a missing or empty title leaves the
        // dialog with no title area.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(mess)) {
            builder.setMessage(mess);
        }

        String btnOkText = this.getStringArgument(KEY_POSITIVE, getString(android.R.string.ok));
        String btnCancelText = this.getStringArgument(KEY_NEGATIVE, getString(android.R.string.cancel));

        // Both buttons are always added. When only a message was given, the labels fall back to
        // the platform OK and Cancel strings.
        builder.setPositiveButton(btnOkText, this.mPositiveListener);
        builder.setNegativeButton(btnCancelText, this.mNegativeListener);

        return builder.create();
    }
}
