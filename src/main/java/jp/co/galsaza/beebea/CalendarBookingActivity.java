/*
 * Shows the booking flow in a WebView and tracks which booking step the page is on. onCreate sets
 * up the WebView and gives SessionHelper two Runnables. One loads user info, points and the page
 * directly. The other logs in first and runs the same three steps only if login succeeds. Each
 * link the page follows is sorted into step 1 to 4 by URL text and its URL stored by step, and the
 * back button uses that step number and those URLs to move one step back instead of only through
 * page history.
 */
package jp.co.galsaza.beebea;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 予約カレンダーActivityページ
 */
public class CalendarBookingActivity extends MenuActivity {
    /**
     * URL substrings for steps 1 to 4; they are tested in this order and the first one found in a
     * URL decides its step.
     */
    private static final String TAG_BOOKING_CALENDAR = "bookingcalendar";
    private static final String TAG_BOOKING_ADD = "bookingadd";
    private static final String TAG_BOOKING_CONFIRM = "bookingconfirm";
    private static final String TAG_BOOKING_COMPLETED = "bookingcompleted";
    private static final String API_URL = "https://admin.service.example/admin/html/user/shop/api";
    private static final String API_KEY = "YOUR_API_KEY";
    private static final String HTML_DOMAIN_PATH = "admin.service.example";
    /**
     * Step of the page last navigated to: 1 to 4 for the booking steps, -1 for any other URL; set
     * by shouldOverrideUrlLoading, getUrl and onBackPressed.
     */
    private int currentIndex;

    /**
     * Last URL seen for each step number, including -1; a later visit to the same step replaces
     * the earlier URL.
     */
    private SparseArray<String> mapUrls = new SparseArray<String>();

    protected WebView mwbvWebView;
    /**
     * getClass() gives the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getName();
    private ProgressBar loading;
    /**
     * ページが作成ののコールバックメータハード
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        loading = findViewById(R.id.pbLoading);
        mwbvWebView = findViewById(R.id.webView);
        mwbvWebView.getSettings().setUserAgentString(Constants.USER_AGENT);
        mwbvWebView.getSettings().setJavaScriptEnabled(true);
        mwbvWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (loading != null) loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loading != null) loading.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "shouldOverrideUrlLoading URL: " + url);
                // Get index
                int index = -1;
                // For example, a URL containing "bookingconfirm" gives index 3, while a URL with
                // none of the four substrings keeps -1.
                if (url.contains(TAG_BOOKING_CALENDAR)) {
                    index = 1;
                } else if (url.contains(TAG_BOOKING_ADD)) {
                    index = 2;
                } else if (url.contains(TAG_BOOKING_CONFIRM)) {
                    index = 3;
                } else if (url.contains(TAG_BOOKING_COMPLETED)) {
                    index = 4;
                }
                // Set current index
                currentIndex = index;
                // Update value at current index
                if (mapUrls.indexOfKey(index) < 0) {
                    Log.i(TAG, "Map url doesn't exist => Input to map urls");
                } else {
                    Log.i(TAG, "Map url exist => Replace url to map at index " + index);
                }
                mapUrls.put(index, url);
                // Returning false lets the WebView load the URL itself; this method only records
                // the step.
                return false;
            }
        });

        new SessionHelper().checkSession(this, new Runnable() {
            @Override
            public void run() {
                loadApi();
                updateLoginPoint();
                showWebView();
            }
        }, new Runnable() {
            @Override
            public void run() {
                loginApp();
            }
        });
    }

    private void loadApi() {
        String urlPath = API_URL + "/userinfo/";
        String params = "api_key=" + API_KEY + "&user_id=" + CommonFunction.getUserId(this);
        AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(JSONObject jsnObject) {
                // setUserInfo stores the reply and showUserInfo shows it; a JSONException from
                // either shows a toast and hands over to goToSelectIfAuthUserFalse.
                try {
                    CommonFunction.setUserInfo(getApplicationContext(), jsnObject);
                    CommonFunction.showUserInfo(CalendarBookingActivity.this);
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_userinfo_json_error), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    CommonFunction.goToSelectIfAuthUserFalse(CalendarBookingActivity.this);
                }
            }

            @Override
            public void getJsonArrayData(JSONArray jsnArray) {
            }
        });
        asyncHttpRequest.execute(urlPath, params);
    }

    /*
    * サイトにWebViewで表示処理
    * */
    protected void showWebView() {
        // The stored PHPSESSID value, or an empty value if none is stored, is set as a cookie for
        // HTML_DOMAIN_PATH before the load, so the page is requested with the app's session.
        String strPhpsessid = "PHPSESSID="
                + CommonFunction.getCookieValue(getApplicationContext(),
                "PHPSESSID", "");
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(HTML_DOMAIN_PATH, strPhpsessid);
        CookieSyncManager.getInstance().sync();

        // getUrl also resets step tracking to step 1.
        mwbvWebView.loadUrl(getUrl());
    }

    /**
     * ログイン情報更新
     */
    private void loginApp() {
        Log.e(TAG,"loginApp");
        String urlPath = API_URL + "/login/";
        String params = "api_key=" + API_KEY + "&token=" + CommonFunction.getRegistrationId(this)
                + "&user_id=" + CommonFunction.getUserId(this);
        AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(JSONObject jsnObject) {
                try {
                    // A reply without "auth" counts as a successful login; only an explicit false
                    // sends the user to the selection screen.
                    boolean is_login = true;
                    // ログインエラーの場合は認証ユーザーがいないため選択画面に遷移
                    if (jsnObject.has("auth")) {
                        is_login = jsnObject.getBoolean("auth");
                    }
                    if (is_login == false) {
                        Toast.makeText(getApplicationContext(), getString(R.string.msg_login_error), Toast.LENGTH_LONG).show();
                        CommonFunction.goToSelectIfAuthUserFalse(CalendarBookingActivity.this);
                    } else {
                        loadApi();
                        updateLoginPoint();
                        showWebView();
                    }
                } catch (JSONException e) {
                    // A non-boolean "auth" value makes getBoolean throw, which only shows a toast;
                    // nothing is loaded.
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_login_json_error), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void getJsonArrayData(JSONArray jsnArray) {
            }
        });
        asyncHttpRequest.execute(urlPath, params);
    }

    private void updateLoginPoint() {
        String urlPath = API_URL + "/userupdatepoint";
        AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(JSONObject jsnObject) {
                try {
                    // A reply without "possession_point" is only printed, and the stored value is
                    // left as it was.
                    String possessionPoint = jsnObject.getString("possession_point");
                    CommonFunction.setPosessionPoint(getApplicationContext(), possessionPoint);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void getJsonArrayData(JSONArray jsnArray) throws JSONException {
            }
        });
        asyncHttpRequest.execute(urlPath);
    }

    /**
     * URLを取得する
     */
    protected String getUrl() {
        String strUrl;
        // A "strUrl" extra replaces the default calendar URL.
        if(getIntent().hasExtra("strUrl")){
            strUrl = getIntent().getStringExtra("strUrl");
        } else {
            strUrl = API_URL + "/bookingcalendar/plan_id/";
        }
        // Recorded here because loadUrl calls made by the app do not go through
        // shouldOverrideUrlLoading, so the starting URL would otherwise be missing from mapUrls
        // when back returns from step 4.
        currentIndex = 1;
        mapUrls.put(currentIndex, strUrl);
        return strUrl;
    }

    /**
     * バックボタンアクション
     */
    @Override
    public void onBackPressed() {
        // Without back history the activity finishes; otherwise the step number decides where back
        // leads.
        if (mwbvWebView != null && mwbvWebView.canGoBack()) {
            Log.i(TAG, "onBackPressed: current index: " + currentIndex);
            for (int i = 1; i < mapUrls.size(); i++) {
                Log.i(TAG, "Map url key at " + i + " url: " + mapUrls.valueAt(i));
            }
            // From the completed step, back returns to the step 1 URL rather than the confirm
            // page; the step is set here because loadUrl does not pass through
            // shouldOverrideUrlLoading.
            if (currentIndex == 4) {
                currentIndex = 1;
                String url = mapUrls.get(currentIndex);
                mwbvWebView.loadUrl(url);
            } else if (currentIndex == 1) {
                finish();
            } else if (currentIndex == -1) {
                // A page outside the booking steps goes back through the page history.
                mwbvWebView.goBack();
            } else {
                // Steps back one step, e.g. 3 to 2; a step never visited makes get return null,
                // and loadUrl(null) is passed as is.
                currentIndex = currentIndex - 1;
                String url = mapUrls.get(currentIndex);
                mwbvWebView.loadUrl(url);
            }
        } else {
            finish();
        }
    }
}
