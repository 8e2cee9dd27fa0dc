package jp.co.galsaza.beebea.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import jp.co.galsaza.beebea.R;

/**
 * Static helpers for SDK level checks, installed packages, runtime permissions, the soft keyboard
 * and the home-screen shortcut.
 */
public class AndroidUtils {
    /**
     * Check the sdk of device
     *
     * @return device has sdk api level greater than or equal 23
     */
    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Check the sdk of device
     *
     * @return Device has sdk api level greater than or equal 21
     */
    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Check the application has been installed or not
     *
     * @param context     Context of activity
     * @param packagename Application package
     * @return true if the package is installed
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Only the lookup's exception matters here; the returned info is discarded, so a
            // package found by the manager counts as installed.
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean canReadExternalStorage(Context context) {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean canClearAppCache(Context context) {
        return hasPermission(context, Manifest.permission.CLEAR_APP_CACHE);
    }

    public static boolean canWriteExternalStorage(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static boolean hasPermission(Context context, String permission) {
        // ContextCompat handles devices below API 23, where granted install-time permissions are
        // reported without a runtime prompt.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager
                .PERMISSION_GRANTED;
    }
    /**
     * Hide keyboard of activity
     *
     * @param context The context of activity
     * @param view    The view on the activity
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token must come from a view attached to the window; flags 0 hides the keyboard
        // however it was shown.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Add shortcut to home screen
     *
     * @param context       Context
     * @param aClassToStart Class will be executed from shortcut
     */
    public static void initShorcutOnHome(Context context, Class<?> aClassToStart) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag keeps this to one broadcast per install; clearing app data sends the shortcut
        // request again.
        boolean isCreatedShortCut = prefs.getBoolean("is_create_shorcut", false);
        if (!isCreatedShortCut) {
            Intent shortcutIntent = new Intent(context, aClassToStart);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    ShortcutIconResource.fromContext(context,
                            R.mipmap.ic_launcher));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
            // Asks the launcher not to add a second icon when one with the same name already
            // exists.
            addIntent.putExtra("duplicate", false);
            // The broadcast only reaches launchers that listen for this action; others ignore it,
            // but the flag is still set afterwards.
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(addIntent);

            // apply() writes asynchronously, so a second call in the same moment may still read
            // false and broadcast twice.
            prefs.edit().putBoolean("is_create_shorcut", true).apply();
        }
    }
}
