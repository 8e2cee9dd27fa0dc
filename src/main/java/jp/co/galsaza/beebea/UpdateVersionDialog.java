/*
 * Builds a one-button alert from a title, a message and a button label kept in the fragment's
 * arguments. The caller creates it with newInstance and may attach a listener with
 * setPositiveCallback. The button forwards clicks to that listener when one is set.
 */
package jp.co.galsaza.beebea;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks the user to update the app; its one button runs the positive callback.
 */
public class UpdateVersionDialog extends DialogFragment {
    /**
     * Because these texts live in the arguments Bundle, they survive the fragment being
     * re-created.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_POSITIVE = "positive";

    /**
     * This listener is not saved with the fragment. After re-creation it stays null until set
     * again, and the button then only closes the dialog.
     */
    private DialogInterface.OnClickListener mPositiveCallback;

    public static UpdateVersionDialog newInstance(String title, String message, String positive) {
        UpdateVersionDialog dialog = new UpdateVersionDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE, positive);
        dialog.setArguments(args);
        return dialog;
    }

    public void setPositiveCallback(DialogInterface.OnClickListener callback) {
        mPositiveCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The callback may be set after the dialog is added, so it is looked up at click time.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(KEY_TITLE))
                .setMessage(args.getString(KEY_MESSAGE))
                .setPositiveButton(args.getString(KEY_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mPositiveCallback != null) {
                            mPositiveCallback.onClick(dialog, which);
                        }
                    }
                })
                .create();
    }
}
