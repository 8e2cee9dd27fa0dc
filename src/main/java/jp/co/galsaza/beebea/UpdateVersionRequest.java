/*
 * Checks on a background thread whether the installed app version is below a minimum required by
 * the server. If it is, it shows an update dialog whose positive button opens the URL the server
 * supplied. The constructor reads the dialog strings once, and excute first dismisses any dialog
 * already shown under the shared fragment tag. It then fetches JSON with OkHttp, parses it with
 * Gson into mUpdateVersion and calls showUpdateIfNeed. That method compares the package
 * versionName with the required version through compare and moves to the UI thread to add the
 * dialog fragment.
 */
package jp.co.galsaza.beebea;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.concurrent.TimeUnit;

/**
 * Http request which get json of updating version from server.
 */

public class UpdateVersionRequest {
    private static final String TAG = UpdateVersionRequest.class.getSimpleName();

    /**
     * Result codes of compare; only BIGGER leads to the dialog, and it means the current version
     * is lower than the required one.
     */
    private static final int BIGGER = 1;
    private static final int SMALLER_OR_EQUAL = -1;
    private Activity mActivity;

    private String mTitle;
    private String mMessage;
    private String mPositiveText;
    /**
     * Written on the worker thread in excute, then read by showUpdateVersionDialog and by its
     * click listener when the user taps the button.
     */
    private UpdateVersion mUpdateVersion;

    public UpdateVersionRequest(Activity activity) {
        mActivity = activity;
        // The strings are loaded here, on the constructing thread, so the dialog can be built
        // later from stored values alone.
        initResources();
    }

    private void initResources() {
        Resources resources = mActivity.getResources();
        mTitle = resources.getString(R.string.dialog_title_update);
        mMessage = resources.getString(R.string.dialog_message_update);
        mPositiveText = resources.getString(R.string.dialog_positive_text_update);
    }

    /**
     * Send request to server.
     */
    public void excute() {
        // Runs before the request starts, so a dialog left from an earlier call is closed and two
        // copies don't stack.
        initDialogIfNeeded();
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                //set timeout
                client.setConnectTimeout(10, TimeUnit.SECONDS);
                client.setWriteTimeout(10, TimeUnit.SECONDS);
                client.setReadTimeout(30, TimeUnit.SECONDS);

                //set the get URL
                Request.Builder rBuilder = new Request.Builder();
                rBuilder.url("https://admin.pointapp.example/admin/html/user/30_cpwnddflli/api/appversionandroid");
                Request request = rBuilder.build();
                try {
                    // execute() and string() block until the whole body arrives, which is why this
                    // runs on its own thread. Any failure in the network, Gson or a version string
                    // that isn't numeric is only printed.
                    String json = client.newCall(request).execute().body().string();
                    Log.i(TAG, "version info json: " + json);
                    Gson gson = new Gson();
                    mUpdateVersion = gson.fromJson(json, UpdateVersion.class);
                    showUpdateIfNeed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void initDialogIfNeeded() {
        // The tag must match the one passed to ft.add in showUpdateVersionDialog, or the old
        // dialog is never found.
        UpdateVersionDialog dialog = (UpdateVersionDialog) mActivity.getFragmentManager().findFragmentByTag("update_version_dialog_fragment_tag");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showUpdateIfNeed() {
        // Still on the worker thread here; only the fragment work is posted to the main thread.
        if (!isNeedUpdateVersion()) return;

        // The check runs on the worker thread; the dialog's fragment transaction on the main one.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showUpdateVersionDialog();
            }
        });
    }

    private void showUpdateVersionDialog() {
        Log.e(TAG, mUpdateVersion.getUpdateUrl());
        UpdateVersionDialog dialog = UpdateVersionDialog.newInstance(mTitle, mMessage, mPositiveText);
        FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
        ft.add(dialog, "update_version_dialog_fragment_tag");
        // commitAllowingStateLoss still commits after the activity has saved its state, at the
        // cost of the dialog not being restored later.
        ft.commitAllowingStateLoss();
        // The transaction is only scheduled and runs after this method returns on the main thread,
        // so the callback is in place before the dialog appears.
        dialog.setPositiveCallback(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If no installed app can open the URL, the ActivityNotFoundException is printed
                // and the tap does nothing else.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUpdateVersion.getUpdateUrl()));
                try {
                    mActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Whether updating version is needed
     * @return needed
     */
    private boolean isNeedUpdateVersion() {
        if (mActivity == null) return false;

        // Stays 0 unless compare runs; a missing package record returns false straight away
        // instead.
        int compareResult = 0;
        PackageManager manager = mActivity.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(), 0);
            compareResult = compare(info.versionName, mUpdateVersion.getRequiredVersion());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        // Equal or higher versions give SMALLER_OR_EQUAL, so no update is offered.
        return (compareResult == BIGGER);
    }

    /**
     * Compare current version with required version

     * @return BIGGER if current is lower than required, otherwise SMALLER_OR_EQUAL
     */
    public int compare(String current, String required) {
        // An empty or null string on either side counts as "no update needed".
        if (TextUtils.isEmpty(required) || TextUtils.isEmpty(current)) return SMALLER_OR_EQUAL;

        String[] currentVarsion = current.split("\\.");
        String[] requiredVersion = required.split("\\.");
        // Dot-separated segments are compared as integers, and a side that runs out counts as 0.
        // "1.2" vs "1.2.0" are equal; "1.9" vs "1.10" gives 9 < 10, so BIGGER. A segment like
        // "0-beta" makes parseInt throw NumberFormatException.
        int length = Math.max(currentVarsion.length, requiredVersion.length);
        for (int index = 0; index < length; index ++) {
            int cur = 0;
            if (index < currentVarsion.length) {
                cur = Integer.parseInt(currentVarsion[index]);
            }
            int req = 0;
            if (index < requiredVersion.length) {
                req = Integer.parseInt(requiredVersion[index]);
            }
            if (cur < req) return BIGGER;
            if (cur > req) return SMALLER_OR_EQUAL;
        }
        return SMALLER_OR_EQUAL;
    }

}
