/*
 * Shows one ticket page in a WebView and decides where each link inside it goes. onCreate makes
 * sure the URL carries the API key, wires up the link router and a swipe listener, then asks
 * SessionHelper to check the session with two callbacks. Both paths end in showWebView, which
 * copies the stored session cookie into the WebView's cookie store before loading, and in
 * updatePushOpen, which reports a push-opened ticket to the server. goBackList returns to the
 * ticket list with the current page URL, on a link or on a right swipe.
 */
package jp.co.galsaza.beebea;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

/**
 * One ticket in a WebView; a ticket list link or a swipe right goes back to TicketActivity,
 * other links are routed as on the other detail screens.
 */
public class TicketDetailActivity extends MenuActivity {
    public WebView mwbvWebView;
    private String mstrUrl;
    /**
     * Null unless the screen was started with a push id; updatePushOpen sends nothing while it is
     * null.
     */
    private String strPushId;
    private OnSwipeTouchListener onSwipeTouchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_detail);

        mstrUrl = getIntent().getStringExtra("strUrl");
        strPushId = getIntent().getStringExtra("strPushId");
        // Appends the key as a path segment, so a URL ending in /ticketdetail/id/5 becomes
        // /ticketdetail/id/5/api_key/ followed by the key. A URL that already contains api_key
        // anywhere is left unchanged.
        if (mstrUrl.indexOf("api_key") == -1) {
            mstrUrl += "/api_key/" + Constants.API_KEY;
        }

        mwbvWebView = findViewById(R.id.webView);
        mwbvWebView.setWebViewClient(new WebViewClient() {
            // The checks run in order and the first match wins, so a URL containing both mapshop
            // and ticketlist opens the map. Only exist and ticketdetail pages load inside this
            // WebView, and anything unmatched goes to an external viewer. Because this always
            // returns true, the WebView never follows a link by itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("mapshop")) {
                    view.stopLoading();
                    Intent intent = new Intent(getApplicationContext(), MapShopActivity.class);
                    intent.putExtra("strUrl", url);
                    startActivity(intent);
                    overridePendingTransition(R.layout.in_right, R.layout.out_left);
                } else if (url.contains("ticketlist")) {
                    mwbvWebView.stopLoading();
                    goBackList();
                } else if (url.contains("free_p") || url.contains("ticket_p") || url.contains("news_p") || url.contains("stamprally_p")) {
                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToPageTypeDetail(url, TicketDetailActivity.this);
                } else if (url.contains("booking_p")) {
                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToActivityCalendar(url, TicketDetailActivity.this);
                } else if (url.contains("paymentpoint")) {
                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToActivityPointPurchase(TicketDetailActivity.this);
                } else if (url.contains("free_list") || url.contains("ticket_list") || url.contains("news_list") || url.contains("stamprally_list")) {
                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToPageTypeList(url, TicketDetailActivity.this);
                } else if (url.contains("exist") || url.contains("ticketdetail")) {
                    view.loadUrl(url);
                } else {
                    mwbvWebView.stopLoading();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        });
        mwbvWebView.getSettings().setUserAgentString(Constants.USER_AGENT);
        mwbvWebView.getSettings().setJavaScriptEnabled(true);
        mwbvWebView.setWebChromeClient(new WebChromeClient());

        // A right swipe goes back to the list; a left swipe is ignored.
        onSwipeTouchListener = new OnSwipeTouchListener() {
            @Override
            public void onSwipeRight() {
                goBackList();
            }

            @Override
            public void onSwipeLeft() {
            }
        };

        // The first runnable shows the page at once. The second runs loginApp, which reaches the
        // same two steps only after the login answer allows it.
        new SessionHelper().checkSession(this, new Runnable() {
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

    private void updatePushOpen() {
        if (strPushId != null) {
            final Context context = getApplicationContext();
            // Sends push_id as a form body to /updatepushopen, with the API key and user id as
            // path segments. The request is started from the main looper, and no callback reads
            // the answer.
            final String post = String.format(Locale.US, "push_id=%s", strPushId);
            final String url = String.format(Locale.US, "%s%s%s%s%s%s", Constants.API_URL,
                    "/updatepushopen", "/api_key/", Constants.API_KEY, "/user_id/", CommonFunction.getUserId(context));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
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
        // Cookie syncing runs only while the screen is in the foreground.
        CookieSyncManager.getInstance().startSync();
        CommonFunction.showUserInfo(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Feeds a copy of each touch to the gesture detector before normal dispatch. Swipes are
        // therefore seen at the activity level even where the WebView handles the touch itself.
        onSwipeTouchListener.getGestureDetector().onTouchEvent(MotionEvent.obtain(ev));
        return super.dispatchTouchEvent(ev);
    }

    private void goBackList() {
        Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
        // The current page URL goes to TicketActivity. The left-in, right-out animation is the
        // reverse of the one used when opening the map.
        intent.putExtra("strUrl", mwbvWebView.getUrl());
        startActivity(intent);
        overridePendingTransition(R.layout.in_left, R.layout.out_right);
    }

    private void showWebView() {
        // With no stored session value, the cookie is just the name followed by an equals sign.
        // Setting it on the domain before loadUrl makes the first page request carry the session.
        String cookie = Constants.PHP_SESSION_NAME + "=" + CommonFunction.getCookieValue(getApplicationContext(), Constants.PHP_SESSION_NAME, "");
        CookieSyncManager.createInstance(this);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setCookie(Constants.DOMAIN, cookie);
        CookieSyncManager.getInstance().sync();

        mwbvWebView.loadUrl(mstrUrl);
    }

    private void loginApp() {
        // The form body carries the API key, the device registration token and the user id.
        String postData = "api_key=" + Constants.API_KEY + "&token=" + CommonFunction.getRegistrationId(this)
                + "&user_id=" + CommonFunction.getUserId(this);

        new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(JSONObject jsnObj) {
                try {
                    // A missing auth field counts as success, and only an explicit false shows the
                    // login error toast. A malformed answer shows the JSON error toast instead.
                    if (!jsnObj.has("auth") || jsnObj.getBoolean("auth")) {
                        showWebView();
                        updatePushOpen();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.msg_login_error), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_login_json_error), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void getJsonArrayData(JSONArray jsnArray) {
            }
        }).execute(Constants.API_URL + "/login/", postData);
    }
}
