/*
 * Base screen that shows a web page in a WebView after the session is checked; subclasses supply
 * the address by overriding getUrl. onCreate sets up the WebView and hands SessionHelper two
 * Runnables. The first runs loadApi, updateLoginPoint and showWebView in turn, and the second runs
 * loginApp, which does the same three steps once login succeeds. showWebView copies the stored
 * PHPSESSID into the WebView cookie store before loading, so the page is sent with that session
 * id.
 */
package jp.co.galsaza.beebea;

import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends MenuActivity {
    /**
     * getClass() gives the runtime class, so subclasses log under their own name.
     */
    final String TAG = this.getClass().getName();

    protected WebView mwbvWebView;
    private OnSwipeTouchListener onSwipeTouchListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);


        onSwipeTouchListener = new OnSwipeTouchListener() {
            public void onSwipeRight() {
                mwbvWebView.goBack();
            }
            public void onSwipeLeft() {
                mwbvWebView.goForward();
            }
        };


        mwbvWebView = findViewById(R.id.webView);

        // The user agent and JavaScript are set before any load, so the first request already uses
        // them.
        mwbvWebView.getSettings().setUserAgentString(Constants.USER_AGENT);
        mwbvWebView.getSettings().setJavaScriptEnabled(true);
        mwbvWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "shouldOverrideUrlLoading url: " + url);
                // Only logs; the default return lets the WebView load the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });


        // SessionHelper decides which Runnable runs: the first loads data and the page, the second
        // starts a fresh login.
        new SessionHelper().checkSession(WebviewActivity.this, new Runnable() {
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


    private void loadApi(){
        // Fetches the user's info with the stored user_id; the second element holds the request
        // parameters.
        String[] data = new String[]{"https://admin.pointapp.example/admin/html/user/30_cpwnddflli/api/userinfo/", "api_key=YOUR_API_KEY&user_id=" + CommonFunction.getUserId(this)};

        AsyncHttpRequest request = new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(final JSONObject jsnObject) {
                try {

                    // On success the info is saved and then shown. If the reply can't be read, a
                    // toast appears and goToSelectIfAuthUserFalse is called.
                    CommonFunction.setUserInfo(getApplicationContext(), jsnObject);

                    CommonFunction.showUserInfo(WebviewActivity.this);

                } catch (JSONException e) {

                    Toast.makeText(getApplicationContext(), getString(R.string.msg_userinfo_json_error), Toast.LENGTH_LONG).show();
                    e.printStackTrace();

                    CommonFunction.goToSelectIfAuthUserFalse(WebviewActivity.this);


                }
            }

            @Override
            public void getJsonArrayData(final JSONArray jsnarr) {
            }

        });
        request.execute(data);
    }

    protected void showWebView(){
        String strCookieName = "PHPSESSID";
        // With no stored value the default is "", so the cookie becomes "PHPSESSID=".
        String cookieValue = strCookieName + "=" + CommonFunction.getCookieValue(getApplicationContext(), strCookieName, "");
        // The sync manager is created here so that the sync call below has an instance to use.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Set for the server host before loadUrl, so the first page request carries the session
        // id.
        cookieManager.setCookie("admin.pointapp.example", cookieValue);

        CookieSyncManager.getInstance().sync();

        // The base class returns "", so only subclasses that override getUrl load a real page.
        String url = getUrl();

        mwbvWebView.loadUrl(url);
    }

    protected String getUrl(){
        return "";
    };

    private void loginApp() {
        Log.e(TAG, "loginApp");

        String url = "https://admin.pointapp.example/admin/html/user/30_cpwnddflli/api/login/";
        // Sends the registration id and user_id as login parameters.
        String[] data = new String[]{url, "api_key=YOUR_API_KEY&token=" + CommonFunction.getRegistrationId(this) + "&user_id="
                + CommonFunction.getUserId(this)};

        AsyncHttpRequest request = new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(final JSONObject jsnObject) {
                try {
                    boolean isValidUser = true;

                    // Only an explicit "auth": false fails. {"auth": true} or a reply without the
                    // key both count as valid and go on to load the page.
                    if (jsnObject.has("auth") && !jsnObject.getBoolean("auth")) {
                        Log.e(TAG, "loginApp response auth false");
                        isValidUser = false;
                    }
                    if (!isValidUser) {
                        Toast.makeText(getApplicationContext(), getString(R.string.msg_login_error), Toast.LENGTH_LONG).show();

                        CommonFunction.goToSelectIfAuthUserFalse(WebviewActivity.this);


                    } else {
                        loadApi();

                        updateLoginPoint();

                        showWebView();
                    }


                } catch (JSONException e) {
                    // Reached when "auth" isn't a boolean; the user sees a toast, but nothing is
                    // loaded and there is no navigation.
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_login_json_error), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void getJsonArrayData(final JSONArray jsnarr) {
            }

        });
        request.execute(data);
    }

    /**
     *
     * Record global point belong to current app
     */
    private void updateLoginPoint() {

        // Saves the server's possession_point; if the key is missing, the error is only printed
        // and the stored balance stays as it was.
        AsyncHttpRequest request = new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(final JSONObject jsnObject) {
                try {

                    String possessionPoint = jsnObject.getString("possession_point");

                    CommonFunction.setPosessionPoint(getApplicationContext(), possessionPoint);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void getJsonArrayData(final JSONArray jsnarr) {
            }

        });

        // Only the URL is passed, with no parameters, unlike the other requests.
        request.execute("https://admin.pointapp.example/admin/html/user/30_cpwnddflli/api/userupdatepoint");
    }


}
