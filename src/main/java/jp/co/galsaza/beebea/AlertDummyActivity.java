/*
 * Shows a non-cancelable error dialog whose message is the "MESSAGE" intent extra, which
 * AsyncHttpRequest passes when a reply fails to parse as JSON. Pressing its only button ends the
 * whole app.
 */
package jp.co.galsaza.beebea;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class AlertDummyActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dummy);
        Intent intent = getIntent();
        String strMessage = intent.getStringExtra("MESSAGE");
        new AlertDialog.Builder(this)
                .setTitle(getApplicationContext().getString(R.string.title_alert_error))
                .setCancelable(false)
                .setMessage(strMessage)
                .setPositiveButton(getString(R.string.title_positive_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finishAffinity closes every activity in this task first, then
                        // System.exit ends the process.
                        finishAffinity();
                        System.exit(0);
                    }
                }).create()
                .show();
    }
}
