/*
 * Shows one free page in a WebView, first turning the incoming URL into an API detail URL, and
 * routes taps on its links to native screens in its own order. onCreate builds mstrUrl from the
 * "strUrl" extra, installs the WebViewClient and the swipe listener, and checks the session. On a
 * valid session, or after a successful login, it loads the page and, if a push opened it, reports
 * that push as opened. Right swipes and links containing "freelist" start FreePageActivity with
 * the current URL, which a left swipe there can reopen.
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

public class FreePageDetailActivity extends MenuActivity {
    public WebView mwbvWebView;
    private String mstrUrl;
    private OnSwipeTouchListener onSwipeTouchListener;
    /**
     * Set only when the screen was opened from a push; when it is null, updatePushOpen sends
     * nothing.
     */
    private String strPushId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_page_detail);

        Intent intent = getIntent();
        // The "strUrl" extra is required, because the split below is called on this value.
        mstrUrl = intent.getStringExtra("strUrl");
        strPushId = intent.getStringExtra("strPushId");

        //add api_key
        String[] strUrl = mstrUrl.split("free_p", 0);

        // The split has already run on the original URL, so the api_key appended here never
        // reaches strUrl[1].
        if (mstrUrl.indexOf("api_key") == -1) {
            mstrUrl += "/api_key/" + Constants.API_KEY;
        }

        if ((mstrUrl.indexOf("free_p") != -1) && (strUrl.length == 2)) {
            mstrUrl = Constants.API_URL + "/freedetail/api_key/" + Constants.API_KEY + "/user_id/" + CommonFunction.getUserId(getApplicationContext()) + "/id/" + strUrl[1];
        }

        //swipe
        mwbvWebView = findViewById(R.id.webView);
        mwbvWebView.setOnTouchListener(onSwipeTouchListener);

        // The order differs from the list screen: "freelist" is tested before the page types and
        // "paymentpoint" comes after them, and "freedetail" links load here instead of starting a
        // new screen.
        mwbvWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.e("Beebea", "url " + url);

                if(url.contains("mapshop")){

                    view.stopLoading();
                    Intent i=new Intent(getApplicationContext(),MapShopActivity.class);
                    i.putExtra("strUrl", url);
                    startActivity(i);
                    overridePendingTransition(R.layout.in_right, R.layout.out_left);

                    return true;

                }else if(url.indexOf("freelist") !=-1) {

                    mwbvWebView.stopLoading();
                    goBackList();

                    return true;

                }else if(url.contains("free_p") || url.contains("ticket_p") || url.contains("news_p") || url.contains("stamprally_p") ){

                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToPageTypeDetail(url, FreePageDetailActivity.this);
                    return true;

                }else if(url.contains("booking_p")){

                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToActivityCalendar(url, FreePageDetailActivity.this);
                    return true;

                }else if(url.contains("paymentpoint")) {

                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToActivityPointPurchase(FreePageDetailActivity.this);
                    return true;

                }else if(url.contains("free_list") || url.contains("ticket_list") || url.contains("news_list") || url.contains("stamprally_list")){

                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToPageTypeList(url, FreePageDetailActivity.this);
                    return true;

                }else if(url.contains("exist")){

                    view.loadUrl(url);
                    return true;

                }else if(url.contains("freedetail")){

                    view.loadUrl(url);
                    return true;

                }else{

                    mwbvWebView.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }
        });
        mwbvWebView.getSettings().setUserAgentString(Constants.USER_AGENT);
        mwbvWebView.getSettings().setJavaScriptEnabled(true);
        mwbvWebView.setWebChromeClient(new WebChromeClient());

        //swipe
        onSwipeTouchListener = new OnSwipeTouchListener() {
            @Override
            public void onSwipeRight() {
                //left to right
                goBackList();
            }

            @Override
            public void onSwipeLeft() {

            }
        };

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

    /**
     * Posts push_id to updatepushopen, with api_key and user_id in the path and no callback.
     * Posting to the main looper makes the request start on the UI thread, whatever thread called
     * this method.
     */
    private void updatePushOpen() {
        if (strPushId != null) {
            final Context context = getApplicationContext();
            String userId = CommonFunction.getUserId(context);
            final String post = String.format(Locale.US, "push_id=%s", strPushId);
            // For user 42 this gives API_URL + "/updatepushopen/api_key/" + API_KEY +
            // "/user_id/42".
            final String url = String.format(Locale.US, "%s%s%s%s%s%s", Constants.API_URL,
                    "/updatepushopen", "/api_key/", Constants.API_KEY, "/user_id/", userId);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AsyncHttpRequest requestUpdatePushOpen = new AsyncHttpRequest(context, null);
                    requestUpdatePushOpen.execute(url, post);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        CookieSyncManager.getInstance().startSync();
        CommonFunction.showUserInfo(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        CookieSyncManager.getInstance().stopSync();
    }

    //swipe
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        onSwipeTouchListener.getGestureDetector().onTouchEvent(MotionEvent.obtain(ev));
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Starts a new list screen instead of finishing this one, and passes the WebView's current URL
     * as "strUrl" for FreePageActivity.goNextDetail.
     */
    private void goBackList(){
        Intent i=new Intent(getApplicationContext(),FreePageActivity.class);
        i.putExtra("strUrl", mwbvWebView.getUrl());
        startActivity(i);
        overridePendingTransition(R.layout.in_left, R.layout.out_right);
    }

    /**
     * The same cookie hand-off as the list screen, then it loads the rebuilt mstrUrl.
     */
    private void showWebView(){

        String cookie = Constants.PHP_SESSION_NAME + "=" + CommonFunction.getCookieValue(getApplicationContext(), Constants.PHP_SESSION_NAME, "");
        CookieSyncManager.createInstance(this);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setCookie(Constants.DOMAIN, cookie);
        CookieSyncManager.getInstance().sync();

        Log.d(getLocalClassName(), "WebView:" + mstrUrl);

        mwbvWebView.loadUrl(mstrUrl);
    }

    /**
     * The same login request as the list screen; a response with no "auth" key also counts as
     * success here.
     */
    private void loginApp(){
        String parameters = Constants.API_URL + "/login/";
        String postData = "";
        postData += "api_key=" + Constants.API_KEY;
        postData += "&token=" + CommonFunction.getRegistrationId(this);
        postData += "&user_id=" + CommonFunction.getUserId(this);

        new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(JSONObject jsnObj) {
                try {

                    if (!jsnObj.has("auth") || jsnObj.getBoolean("auth")) {

                        showWebView();
                        // Runs only after a successful login, so a failed login never reports the
                        // push as opened.
                        updatePushOpen();

                    }else{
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
        }).execute(parameters, postData);
    }

}
