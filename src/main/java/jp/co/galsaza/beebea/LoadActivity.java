package jp.co.galsaza.beebea;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.galsaza.beebea.api.DownloadCommand;
import jp.co.galsaza.beebea.api.DownloadService;

/**
 * Fetches the shop's template through DownloadService, then goes on to the top screen for a
 * logged-in user or to the select screen for a new one.
 */
public class LoadActivity extends BaseActivity {

    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(DownloadCommand.CMD_GET_TEMPLATE_ERROR)) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_template_error), Toast.LENGTH_LONG).show();
                goNextScreen();
            } else if (intent.hasExtra(DownloadCommand.CMD_DOWNLOAD_DONE)) {
                goNextScreen();
            } else if ("false".equals(intent.getStringExtra(DownloadCommand.CMD_IS_NEED_DOWNLOAD))) {
                goNextScreen();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);

        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadReceiver,
                new IntentFilter(BeeBeaApplication.ACTION_SERVICE_DOWNLOAD));
        DownloadService.startDownloadingService(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadReceiver);
        super.onDestroy();
    }

    private void goNextScreen() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadReceiver);
        Class<?> next = TextUtils.isEmpty(CommonFunction.getUserLoggedIn(this)) ? SelectActivity.class : TopActivity.class;
        startActivity(new Intent(getApplicationContext(), next));
        finish();
    }
}
