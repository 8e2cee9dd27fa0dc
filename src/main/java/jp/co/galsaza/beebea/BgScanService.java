/*
 * Runs as a foreground Android service that watches a beacon region and turns what it sees into
 * analytics reports and server-driven notifications. Start intents reach parseIntent, which sends
 * them to monitoring or ranging on a lazily created BeaconLocationManager, and
 * BeaconLocationListenerImpl receives that manager's callbacks. Ranging callbacks report only
 * after the same beacon and distance have held for at least six whole seconds. They then post
 * analytics in and out records and fetch push content. The asynchronous responses fill the shared
 * mPushId, mPageId, mPageKind and mTimingSecond fields right before beaconNotificationMesssage
 * schedules an alarm from them. mLastBeacon, mLastBeaconCheck and the two timestamps carry state
 * between callbacks, and disposeManager tears everything down on destroy.
 */
package jp.co.galsaza.beebea;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import jp.abidarma.android.ble.beacon.Beacon;
import jp.abidarma.android.ble.beacon.BeaconLocationListener;
import jp.abidarma.android.ble.beacon.BeaconLocationManager;
import jp.abidarma.android.ble.beacon.BeaconRegion;
import jp.co.galsaza.beebea.api.AlarmService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BgScanService extends Service {

    private static final String LOG_TAG = "Beacon";
    private static final String LOG_NAME = BgScanService.class.getSimpleName() + ".";

    /**
     * Intent extra keys. KEY_CMD selects one of the CMD_ values, KEY_INVOKE_ON carries an
     * EVENT_ON_ bitmask, and putIntentExtra writes the other four.
     */
    public static final String KEY_CMD = "cmd";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_NAME = "name";
    public static final String KEY_MAJOR = "major";
    public static final String KEY_MINOR = "minor";
    public static final String KEY_INVOKE_ON = "invoke_on";

    /**
     * Command values read from KEY_CMD in parseIntent. Any other value, including the default 0
     * when the extra is missing, does nothing.
     */
    public static final int CMD_START_MONITOR = 1;
    public static final int CMD_STOP_MONITOR = 2;
    public static final int CMD_START_RANGE = 3;

    /**
     * Single-bit flags, so several events can be ORed into one KEY_INVOKE_ON value, e.g.
     * EVENT_ON_ENTER | EVENT_ON_EXIT = 3. hasInvokeTrigger tests them with a bitwise AND.
     */
    public static final int EVENT_ON_ENTER = 1;
    public static final int EVENT_ON_EXIT = 1 << 1;
    public static final int EVENT_ON_RANGE_IMM = 1 << 2;
    public static final int EVENT_ON_RANGE_NEAR = 1 << 3;
    public static final int EVENT_ON_RANGE_FAR = 1 << 4;
    public static final int EVENT_ON_RANGE_UNKNOWN = 1 << 5;

    private static final int EVENT_MASK_RANGE = EVENT_ON_RANGE_IMM | EVENT_ON_RANGE_NEAR | EVENT_ON_RANGE_FAR |
            EVENT_ON_RANGE_UNKNOWN;
    public static final String ACTION_INVOKE_BY_BEACON = "jp.abidarma.android.ble.beacon.INVOKE";

    private static final int INVALID_MAJOR_MINOR = 0x10000;

    /**
     * Counter behind getNewId. It is static, so ids keep rising across service instances in the
     * same process.
     */
    private static int sId = 0;

    /**
     * Maps a region identifier to the EVENT_ON_ bitmask it was started with. A later start for the
     * same identifier replaces the entry, and invokeActivity empties the whole map.
     */
    private final HashMap<String, Integer> mInvokeTriggers = new HashMap<String, Integer>();
    private BeaconLocationManager mBeaconLocationManager;
    private BeaconLocationListenerImpl mBeaconLocationListener;

    private Beacon.Proximity mLastProximity;
    /**
     * mLastBeacon is the beacon last reported to the analytics endpoint and is cleared when an out
     * report is acknowledged. mLastBeaconCheck is the beacon from the previous ranging pass and is
     * used only to decide whether the reading has stayed the same.
     */
    private Beacon mLastBeacon, mLastBeaconCheck;
    private int mFlagRegetPush = 0;
    private String mstrProximity;
    /**
     * Start of the current 30-second re-fetch window for an unchanged beacon. It is reset together
     * with mConnectBeaconTime whenever the reading changes.
     */
    private long mStartTime;
    private NotificationManager mNotificationManager;
    private Integer mLastMajor,mLastMinor;

    /**
     * Context for the next beacon notification. setDataPush, the stamp rally branch of
     * sendIbeaconAnalytics and invokeActivity overwrite these fields before
     * beaconNotificationMesssage reads them.
     */
    private String mPushId = "";
    private String mPageId = "";
    private String mPageKind = "";
    /**
     * Notification delay in seconds, kept as text and parsed in beaconNotificationMesssage.
     */
    private String mTimingSecond = "0";
    /**
     * Id returned by the analytics endpoint for the current visit. It is sent with out reports and
     * emptied when the server acknowledges one.
     */
    private String mBeaconAnalyticsId = ""; // paramiter = id
    /**
     * Time the nearest beacon was first seen with its current major, minor and distance. The
     * five-second stability check measures from here.
     */
    private long mConnectBeaconTime;

    /**
     * Writes a region's uuid, major, minor and identifier into the intent under the matching KEY_
     * extras.
     */
    public static void putIntentExtra(Intent intent, BeaconRegion region) {
        intent.putExtra(KEY_UUID, region.getUuid().toString());
        intent.putExtra(KEY_MAJOR, region.getMajor());
        intent.putExtra(KEY_MINOR, region.getMinor());
        intent.putExtra(KEY_NAME, region.getIdentifier());
    }

    /**
     * Builds the region from Constants.UUID with major and minor -1 and a fixed identifier,
     * without reading any intent extra. Every command therefore acts on that same region, and the
     * result is never null.
     */
    public static BeaconRegion getIntentRegionExtra(Intent intent) {
        UUID uuid = Constants.UUID;
        int major = -1;
        int minor = -1;
        String name = "beacon-region.example";
        BeaconRegion region = new BeaconRegion(uuid, major, minor, name);
        return region;
    }

    public BgScanService() {
        Log.d(LOG_TAG, LOG_NAME + "<init>");
    }

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, LOG_NAME + "onCreate");
        // Fetched once here, and every notification path uses it, so notifications can only be
        // posted after onCreate has run.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, LOG_NAME + "onBind");
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(LOG_TAG, LOG_NAME + "onStartCommand(" + startId + ")");
        // A null intent carries no command, so only the foreground step runs.
        if (intent != null) {
            parseIntent(intent);
        }
        // サービス稼働中に常駐型通知を表示
        startForeground(1, new Notification());

        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed until a new start command arrives, so monitoring stops with it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops all ranging and monitoring and detaches the listener, so no callback reaches the
        // destroyed service.
        disposeManager();
    }

    private void parseIntent(final Intent intent) {

        // Missing extras default to 0: no command runs, and the stored trigger mask matches no
        // event.
        int cmd = intent.getIntExtra(KEY_CMD, 0);
        BeaconRegion region = getIntentRegionExtra(intent);
        if (region == null) {
            return;
        }

        int invokeTrigger = intent.getIntExtra(KEY_INVOKE_ON, 0);
        // Set on the region before dispatch, so the manager receives it with every command.
        region.setNotifyEntryStateOnDisplay(true);
        Log.d(LOG_TAG, LOG_NAME + "parseIntent(" + region + ":notifyOnDisplay=" + region.getNotifyEntryStateOnDisplay() + ")");
        switch (cmd) {
            case CMD_START_MONITOR:
                startMonitor(region, invokeTrigger);
                break;
            case CMD_STOP_MONITOR:
                stopMonitor(region);
                break;
            case CMD_START_RANGE:
                startRange(region, invokeTrigger);
                break;
        }
    }

    /**
     * The trigger mask is stored before monitoring starts, so an enter or exit callback that
     * arrives right away already finds it.
     */
    private void startMonitor(final BeaconRegion region, final int invokeTrigger) {
        mInvokeTriggers.put(region.getIdentifier(), invokeTrigger);
        BeaconLocationManager mgr = setupManager();
        mgr.startMonitoringForRegion(region);
    }

    /**
     * Leaves the region's entry in mInvokeTriggers in place.
     */
    private void stopMonitor(final BeaconRegion region) {
        BeaconLocationManager mgr = setupManager();
        mgr.stopMonitoringForRegion(region);
    }

    /**
     * Same order as startMonitor. invokeActivity also calls this on region entry, reusing the
     * existing manager.
     */
    private void startRange(final BeaconRegion region, final int invokeTrigger) {
        mInvokeTriggers.put(region.getIdentifier(), invokeTrigger);
        BeaconLocationManager mgr = setupManager();
        mgr.startRangingBeaconsInRegion(region);
    }

    /**
     * Creates the manager on first use and attaches the single listener. disposeManager nulls the
     * field, so the next call builds a fresh manager.
     */
    private BeaconLocationManager setupManager() {
        if (mBeaconLocationManager == null) {
            mBeaconLocationManager = new BeaconLocationManager(this);
            mBeaconLocationManager.setListener(getListener());
        }
        return mBeaconLocationManager;
    }

    /**
     * Creates, on first use, the one listener instance given to every manager built in
     * setupManager.
     */
    private BeaconLocationListenerImpl getListener() {
        if (mBeaconLocationListener == null) {
            mBeaconLocationListener = new BeaconLocationListenerImpl();
        }
        return mBeaconLocationListener;
    }

    /**
     * Posts a notification whose tap opens SplashActivity. Request code 0 with FLAG_CANCEL_CURRENT
     * cancels any earlier matching PendingIntent, so only the newest such notification keeps a
     * working tap action.
     */
    private void appendNotificationOpenApp(String msg) {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SplashActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        // Adds the default sound and a vibration pattern with no initial delay, then three 200 ms
        // pulses separated by 100 ms pauses.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.vibrate = new long[]{0, 200, 100, 200, 100, 200};
        // Each notification gets a fresh id, so it appears next to earlier ones instead of
        // replacing them.
        mNotificationManager.notify(getNewId(), notification);
    }

    /**
     * Plain notification with no tap action, sound or vibration.
     */
    private void appendNotification(String msg) {
        // 通知 Builder から Notification を生成
        Notification notification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();

        mNotificationManager.notify(getNewId(), notification);
    }

    /**
     * Treats the app as in the foreground whenever the application reports a current activity. The
     * dialog paths below rely on that activity being non-null.
     */
    private boolean isActivityForeGround() {
        BeeBeaApplication app = BeeBeaApplication.get(this);
        BaseActivity activity = app.getCurrentActivity();
        if (activity != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Schedules a beacon notification through AlarmService instead of posting it directly. It
     * builds everything from the shared push fields, so callers must set those fields first.
     */
    private void beaconNotificationMesssage(String message) {
        Application app = getApplication();
        // Flags the application so it can tell it was opened from a push.
        if (app != null && app instanceof BeeBeaApplication) {
            ((BeeBeaApplication) app).setOpenAppByPush(true);
        }

        // Copies the shared fields into a bundle so getTargetActivity and getUrlString can pick
        // the detail screen and URL. A null mPushId, as set for stamp rally points, does not
        // change that choice, because only page_kind and page_id are checked.
        Bundle bundle = new Bundle();
        bundle.putString("push_id", mPushId);
        bundle.putString("page_id", mPageId);
        bundle.putString("page_kind", mPageKind);

        Intent notificationIntent = new Intent(this, getTargetActivity(bundle));
        notificationIntent.putExtra("strUrl", getUrlString(bundle));
        notificationIntent.putExtra("strPushId", mPushId);
        Bundle alarmBundle = new Bundle();
        alarmBundle.putString(getString(R.string.extra_url), getUrlString(bundle));
        alarmBundle.putString(getString(R.string.extra_msg), message);
        alarmBundle.putString(getString(R.string.extra_classname), getTargetActivity(bundle).getCanonicalName());
        alarmBundle.putString("strPushId", mPushId);
        // The delay is mTimingSecond seconds converted to milliseconds, e.g. "15" gives 15000.
        // Text that is not an integer falls back to firing with no delay.
        try {
            AlarmService.startAlarm(this, Integer.parseInt(mTimingSecond) * 1000, getNewId(), alarmBundle);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            AlarmService.startAlarm(this, 0L, getNewId(), alarmBundle);
        }
    }

    /**
     * After timeDelay milliseconds, shows the message as a dialog in the current activity if there
     * is one, otherwise posts the prebuilt notification. The no-argument Handler binds to the
     * calling thread's looper, so the runnable runs on that thread.
     */
    private void scheduledNotification(final Notification notification, long timeDelay,
                                       final String message,
                                       final Intent newIntent) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean foreground = isActivityForeGround();
                if (foreground) {
                    // ダイアログで表示
                    BeeBeaApplication beeBeaApp = BeeBeaApplication.get(getApplicationContext());
                    BaseActivity baseActivity = beeBeaApp.getCurrentActivity();
                    baseActivity.showDialog(message, newIntent);

                } else {
                    mNotificationManager.notify(getNewId(), notification);
                }
            }
        }, timeDelay);
    }

    /**
     * Picks the screen for a push: page_kind "0" is news, "1" ticket, "2" free page and "3" stamp
     * rally. The do-while(false) works as a block to break out of, so null extras, a missing or
     * null page_kind or page_id, or any other kind all fall back to LoadActivity.
     */
    private Class<?> getTargetActivity(Bundle extras) {
        String page_kind = null;
        String page_id = null;
        Class<?> targetClass = LoadActivity.class;
        do {
            if (extras == null) {
                break;
            }
            if (extras.containsKey("page_kind")) {
                page_kind = extras.getString("page_kind");

                if (page_kind == null) {
                    break;
                }
            } else {
                break;
            }

            if (extras.containsKey("page_id")) {
                page_id = extras.getString("page_id");

                if (page_id == null) {
                    break;
                }
            } else {
                break;
            }


            if (page_kind.equals("2")) {
                targetClass = FreePageDetailActivity.class;
            } else if (page_kind.equals("1")) {
                targetClass = TicketDetailActivity.class;
            } else if (page_kind.equals("0")) {
                targetClass = NewsDetailActivity.class;
            } else if (page_kind.equals("3")) {
                targetClass = StampRallyDetailActivity.class;
            }
        } while (false);

        return targetClass;
    }

    /**
     * Builds the detail URL with the same guards and kinds as getTargetActivity, returning an
     * empty string when any check fails. The path is the API base, the kind's segment, then "/id/"
     * and page_id, e.g. kind "1" with id "42" ends in "/ticketdetail/id/42".
     */
    private String getUrlString(Bundle extras) {
        String page_kind = null;
        String page_id = null;
        String strUrl = "";
        do {
            if (extras == null) {
                break;
            }
            if (extras.containsKey("page_kind")) {
                page_kind = extras.getString("page_kind");

                if (page_kind == null) {
                    break;
                }
            } else {
                break;
            }

            if (extras.containsKey("page_id")) {
                page_id = extras.getString("page_id");

                if (page_id == null) {
                    break;
                }
            } else {
                break;
            }


            if (page_kind.equals("2")) {
                strUrl = String.format(Locale.US, "%s%s%s%s%s",
                        "https://admin.service.example/admin/html/user/app/api",
                        "/freedetail",
                        "",
                        "/id/", page_id);
            } else if (page_kind.equals("1")) {
                strUrl = String.format(Locale.US, "%s%s%s%s%s",
                        "https://admin.service.example/admin/html/user/app/api",
                        "/ticketdetail",
                        "",
                        "/id/", page_id);
            } else if (page_kind.equals("0")) {
                strUrl = String.format(Locale.US, "%s%s%s%s%s",
                        "https://admin.service.example/admin/html/user/app/api",
                        "/newsdetail",
                        "",
                        "/id/", page_id);
            } else if (page_kind.equals("3")) {
                strUrl = String.format(Locale.US, "%s%s%s%s%s",
                        "https://admin.service.example/admin/html/user/app/api",
                        "/stamprallydetail",
                        "",
                        "/id/", page_id);
            }
        } while (false);

        return strUrl;
    }

    /**
     * Pre-increment makes the first id 1. Past Integer.MAX_VALUE the counter wraps to negative
     * values.
     */
    private synchronized int getNewId() {
        return ++sId;
    }

    // push 取得
    private void getPushInfo(final Beacon nearestBeacon, String beaconParamiter) {
        // Asks the pushInfo endpoint for push content, posting the beacon data in beaconParamiter.
        // Only an array response is acted on: it goes to setDataPush with the beacon's proximity
        // as read when the response arrives.
        String user_id = CommonFunction.getUserId(getApplicationContext());
        String apiKey = "YOUR_API_KEY";
        String getUrl = String.format(Locale.getDefault(),
                "%s/%s/%s/%s/%s/%s",
                "https://admin.service.example/admin/html/user/app/api",
                "pushInfo",
                "api_key",
                apiKey,
                "user_id",
                user_id);

        // The key is masked before the URL is logged.
        Log.d(LOG_TAG, "beacon push info url " + getUrl.replace(apiKey, "***"));

        AsyncHttpRequest request =
                new AsyncHttpRequest(
                        getApplicationContext(),
                        new AsyncHttpRequest.AsyncTaskCallback() {
                            @Override
                            public void getJsonData(JSONObject jsnObject) {
                                Log.d(LOG_TAG, "mLastProximity pushinfo getJsonData:" + jsnObject);
                            }

                            @Override
                            public void getJsonArrayData(JSONArray jsnArray) throws JSONException {
                                Log.e(LOG_TAG, "beacon pushinfo getJsonArrayData:" + jsnArray);
                                setDataPush(jsnArray, nearestBeacon.getProximity());
                            }
                        });
        request.execute(getUrl, beaconParamiter);
    }

    // ibeacon_Analytics_out
    private void sendIbeaconAnalyticsOut(String beaconParamiter) {
        // Reports that the user left a beacon. An object response with error "0" clears
        // mBeaconAnalyticsId and mLastBeacon, so the next stable ranging pass counts as a first
        // contact and opens a new analytics record.
        String user_id = CommonFunction.getUserId(getApplicationContext());
        String apiKey = "YOUR_API_KEY";
        String getUrl = String.format(Locale.getDefault(),
                "%s/%s/%s/%s/%s/%s"
                , "https://admin.service.example/admin/html/user/app/api"
                , "setibeaconanalyticsout"
                , "api_key"
                , apiKey
                , "user_id"
                , user_id);

        Log.d(LOG_TAG, "setibeaconanalyticsout url:" + getUrl.replace(apiKey, "***") + " post:" + beaconParamiter);

        AsyncHttpRequest request = new AsyncHttpRequest(getApplicationContext(), new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(JSONObject jsnObject) {

                try {
                    if (jsnObject != null && jsnObject.has("error")) {
                        String error = jsnObject.getString("error");
                        if (error.equals("0")) {
                            //set again
                            mBeaconAnalyticsId = "";
                            mLastBeacon = null;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void getJsonArrayData(JSONArray jsnArray) throws JSONException {
            }
        });
        request.execute(getUrl, beaconParamiter);
    }

    /**
     * Reports arrival at a beacon. Only an object response containing "id" is handled. The id is
     * kept for later out reports, any point balance other than "0" is saved, an optional message
     * is shown, and each stamp rally check point schedules its own notification.
     */
    private void sendIbeaconAnalytics(String beaconParamiter) {
        String user_id = CommonFunction.getUserId(getApplicationContext());
        Log.d("SENIBEACON_USERID", "sendIbeaconAnalytics: " + user_id);
        String getUrl = String.format(Locale.getDefault(),
                "%s/%s/%s/%s/%s/%s"
                , "https://admin.service.example/admin/html/user/app/api"
                , "setibeaconanalytics"
                , "api_key"
                , "YOUR_API_KEY"
                , "user_id"
                , user_id);
        AsyncHttpRequest request = new AsyncHttpRequest(getApplicationContext(), new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(JSONObject jsonObject) {
                Log.e(LOG_TAG, "sendIbeaconAnalytics jsonObject: " + jsonObject.toString());
                if (jsonObject.has("id")) {
                    try {
                        mBeaconAnalyticsId = jsonObject.getString("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mBeaconAnalyticsId = "";
                    }
                    boolean foreground = isActivityForeGround();

                    try {
                        // A missing possession_point throws here and also skips the foreground
                        // point refresh below. The message and check point steps still run.
                        String possessionPoint = jsonObject.getString("possession_point");
                        if (!possessionPoint.equals("0")) {
                            CommonFunction.setPosessionPoint(getApplicationContext(), possessionPoint);
                        }
                        if (foreground) {
                            BeeBeaApplication beeBeaApp = BeeBeaApplication.get(getApplicationContext());
                            BaseActivity baseActivity = beeBeaApp.getCurrentActivity();
                            baseActivity.updatePossessionPoint();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (jsonObject.has("message")) {
                        try {
                            String message = jsonObject.getString("message");
                            // With redirect, the background notification leads to the point
                            // purchase screen, otherwise to the app. In the foreground a dialog is
                            // shown instead, with true passed for the redirect case.
                            if (jsonObject.has("redirect")) {
                                if (!foreground) {
                                    appendNotificationOpenPointPurchase(message);
                                } else {
                                    BeeBeaApplication beeBeaApp = BeeBeaApplication.get(BgScanService.this);
                                    BaseActivity baseActivity = beeBeaApp.getCurrentActivity();
                                    baseActivity.showDialogBeaconPoint(message, true);
                                }
                            } else {
                                if (!foreground) {
                                    appendNotificationOpenApp(message);
                                } else {
                                    BeeBeaApplication beeBeaApp = BeeBeaApplication.get(BgScanService.this);
                                    BaseActivity baseActivity = beeBeaApp.getCurrentActivity();
                                    baseActivity.showDialogBeaconPoint(message, false);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (jsonObject.has("stamprally_check_point")) {
                        try {
                            JSONArray jsnArray = jsonObject.getJSONArray("stamprally_check_point");
                            if (jsnArray.length() > 0) {
                                // Each check point overwrites the shared push fields before its
                                // own beaconNotificationMesssage call, so each scheduled alarm
                                // takes the values of its own entry. The "0" timing makes each one
                                // fire without delay.
                                for (int i =0;i<jsnArray.length();i++) {
                                    JSONObject jsnData = jsnArray.getJSONObject(i);
                                    mPageId = jsnData.getString("page_id");
                                    mPageKind = jsnData.getString("page_kind");
                                    mPushId = null;
                                    mTimingSecond = "0";

                                    String contents = jsnData.getString("contents");
                                    beaconNotificationMesssage(contents);

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void getJsonArrayData(JSONArray jsnArray) throws JSONException {

            }
        });
        request.execute(getUrl, beaconParamiter);
    }

    /**
     * Same as appendNotificationOpenApp, with the same sound and vibration, but a tap opens
     * PointPaymentActivity.
     */
    private void appendNotificationOpenPointPurchase(String msg) {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, PointPaymentActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.vibrate = new long[]{0, 200, 100, 200, 100, 200};
        mNotificationManager.notify(getNewId(), notification);
    }

    /**
     * True when the region's stored mask shares a bit with trigger. For example, stored 3 (enter
     * and exit) with EVENT_ON_EXIT 2 gives 3 & 2 = 2. An unknown region or a mask of 0 gives
     * false.
     */
    private boolean hasInvokeTrigger(String regionId, int trigger) {
        boolean result = false;
        if (mInvokeTriggers != null) {
            Integer storedTrigger = mInvokeTriggers.get(regionId);
            if (storedTrigger != null) {
                int check = storedTrigger & trigger;
                if (check != 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * On entry, starts ranging the region and resets the push fields for a new visit. Clearing the
     * map afterwards also drops the entry startRange just stored, so no later enter or exit acts
     * again until a new start command sets a mask.
     */
    private void invokeActivity(BeaconRegion region, int trigger) {
        Log.d(LOG_TAG, LOG_NAME + ".invokeActivity(" + region.getIdentifier() + ", " + trigger + ")");
        if (trigger == EVENT_ON_ENTER) {
            startRange(region, EVENT_ON_ENTER);
            mPushId = "";
            mPageId = "";
            mTimingSecond = "0";
        }
        mInvokeTriggers.clear();
    }

    /**
     * Handles each object in the pushInfo array. It stores the entry's page, push id and delay in
     * the shared fields, then schedules the notification and reports it sent only if the entry's
     * distance code equals the current proximity: 2 for Far, 1 for Near, 0 for Immediate, the same
     * codes as getBeaconDistance. The fields are overwritten even for entries that do not match.
     */
    private void setDataPush(JSONArray jsonArray, Beacon.Proximity proximity) {
        if (jsonArray == null || jsonArray.length() == 0)
            return;
        try {
            Log.e(LOG_TAG, jsonArray.toString());
            int nSize = jsonArray.length();
            for (int i = 0; i < nSize; i++) {
                Object data = jsonArray.get(i);
                if (data instanceof JSONObject) {
                    int distance = ((JSONObject) data).getInt("distance");
                    String contents = ((JSONObject) data).getString("contents");
                    mPageId = ((JSONObject) data).getString("page_id");
                    mPushId = ((JSONObject) data).getString("id");
                    mPageKind = ((JSONObject) data).getString("page_kind");
                    String timingSecond = ((JSONObject) data).getString("timing_second");
                    if (timingSecond != null) {
                        mTimingSecond = timingSecond;
                    } else {
                        mTimingSecond = "0";
                    }
                    // An Unknown proximity matches no distance code, so nothing is scheduled for
                    // it.
                    switch (proximity) {
                        case Far:
                            if (distance == 2) {
                                beaconNotificationMesssage(contents);
                                setPushSending(mPushId);
                            }
                            break;
                        case Near:
                            if (distance == 1) {
                                beaconNotificationMesssage(contents);
                                setPushSending(mPushId);
                            }
                            break;
                        case Immediate:
                            if (distance == 0) {
                                beaconNotificationMesssage(contents);
                                setPushSending(mPushId);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Detaches the listener first so stopping regions sends no callbacks into the service. It then
     * stops every ranged and every monitored region and removes each from the returned sets.
     * Nulling the manager lets setupManager build a fresh one.
     */
    private void disposeManager() {
        if (mBeaconLocationManager != null) {
            Log.d(LOG_TAG, LOG_NAME + "disposeManager()");
            BeaconLocationManager mgr = mBeaconLocationManager;
            mgr.setListener(null);
            mBeaconLocationListener = null;

            Set<BeaconRegion> ranged = mgr.getRangedRegions();
            if (ranged.size() > 0) {
                for (Iterator<BeaconRegion> iter = ranged.iterator(); iter.hasNext(); ) {
                    BeaconRegion region = iter.next();
                    if (region != null) {
                        mgr.stopRangingBeaconsInRegion(region);
                    }

                    iter.remove();
                }
            }

            Set<BeaconRegion> monitored = mgr.getMonitoredRegions();
            if (monitored.size() > 0) {
                for (Iterator<BeaconRegion> iter = monitored.iterator(); iter.hasNext(); ) {
                    BeaconRegion region = iter.next();
                    if (region != null) {
                        mgr.stopMonitoringForRegion(region);
                    }
                    iter.remove();
                }
            }

            mBeaconLocationManager = null;
        }
    }

    /**
     * Receives the manager's callbacks. Entry and exit run the invoke triggers, ranging drives the
     * analytics and push logic, and failures are ignored.
     */
    private final class BeaconLocationListenerImpl implements BeaconLocationListener {
        @Override
        public void notifyStartedMonitoringForRegion(BeaconLocationManager mgr, BeaconRegion region) {
            Log.d(LOG_TAG, LOG_NAME + "notifyStartedMonitoringForRegion(" + region.getIdentifier() + ")");
        }

        @Override
        public void failedMonitoringForRegion(BeaconLocationManager mgr, BeaconRegion region, BeaconLocationManager.Error error) {
        }

        @Override
        public void notifyDeterminedStateForRegion(BeaconLocationManager mgr, BeaconRegion.RegionState state, BeaconRegion region) {
            Log.d(LOG_TAG, LOG_NAME + "notifyDeterminedStateForRegion(" + state + "-beacons," + region.getIdentifier() + ")");
        }

        @Override
        public void notifyEnterRegion(BeaconLocationManager mgr, BeaconRegion region) {
            Log.d(LOG_TAG, LOG_NAME + "notifyEnterRegion(" + region.getIdentifier() + ")");
            String id = region.getIdentifier();

            if (hasInvokeTrigger(id, EVENT_ON_ENTER)) {
                invokeActivity(region, EVENT_ON_ENTER);
            }
        }

        @Override
        public void notifyExitRegion(BeaconLocationManager mgr, BeaconRegion region) {
            Log.e(LOG_TAG, LOG_NAME + "notifyExitRegion(" + region.getIdentifier() + ")");
            String id = region.getIdentifier();

            // With an exit trigger, runs invokeActivity, which clears all triggers, then stops
            // ranging the region.
            if (hasInvokeTrigger(id, EVENT_ON_EXIT)) {
                invokeActivity(region, EVENT_ON_EXIT);
                BeaconLocationManager mng = setupManager();
                mng.stopRangingBeaconsInRegion(region);
            }

            // If a visit is open, closes it: posts an out report for the last reported beacon with
            // its distance code and asks for push content for it.
            if (!TextUtils.isEmpty(mBeaconAnalyticsId)) {
                if (mLastBeacon != null) {
                    Beacon beacon = mLastBeacon;
                    int distance = getBeaconDistance(beacon.getProximity());
                    String postData = String.format(Locale.getDefault(), "uuid=%s&minor=%s&major=%s&distance=%s&ibeacon_analytics_id=%s",
                            Constants.UUID,
                            String.valueOf(beacon.getMinor()),
                            String.valueOf(beacon.getMajor()),
                            distance,
                            mBeaconAnalyticsId);

                    sendIbeaconAnalyticsOut(postData);
                    getPushInfo(beacon, postData);
                }
            }
        }

        /**
         * Handles each ranging pass. Nothing happens without a user id, or when the first beacon
         * after sorting has Unknown proximity. A reading (major, minor and distance code) must
         * stay the same across passes for at least six whole seconds before it is reported. Then a
         * first contact opens an analytics visit, a change closes the old record and opens a new
         * one, and an unchanged beacon re-fetches push content every 30 seconds.
         */
        @Override
        public void notifyRangeBeaconsInRegion(BeaconLocationManager mgr, ArrayList<Beacon> beacons, BeaconRegion region) {
            Log.d(LOG_TAG, LOG_NAME + "notifyRangeBeaconasInRegion(" + beacons.size() + "-beacons," + region.getIdentifier() + ")");
            final String userId = CommonFunction.getUserId(BgScanService.this);
            if (TextUtils.isEmpty(userId)) {
                return;
            }
            int distance = 0;
            if (beacons.size() > 0) {
                long nowTime = System.currentTimeMillis();
                // set beacon value.
                Log.d(LOG_TAG, "before sort : " + beacons.toString());
                // Sorted with BeaconRssiComparator, and the first element afterwards is treated as
                // the nearest.
                Collections.sort(beacons, new BeaconRssiComparator());
                Log.d(LOG_TAG, "after sort : " + beacons.toString());
                final Beacon nearestBeacon = beacons.get(0);
                Beacon.Proximity proximity = nearestBeacon.getProximity();
                if (proximity == Beacon.Proximity.Unknown) {
                    return;
                }
                distance = getBeaconDistance(proximity);

                // First pass since the service started: records the beacon and the time, then
                // waits for the next pass to compare against.
                if (mLastBeaconCheck == null) {
                    Log.e(LOG_TAG, "mLastBeaconCheck = NULL");
                    mConnectBeaconTime = System.currentTimeMillis();
                    mStartTime = System.currentTimeMillis();
                    mLastBeaconCheck = nearestBeacon;
                    return;
                }
                final Beacon lastBeaconCheck = mLastBeaconCheck;
                // Updated before the comparison, so the next pass compares against this one even
                // when this pass returns early.
                mLastBeaconCheck = nearestBeacon;
                int lastDistance = getBeaconDistance(lastBeaconCheck.getProximity());
                Log.e(LOG_TAG, "Nearest beacon Minor = " + nearestBeacon.getMinor() + " Major = " + nearestBeacon.getMajor() + " Distance " + distance);
                // Any change of major, minor or distance code restarts both timers, e.g. the same
                // beacon moving from Near to Far.
                if (nearestBeacon.getMinor() != lastBeaconCheck.getMinor() ||
                        nearestBeacon.getMajor() != lastBeaconCheck.getMajor() ||
                        lastDistance != distance) {
                    // beacon is not same kind => reset connect time
                    mConnectBeaconTime = System.currentTimeMillis();
                    mStartTime = System.currentTimeMillis();
                    return;
                } else {
                    // A zero timestamp, or one equal to this pass's time, means the stable period
                    // has not started, so it starts now.
                    if (mConnectBeaconTime == 0 || mConnectBeaconTime == nowTime) {
                        // beacon first connected
                        mConnectBeaconTime = System.currentTimeMillis();
                        mStartTime = System.currentTimeMillis();
                        return;
                    }
                    // beacon connected
                    int lastCheckDistance = getBeaconDistance(lastBeaconCheck.getProximity());
                    // Whole seconds since the reading became stable, truncated: 5900 ms gives 5
                    // and returns, 6000 ms gives 6 and goes on.
                    int connectedSeconds = (int) ((nowTime - mConnectBeaconTime) / 1000.0f);
                    Log.d(LOG_TAG, "seconds:" + connectedSeconds + " minor:" + lastBeaconCheck.getMinor() + " major:" + lastBeaconCheck.getMajor() + " proximity:" + lastCheckDistance);
                    if (connectedSeconds <= 5) {
                        Log.e(LOG_TAG, "Time connected " + connectedSeconds);
                        return;
                    }
                }

                if (mLastBeacon != null && mLastBeacon == nearestBeacon) {
                    Log.d(LOG_TAG, "notifyRangeBeaconsInRegion: lastBeacon == nearestBeacon");
                }

                if (nearestBeacon.getProximity() == Beacon.Proximity.Unknown) {
                    if (mLastBeacon != null) {
                        Log.e(LOG_TAG, "Beacon.Proximity.Unknown mLastBeacon != null => send OUT");
                        Beacon beacon = mLastBeacon;
                        int lastBeaconDistance = getBeaconDistance(mLastBeacon.getProximity());
                        String postData = String.format(Locale.getDefault(), "uuid=%s&minor=%s&major=%s&distance=%s&ibeacon_analytics_id=%s",
                                Constants.UUID,
                                String.valueOf(beacon.getMinor()),
                                String.valueOf(beacon.getMajor()),
                                lastBeaconDistance,
                                mBeaconAnalyticsId);
                        Log.d(LOG_TAG, "notifyRangeBeaconsInRegion: " + postData);
                        sendIbeaconAnalyticsOut(postData);
                        getPushInfo(beacon, postData);
                    }
                    return;
                }

                // A beacon was already reported in this visit, so the reading is compared with it.
                if (mLastBeacon != null) {
                    final Beacon lastBeacon = mLastBeacon;
                    int lastBeaconDistance = getBeaconDistance(lastBeacon.getProximity());
                    Log.e(LOG_TAG, "Nearest beacon Minor = " + nearestBeacon.getMinor() + " Major = " + nearestBeacon.getMajor() + " Distance " + distance);
                    if (nearestBeacon.getMinor() == lastBeacon.getMinor() &&
                            distance == lastBeaconDistance &&
                            nearestBeacon.getMajor() == lastBeacon.getMajor()) {
                        // Same beacon and distance as the last report. It waits for more than 30
                        // whole seconds since mStartTime, so 30 returns and 31 goes on. It then
                        // restarts the window and fetches push content again without opening a new
                        // analytics record.
                        if (mStartTime == 0)
                            return;
                        int seconds = (int) ((nowTime - mStartTime) / 1000.0f);
                        Log.e(LOG_TAG, "Time connected > 5: " + seconds);
                        if (seconds <= 30)
                            return;
                        else {
                            mStartTime = System.currentTimeMillis();
                            Log.e(LOG_TAG, "Time connected > 30 & same beacon => get push info");
                            mFlagRegetPush = 1;
                            // Unlike the other posts, this one carries no ibeacon_analytics_id.
                            String postData = String.format(Locale.US, "uuid=%s&minor=%s&major=%s&distance=%d",
                                    Constants.UUID,
                                    String.valueOf(nearestBeacon.getMinor()),
                                    String.valueOf(nearestBeacon.getMajor()),
                                    distance);
                            getPushInfo(nearestBeacon, postData);
                        }
                    } else {
                        // The reading changed since the last report: closes the old beacon's
                        // record, then opens one for the new beacon. Both posts carry the current
                        // mBeaconAnalyticsId, which the new record's response then replaces.
                        Log.e(LOG_TAG, "Beacon distance different => get push info out & send new beacon analytics and out last beacon");
                        String postData = String.format(Locale.getDefault(), "uuid=%s&minor=%s&major=%s&distance=%s&ibeacon_analytics_id=%s",
                                Constants.UUID,
                                String.valueOf(lastBeacon.getMinor()),
                                String.valueOf(lastBeacon.getMajor()),
                                lastBeaconDistance,
                                mBeaconAnalyticsId);
                        sendIbeaconAnalyticsOut(postData);
                        getPushInfo(lastBeacon, postData);

                        postData = String.format(Locale.getDefault(), "uuid=%s&minor=%s&major=%s&distance=%s&ibeacon_analytics_id=%s",
                                Constants.UUID,
                                String.valueOf(nearestBeacon.getMinor()),
                                String.valueOf(nearestBeacon.getMajor()),
                                distance,
                                mBeaconAnalyticsId);

                        sendIbeaconAnalytics(postData);
                        getPushInfo(nearestBeacon, postData);
                    }
                } else {
                    // No beacon has been reported yet, or the previous out report was
                    // acknowledged: opens a record and requests push content for the new beacon.
                    Log.e(LOG_TAG, "=============== First connected send analytics & get push info =========================");
                    String postData = String.format(Locale.getDefault(), "uuid=%s&minor=%s&major=%s&distance=%s&ibeacon_analytics_id=%s",
                            Constants.UUID,
                            String.valueOf(nearestBeacon.getMinor()),
                            String.valueOf(nearestBeacon.getMajor()),
                            distance,
                            mBeaconAnalyticsId);

                    sendIbeaconAnalytics(postData);
                    getPushInfo(nearestBeacon, postData);
                }

                // Set only when a report was sent. The early returns above leave mLastBeacon
                // unchanged.
                mLastBeacon = nearestBeacon;
                mFlagRegetPush = 0;
                Log.d(LOG_TAG, "yes beacons");
            } else {
                Log.d(LOG_TAG, "no beacons");
            }
        }

        @Override
        public void failedRangingBeaconsInRegion(BeaconLocationManager mgr, BeaconRegion region, BeaconLocationManager.Error error) {
        }
    }

    /**
     * Maps proximity to the distance code used in posts and pushInfo entries: Immediate 0, Near 1,
     * Far 2, Unknown 3. Any other value throws IllegalArgumentException, and a null proximity
     * fails in the switch with NullPointerException.
     */
    private int getBeaconDistance(Beacon.Proximity proximity) {
        int distance = 0;
        switch (proximity) {
            case Far: {
                distance = 2;
            }
            break;
            case Near: {
                distance = 1;
            }
            break;
            case Immediate: {
                distance = 0;
            }
            break;
            case Unknown: {
                distance = 3;
            }
            break;
            default:
                throw new IllegalArgumentException("unexpected proximity:" + proximity);
        }

        return distance;
    }

    /**
     * Tells the setpushsending endpoint that push_id was delivered. It passes no callback to
     * AsyncHttpRequest.
     */
    private void setPushSending(String pushId) {
        final String post = String.format(Locale.getDefault(), "push_id=%s",
                pushId);

        String user_id = CommonFunction.getUserId(getApplicationContext());
        String apiKey = "YOUR_API_KEY";
        String getUrl = String.format(Locale.getDefault(),
                "%s/%s/%s/%s/%s/%s"
                , "https://admin.service.example/admin/html/user/app/api"
                , "setpushsending"
                , "api_key"
                , apiKey
                , "user_id"
                , user_id);

        Log.d(LOG_TAG, "setPushSending URL:" + getUrl.replace(apiKey, "***"));
        Log.d(LOG_TAG, "setPushSending POST:" + post);

        AsyncHttpRequest request = new AsyncHttpRequest(getApplicationContext(), null);
        request.execute(getUrl, post);
    }
}
