package jp.co.galsaza.beebea;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Arrays;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.galsaza.beebea.api.DownloadCommand;
import jp.co.galsaza.beebea.api.DownloadService;

/**
 * Fetches the shop's template through DownloadService, then goes on to the top screen for a
 * logged-in user or to the select screen for a new one, unless a push has opened its page.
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
        if (!isPushPageOpened()) {
            Class<?> next = TextUtils.isEmpty(CommonFunction.getUserLoggedIn(this)) ? SelectActivity.class : TopActivity.class;
            startActivity(new Intent(getApplicationContext(), next));
        }
        finish();
    }

    /** BeeBeaApplication has already opened the pushed page for page kinds 0, 1 and 2 with a page id. */
    private boolean isPushPageOpened() {
        Bundle data = getIntent().getBundleExtra("userInfo");
        return data != null && data.getString("page_id") != null
                && Arrays.asList("0", "1", "2").contains(data.getString("page_kind"));
    }
}
