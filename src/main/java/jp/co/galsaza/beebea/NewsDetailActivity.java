/*
 * Shows one news item in a WebView and turns link taps inside it into app navigation. onCreate
 * reads the URL and the optional push id from the Intent, configures the WebView and its session
 * cookie, then asks SessionHelper to check the session. On success showWebView loads the page and
 * updatePushOpen reports the push as opened; otherwise loginApp posts a login request and runs the
 * same two steps once the server does not deny auth. Every touch passes through dispatchTouchEvent
 * into the swipe listener's gesture detector, and a right swipe goes back to the news list.
 */
package jp.co.galsaza.beebea;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

import jp.co.galsaza.beebea.utils.BBUrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends MenuActivity {

    /**
     * Page to load, taken from the "strUrl" extra and given an api_key path segment when it has
     * none.
     */
    private String mstrUrl;
    /**
     * Push id from the "strPushId" extra; null when the screen was not opened from a push, and
     * updatePushOpen then does nothing.
     */
    private String strPushId;
    public WebView mwbvWebView;
    /**
     * Created near the end of onCreate; dispatchTouchEvent reads it for every touch.
     */
    private OnSwipeTouchListener onSwipeTouchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_detail);

        // URLを取得する
        Intent intent = getIntent();
        mstrUrl = intent.getStringExtra("strUrl");
        strPushId = intent.getStringExtra("strPushId");

        // The "strUrl" extra must be present, since indexOf is called on it directly. The key
        // segment is appended only when "api_key" appears nowhere in the URL, so a URL that
        // already carries it is loaded unchanged.
        if (mstrUrl.indexOf("api_key") == -1) {
            mstrUrl = mstrUrl + "/api_key/YOUR_API_KEY";
        }

        Log.e("NewsDetailActivity", mstrUrl);

        // WebViewクラス
        mwbvWebView = findViewById(R.id.webView);
        mwbvWebView.setOnTouchListener(onSwipeTouchListener);

        // WebViewクライアントにカスタマイズしたActivityを指定する
        mwbvWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("mapshop")) {
                    view.stopLoading();
                    Intent intent = new Intent(getApplicationContext(), MapShopActivity.class);
                    intent.putExtra("strUrl", url);
                    startActivity(intent);
                    // Slide-in pair for moving forward, mirrored by the in_left/out_right pair in
                    // goBackList.
                    overridePendingTransition(R.layout.in_right, R.layout.out_left);
                    return true;
                }

                if (url.indexOf("newslist") != -1) {
                    mwbvWebView.stopLoading();
                    goBackList();
                    return true;
                }
                if (url.contains("free_p") || url.contains("ticket_p") || url.contains("news_p") || url.contains("stamprally_p")) {
                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToPageTypeDetail(url, NewsDetailActivity.this);
                    return true;
                }
                if (url.contains("booking_p")) {
                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToActivityCalendar(url, NewsDetailActivity.this);
                    return true;
                }

                if (url.contains("paymentpoint")) {
                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToActivityPointPurchase(NewsDetailActivity.this);
                    return true;
                }

                if (url.contains("free_list") || url.contains("ticket_list") || url.contains("news_list") || url.contains("stamprally_list")) {
                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToPageTypeList(url, NewsDetailActivity.this);
                    return true;
                }

                // Only URLs containing "exist" stay inside this WebView, loaded explicitly into
                // the same view.
                if (url.contains("exist")) {
                    view.loadUrl(url);
                    return true;
                }

                // Fallback for anything not matched above: the URL leaves the app through
                // ACTION_VIEW and is opened by whichever app handles it.
                mwbvWebView.stopLoading();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        });

        // The user agent and JavaScript are set here, before any page loads, because showWebView
        // only runs later, after the session check.
        mwbvWebView.getSettings().setUserAgentString(Constants.USER_AGENT);
        mwbvWebView.getSettings().setJavaScriptEnabled(true);
        mwbvWebView.setWebChromeClient(new WebChromeClient());

        // Copies the stored PHPSESSID into the WebView cookie store for the admin host, so page
        // requests carry the app's session.
        String sessionCookie = "PHPSESSID=" + CommonFunction.getCookieValue(getApplicationContext(), "PHPSESSID", "");

        // CookieSyncManager.getInstance throws unless createInstance has run, and onResume and
        // onPause rely on that too; sync() pushes the cookie to storage.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie("admin.sample-app.example", sessionCookie);
        CookieSyncManager.getInstance().sync();

        onSwipeTouchListener = new OnSwipeTouchListener() {
            // A right swipe goes back to the list; left swipes are ignored.
            public void onSwipeRight() {
                goBackList();
            }
            public void onSwipeLeft() {
                return;
            }
        };

        // The first Runnable runs when the session is valid; the second logs in first, and its
        // callback repeats the same two steps.
        SessionHelper sessionHelper = new SessionHelper();
        sessionHelper.checkSession(this, new Runnable() {
            @Override
            public void run() {
                showWebView();
                updatePushOpen();
            }
        }, new Runnable() {
            @Override
            public void run() {
                loginApp();
            }
        });
    }

    /**
     * Posts push_id to the updatepushopen endpoint, with the API key and the stored user id as
     * path segments. The request is posted to the main looper and passes no callback.
     */
    private void updatePushOpen() {
        if (strPushId != null) {
            final Context context = getApplicationContext();
            String user_id = CommonFunction.getUserId(context);

            final String post = String.format(Locale.US, "push_id=%s", strPushId);
            final String url = String.format(Locale.US, "%s%s%s%s%s%s", "https://admin.sample-app.example/admin/html/user/30_cpwnddflli/api", "/updatepushopen", "/api_key/", "YOUR_API_KEY", "/user_id/", user_id);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new AsyncHttpRequest(context, null).execute(url, post);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startSync here and stopSync in onPause limit cookie syncing to the time the screen is in
        // the foreground.
        CookieSyncManager.getInstance().startSync();

        // Refreshes the user info display each time the screen comes back to the foreground.
        CommonFunction.showUserInfo(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A copy of every touch goes to the swipe detector before normal dispatch, so swipes are
        // caught whichever child handles the touch. The return value still comes from the normal
        // dispatch.
        onSwipeTouchListener.getGestureDetector().onTouchEvent(MotionEvent.obtain(ev));
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Back programmatically to News List Activity
     */
    private void goBackList() {
        // Passes the WebView's current URL to NewsActivity as "strUrl". This activity is not
        // finished, so it stays on the back stack.
        Intent intent = new Intent(getApplicationContext(), NewsActivity.class);
        intent.putExtra("strUrl", mwbvWebView.getUrl());
        startActivity(intent);

        overridePendingTransition(R.layout.in_left, R.layout.out_right);
    }

    /**
     * display News Detail in webView
     */
    private void showWebView() {
        // Repeats the cookie setup from onCreate, so the cookie reflects whatever PHPSESSID is
        // stored at load time, for example after loginApp's request has completed.
        String sessionCookie = "PHPSESSID=" + CommonFunction.getCookieValue(getApplicationContext(), "PHPSESSID", "");
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie("admin.sample-app.example", sessionCookie);
        CookieSyncManager.getInstance().sync();

        Log.d(getLocalClassName(), "WebView:" + mstrUrl);

        mwbvWebView.loadUrl(mstrUrl);
    }

    /**
     * Posts the API key, push token and user id to the login endpoint. The page is shown when the
     * response has no "auth" key or auth is true. When auth is false a login error toast appears
     * and the WebView stays empty; a JSON error shows a separate toast.
     */
    private void loginApp() {
        String url = "https://admin.sample-app.example/admin/html/user/30_cpwnddflli/api/login/";
        String post = "api_key=YOUR_API_KEY&token=" + CommonFunction.getRegistrationId(this) + "&user_id=" + CommonFunction.getUserId(this);

        AsyncHttpRequest.AsyncTaskCallback cb = new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(JSONObject jsnObject) {
                try {
                    if (jsnObject.has("auth")) {
                        if (!jsnObject.getBoolean("auth")) {
                            Context context = getApplicationContext();
                            Toast.makeText(context, getString(R.string.msg_login_error), Toast.LENGTH_LONG).show();
                            return;

                        }
                    }
                    showWebView();
                    updatePushOpen();

                } catch (JSONException e) {
                    Context context = getApplicationContext();
                    Toast.makeText(context, getString(R.string.msg_login_json_error), Toast.LENGTH_LONG).show();

                    e.printStackTrace();
                }
            }

            @Override
            public void getJsonArrayData(JSONArray jsnArray) {
            }
        };

        new AsyncHttpRequest(this, cb).execute(url, post);
    }
}
