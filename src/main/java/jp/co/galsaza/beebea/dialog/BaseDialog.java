/*
 * Base for the app's dialog fragments: it keeps the title, message and other string values in the
 * fragment arguments bundle, so they survive recreation, and it forwards dismissal to an optional
 * listener. Subclasses write values through setStringArgument before the dialog is shown and read
 * them in onCreateDialog.
 */
package jp.co.galsaza.beebea.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class BaseDialog extends DialogFragment {
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TITLE  = "title";
    private DialogInterface.OnDismissListener onDismissListener;

    public void setTitle(String title) {
        setStringArgument(KEY_TITLE, title);
    }

    public void setMessage(String message) {
        setStringArgument(KEY_MESSAGE, message);
    }

    public String getTitle(String defValue) {
        // Before any value is set there is no bundle, so the default is returned; a key stored
        // with null also yields the default.
        return getArguments() != null ? getArguments().getString(KEY_TITLE, defValue) : defValue;
    }

    public String getMessage(String defValue) {
        return getArguments() != null ? getArguments().getString(KEY_MESSAGE, defValue) : defValue;
    }

    public void setStringArgument(String key, String value) {
        getLazyArguments().putString(key, value);
    }

    public String getStringArgument(String key, String defValue) {
        return getArguments() != null ? getArguments().getString(key, defValue) : defValue;
    }

    /**
     * Creates and attaches the bundle on the first write only; later writes reuse it.
     * Fragment.setArguments is rejected once the fragment's state has been saved, so values must
     * be written before the fragment is added.
     */
    protected Bundle getLazyArguments() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        }
        return bundle;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * The framework's own dismissal handling runs first, then the external listener if one was
     * set.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (this.onDismissListener != null) {
            this.onDismissListener.onDismiss(dialog);
        }
    }
}
