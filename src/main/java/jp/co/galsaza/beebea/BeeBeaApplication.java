/*
 * Sets the app up at start-up and reacts to activity lifecycle events. At start-up it migrates old
 * preferences, registers itself for lifecycle callbacks, adds a home-screen shortcut and starts
 * beacon scanning in BgScanService. When LoadActivity is created with a "userInfo" bundle from a
 * push, it reports the push as opened and may open a free-coupon, ticket or news detail page. When
 * an activity starts whose simple name equals the last paused one, it logs in again and, if the
 * reply has no "auth" key, refreshes the stored point balance. The last-paused name is the state
 * those callbacks share; other classes reach this object through get().
 */
package jp.co.galsaza.beebea;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

import jp.abidarma.android.ble.beacon.BeaconRegion;
import jp.co.galsaza.beebea.data.SynchPrefs;
import jp.co.galsaza.beebea.utils.AndroidUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeeBeaApplication extends Application implements Application.ActivityLifecycleCallbacks{

    /**
     * Static, so the value is shared by every instance and read back through getCurrentActivity;
     * it stays null until setCurrentActivity is called.
     */
    private static BaseActivity mActivity;
    /**
     * Simple class name of the last activity paused; written only by onActivityPaused, compared in
     * isLaunchedFromBackground, and null until the first pause.
     */
    private String mPreviousActivityName = null;
    /**
     * Set from outside through setOpenAppByPush and cleared in onActivityStarted whenever a start
     * is judged to be a return from the background.
     */
    private boolean mOpenAppByPush = false;
    public final static  String  ACTION_SERVICE_DOWNLOAD = "jp.co.galsaza.beebea.ACTION_SERVICE_DOWNLOAD";
    private static final String LOG_TAG = BeeBeaApplication.class.getSimpleName();
    private static final String API_URL = "https://admin.service.example/admin/html/user/shop/api";
    private static final String API_KEY = "YOUR_API_KEY";

    public void onCreate() {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate();

        // 旧バージョンのプリファレンスが存在すれば同期して消す
        SynchPrefs.synchDataPrefsFromOldVersionIfExist(this);

        // アクティビティのライフサイクルコールバックを設定
        registerActivityLifecycleCallbacks(this);

        // ホーム画面に店舗ごとのアプリショートカットを表示
        AndroidUtils.initShorcutOnHome(this, SplashActivity.class);

        // Beaconの監視を開始
        startMonitoringInBackground();
    }

    /**
     * Casts the application context, so any Context of this app works; it throws
     * ClassCastException if the application object is not a BeeBeaApplication.
     */
    public static BeeBeaApplication get(final Context context) {
        return (BeeBeaApplication)context.getApplicationContext();
    }

    /**
     * key and value are parallel arrays, with key[i] paired with value[i], so value must be at
     * least as long as key or an ArrayIndexOutOfBoundsException is thrown; a repeated key keeps
     * its last value. LocalBroadcastManager keeps the broadcast inside this process.
     */
    public void broadcastCommand(String[] key, String[] value) {
        Intent intent = new Intent(ACTION_SERVICE_DOWNLOAD);
        for(int i=0; i<key.length;i++){
            intent.putExtra(key[i], value[i]);
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
    }

    public void onTerminate() {
        Log.d(LOG_TAG, "onTerminate");

        // アクティビティのライフサイクルコールバックを解除
        unregisterActivityLifecycleCallbacks(this);
        super.onTerminate();
    }

    public void setCurrentActivity(BaseActivity activity) {
        mActivity = activity;
    }

    public BaseActivity getCurrentActivity() {
        return mActivity;
    }

    public void setOpenAppByPush(boolean value) {
        mOpenAppByPush = value;
    }

    public boolean isOpenAppByPush() {
        return mOpenAppByPush;
    }

    /**
     * Beaconの監視をバックグランドサービスで開始
     */
    private void startMonitoringInBackground() {

        // Beacon Regionを作成
        BeaconRegion beaconRegion = new BeaconRegion(Constants.UUID, -1, -1, "beacon.example");

        // Two starts with the same region and the enter trigger, differing only in cmd (monitor,
        // then range); each is a separate start intent to BgScanService.
        startBeaconMonitorService(BgScanService.CMD_START_MONITOR, beaconRegion, BgScanService.EVENT_ON_ENTER);

        startBeaconMonitorService(BgScanService.CMD_START_RANGE, beaconRegion, BgScanService.EVENT_ON_ENTER);
    }

    /**
     * Packs cmd, the region (through BgScanService.putIntentExtra) and the trigger into one start
     * intent; ContextCompat.startForegroundService uses startForegroundService on Android 8.0 and
     * later, where the service must then call startForeground promptly.
     */
    private void startBeaconMonitorService(int cmd, BeaconRegion beaconRegion, int invokeTrigger) {
        Log.d(LOG_TAG, "startBeaconMonitorService");

        // 監視サービス起動
        Intent     startIntent = new Intent(this, BgScanService.class);
        startIntent.putExtra(BgScanService.KEY_CMD, cmd);
        BgScanService.putIntentExtra(startIntent, beaconRegion);
        startIntent.putExtra(BgScanService.KEY_INVOKE_ON, invokeTrigger);
        ContextCompat.startForegroundService(this, startIntent);
    }

    /**
     * ログイン情報更新
     */
    private void loginApp() {
        // No request is sent when no user id is stored, whether null or empty. The reply only
        // decides whether points are refreshed: a JSON object without an "auth" key counts as
        // success and leads to updatePoint.
        String userId = CommonFunction.getUserId(getApplicationContext());
        if(userId != null && !userId.equals("")) {
            String urlPath = String.format(Locale.getDefault(), "%s/%s/", API_URL, "login");
            String params = "api_key=" + API_KEY + "&token=" + CommonFunction.getRegistrationId(this) + "&user_id=" + userId;
            AsyncHttpRequest loadApiTask = new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
                @Override
                public void getJsonData(JSONObject jsnObject) {
                    Log.d(LOG_TAG, jsnObject.toString());
                    if(!jsnObject.has("auth")) {
                        updatePoint();
                    }
                }

                @Override
                public void getJsonArrayData(JSONArray jsnArray) {
                }
            });
            loadApiTask.execute(urlPath, params);
        }
    }

    /**
     * 見込み客の保有ポイント数情格納
     */
    private void updatePoint(){
        Log.d(LOG_TAG, LOG_TAG + "#updatePoint");
        String userId = CommonFunction.getUserId(getApplicationContext());
        // Key and user id go into the path, not into params, e.g. API_URL +
        // "/userupdatepoint/api_key/{API_KEY}/user_id/42" for user id "42"; execute then gets an
        // empty params string.
        String urlPath = String.format(Locale.getDefault(), "%s/%s/%s/%s/%s/%s",
                API_URL, "userupdatepoint", "api_key", API_KEY, "user_id", userId);
        AsyncHttpRequest loadApiTask = new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(JSONObject jsnObject) {
                try {
                    // A reply without "possession_point" throws JSONException, which is only
                    // printed, so the stored point value stays as it was.
                    CommonFunction.setPosessionPoint(getApplicationContext(), jsnObject.getString("possession_point"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void getJsonArrayData(JSONArray jsnArray) {
            }
        });
        loadApiTask.execute(urlPath, "");
    }

    /**
     * True only when the started activity has the same simple name as the last paused one: pausing
     * A and later starting A again gives true, while moving from A to B compares "B" with the
     * saved "A" and gives false.
     */
    private boolean isLaunchedFromBackground(String className) {
        return mPreviousActivityName != null && mPreviousActivityName.equals(className);
    }

    /**
     * The three showDetail methods share one pattern. They write the detail URL and a show flag to
     * a preferences file named for the page kind, then start the activity. FLAG_ACTIVITY_NEW_TASK
     * is needed because startActivity runs from the application context. For free_id "12" the
     * stored URL is API_URL + "/freedetail/id/12".
     */
    private void showDetailFree(String free_id) {
        Intent intent = new Intent(getApplicationContext(), FreePageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String url = String.format(Locale.getDefault(), "%s/freedetail/id/%s", API_URL, String.valueOf(free_id));
        SharedPreferences pref = getSharedPreferences("free_detail", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("url_free_detail", url);
        editor.putBoolean("show_free_detail", true);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the started activity can read the URL and flag straight away.
        editor.apply();
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private void showDetailTicket(String ticket_id) {
        Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String url = String.format(Locale.getDefault(), "%s/ticketdetail/id/%s", API_URL, String.valueOf(ticket_id));
        SharedPreferences pref = getSharedPreferences("ticket_detail", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("url_ticket_detail", url);
        editor.putBoolean("show_ticket_detail", true);
        editor.apply();
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private void showDetailNews(String news_id) {
        Intent intent = new Intent(getApplicationContext(), NewsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String url = String.format(Locale.getDefault(), "%s/newsdetail/id/%s", API_URL, String.valueOf(news_id));
        SharedPreferences pref = getSharedPreferences("news_detail", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("url_news_detail", url);
        editor.putBoolean("show_news_detail", true);
        editor.apply();
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "ActivityLifecycleCallbacks#onActivityCreated : " + activity.getClass().getSimpleName());

        // Only LoadActivity is inspected; push data arrives as a Bundle under the "userInfo"
        // extra, and without it nothing happens.
        if (activity instanceof LoadActivity) {
            // プッシュ情報取得
            Intent intent = activity.getIntent();
            if (intent.hasExtra("userInfo")) {
                Bundle data = intent.getBundleExtra("userInfo");
                // プッシュの開封確認
                String pushId = data.getString("push_id", null);
                if ( pushId != null ) {
                    String params = String.format(Locale.getDefault(), "push_id=%s", data.getString("push_id", null));
                    String urlPath = String.format(Locale.getDefault(), "%s/%s/%s/%s/%s/%s",
                            API_URL, "updatepushopen", "api_key", API_KEY, "user_id",
                            CommonFunction.getUserId(getApplicationContext()));

                    // A null callback means the reply to the open report is not handled here;
                    // push_id goes in params while key and user id are in the path.
                    AsyncHttpRequest loadApiTask = new AsyncHttpRequest(getApplicationContext(), null);
                    loadApiTask.execute(urlPath, params);
                }

                String pageKind = data.getString("page_kind", null);
                if (pageKind != null) {
                    String pageId = data.getString("page_id", null);
                    if (pageId != null) {
                        // page_kind "2", "1" and "0" open free-coupon, ticket and news detail; any
                        // other value, or a missing page_id, opens nothing.
                        if (pageKind.equals("2")) // Freeクーポンの詳細
                            showDetailFree(pageId);
                        else if (pageKind.equals("1")) // チケットの詳細
                            showDetailTicket(pageId);
                        else if (pageKind.equals("0")) // お知らせ詳細
                            showDetailNews(pageId);
                    }
                }
            }
        }

    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(LOG_TAG, "ActivityLifecycleCallbacks#onActivityStarted : " + activity.getClass().getSimpleName());

        // A start counts as a return from the background when the started activity was also the
        // last one paused, as when the app is reopened on the same screen.
        if (isLaunchedFromBackground(activity.getClass().getSimpleName())) { // バックグランドで起動した場合
            Log.d(LOG_TAG, "Launched from background");
            // ログインしユーザーのポイント情報を更新
            loginApp();
            // リセットさせる
            mOpenAppByPush = false;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(LOG_TAG, "ActivityLifecycleCallbacks#onActivityResumed : " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(LOG_TAG, "ActivityLifecycleCallbacks#onActivityPaused : " + activity.getClass().getSimpleName());

        // Recorded on pause rather than stop because the outgoing activity pauses before the next
        // one starts, so the name is already set when onActivityStarted compares it.
        mPreviousActivityName = activity.getClass().getSimpleName();
        Log.d(LOG_TAG, "saved previous activity name:" + mPreviousActivityName);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(LOG_TAG, "ActivityLifecycleCallbacks#onActivityStopped : " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(LOG_TAG, "ActivityLifecycleCallbacks#onActivitySaveInstanceState : " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(LOG_TAG, "ActivityLifecycleCallbacks#onActivityDestroyed : " + activity.getClass().getSimpleName());
    }
}
