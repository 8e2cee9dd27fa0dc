/*
 * Base for the app's activities. It records in BeeBeaApplication which activity is in the
 * foreground, so AsyncHttpRequest can decide whether to show its error screen. It also shows
 * notification pop-ups as NotificationDialog fragments. Each show method first dismisses all
 * dialogs recorded in mNotificationDialogs, so only the newest pop-up opened here stays up.
 */
package jp.co.galsaza.beebea;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.galsaza.beebea.dialog.NotificationDialog;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Every dialog shown since the last dismissPendingDialog call, including ones the user has
     * already closed.
     */
    private List<NotificationDialog> mNotificationDialogs = new ArrayList<>();

    private static final String DIALOG_ALERT_PUSH_TAG = "dialog_tag";
    private static final String DIALOG_BEACON_POINT_TAG = "dialog_beacon_point_tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonFunction.checkShowBadgeHome(this);
    }

    @Override
    protected void onResume() {
        // Read by AsyncHttpRequest.isForeground to decide whether an error alert may be shown.
        super.onResume();
        //set this activity is showing in foreground
        BeeBeaApplication.get(this)
                .setCurrentActivity(this);
    }

    /**
     * Clearing here means that between onPause and the next onResume no activity counts as
     * foreground, so a failed request's alert is skipped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        BeeBeaApplication.get(this)
                .setCurrentActivity(null);
    }

    /**
     * Show dialog when user receive push message
     *
     * @param pushMessage String
     * @param deepLinkIntent Intent
     */
    public void showDialog(String pushMessage, final Intent deepLinkIntent) {
        dismissPendingDialog();
        NotificationDialog dialog = NotificationDialog.newInstance("", pushMessage, "閉じる", "開く");
        dialog.setPositiveCallback(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The deep link starts before the dialog closes; the negative button only closes
                // it.
                startActivity(deepLinkIntent);
                dialog.dismiss();
            }
        });

        dialog.setNegativeCallback(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // commitAllowingStateLoss lets the dialog be added even after onSaveInstanceState, where
        // commit would throw. The cost is that the dialog isn't restored if the activity is
        // recreated.
        getSupportFragmentManager().beginTransaction()
                .add(dialog, DIALOG_ALERT_PUSH_TAG).commitAllowingStateLoss();
        mNotificationDialogs.add(dialog);
    }

    /**
     * Show Dialog when get point on beacon
     *
     * @param pushMessage String
     */
    public void showDialogBeaconPoint(String pushMessage) {
        dismissPendingDialog();
        NotificationDialog dialog = NotificationDialog.newInstance(null, pushMessage, "閉じる");
        getSupportFragmentManager().beginTransaction()
                .add(dialog, DIALOG_BEACON_POINT_TAG).commitAllowingStateLoss();

        mNotificationDialogs.add(dialog);
    }

    public void showDialogBeaconPoint(String pushMessage, boolean isRedirectToPointPurchase) {
        dismissPendingDialog();
        NotificationDialog dialog;

        // When true, the positive button opens PointPaymentActivity; otherwise the dialog gets a
        // single label and no callback.
        if (isRedirectToPointPurchase) {
            dialog = NotificationDialog.newInstance(null, pushMessage, "Cancel", "OK");

            dialog.setPositiveCallback(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(BaseActivity.this, PointPaymentActivity.class));
                }
            });

        } else {
            dialog = NotificationDialog.newInstance(null, pushMessage, "OK");

        }
        getSupportFragmentManager().beginTransaction()
                .add(dialog, DIALOG_BEACON_POINT_TAG).commitAllowingStateLoss();

        mNotificationDialogs.add(dialog);
    }

    /**
     * Update the possession point display on the UI thread.
     */
    public void updatePossessionPoint() {
        // runOnUiThread lets callers on other threads refresh the point display; when called on
        // the UI thread it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonFunction.setPossessionPoint(BaseActivity.this);
            }
        });
    }

    /**
     * Dismiss the pop-ups shown before
     */
    private void dismissPendingDialog() {
        // Dismisses each recorded dialog, skipping null entries, then empties the list.
        for (NotificationDialog dialog : mNotificationDialogs) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        mNotificationDialogs.clear();
    }

    private void checkDialogShowing(String tag) {
        NotificationDialog currentDialog = (NotificationDialog) getSupportFragmentManager().findFragmentByTag(tag);
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
    }
}
