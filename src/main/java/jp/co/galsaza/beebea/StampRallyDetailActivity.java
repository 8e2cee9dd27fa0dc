/*
 * Shows one stamp rally detail page in a WebView, using the URL passed in the strUrl extra, and
 * sends links tapped on it elsewhere. onCreate adds the API key to admin-host URLs that lack one,
 * sets up the link router and writes the session cookie. SessionHelper then either loads the page
 * right away or logs in first; both paths call showWebView and then updatePushOpen. A URL not on
 * the admin host is opened in the system instead, and the screen closes. A right swipe, or a link
 * to the stamp rally list, finishes this screen back to the list.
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

public class StampRallyDetailActivity extends MenuActivity {

	public WebView mwbvWebView;
	/**
	 * Holds the launch URL, possibly extended with the API key path in onCreate; showWebView loads
	 * it or hands it to the system.
	 */
	private String mstrUrl;
	/**
	 * Set only when the screen is opened with a strPushId extra; without it, updatePushOpen does
	 * nothing.
	 */
	private String strPushId;
	private OnSwipeTouchListener onSwipeTouchListener;
	private static final String TAG = StampRallyDetailActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);
	
		Intent intent = getIntent();
		mstrUrl = intent.getStringExtra("strUrl");
		strPushId = intent.getStringExtra("strPushId");
		
		// For example, an admin-host URL ending in "/id/5" becomes
		// ".../id/5/api_key/YOUR_API_KEY". URLs that already contain "api_key", and URLs on other
		// hosts, stay unchanged.
		if(isServerUrl(mstrUrl) && mstrUrl.indexOf("api_key") == -1){
			mstrUrl += "/api_key/YOUR_API_KEY";
		}
        
		mwbvWebView = findViewById(R.id.webView);
		mwbvWebView.setOnTouchListener(onSwipeTouchListener);
		mwbvWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				Log.e(TAG, "Loading "+url);
		    	if(url.contains("mapshop")){
		    		view.stopLoading();
		    		
                    Intent intent = new Intent(getApplicationContext(), MapShopActivity.class);
                    intent.putExtra("strUrl", url);  
                    startActivity(intent);
                    
				    overridePendingTransition(R.layout.in_right, R.layout.out_left);

		    		return true;
		    	} else if(url.contains("stamprallylist")){
		    		mwbvWebView.stopLoading();
		    		
		    		goBackList();
		    		
		    		return true;
		    	} else if(url.contains("free_p") || url.contains("ticket_p") || url.contains("news_p") || url.contains("stamprally_p")){
                    mwbvWebView.stopLoading();

                    BBUrlUtils.goToPageTypeDetail(url , StampRallyDetailActivity.this);

		    		return true;
		    	} else if (url.contains("booking_p")) {
                    mwbvWebView.stopLoading();

                    BBUrlUtils.goToActivityCalendar(url, StampRallyDetailActivity.this);

                    return true;

                } else if(url.contains("paymentpoint")){
                    mwbvWebView.stopLoading();

                    BBUrlUtils.goToActivityPointPurchase(StampRallyDetailActivity.this);

		    		return true;
		    	} else if (url.contains("free_list") || url.contains("ticket_list") || url.contains("news_list") || url.contains("stamprally_list")){
                    mwbvWebView.stopLoading();

                    BBUrlUtils.goToPageTypeList(url, StampRallyDetailActivity.this);

					return true;
		    	} else if(url.contains("exist")){
		    		view.loadUrl(url);
		        	
		    		return true;
		        } else {
                	mwbvWebView.stopLoading();
                	
                	Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(viewIntent);
                    
	            	return true;
                }
            }
        });
        
        mwbvWebView.getSettings().setUserAgentString(Constants.USER_AGENT);
        mwbvWebView.getSettings().setJavaScriptEnabled(true);
        mwbvWebView.setWebChromeClient(new WebChromeClient());

    	String cookieValue = CommonFunction.getCookieValue(getApplicationContext(), "PHPSESSID", "");
    	String sessionCookie = "PHPSESSID=" + cookieValue;
    	// createInstance runs here in onCreate, which comes before onResume calls
    	// CookieSyncManager.getInstance().
    	CookieSyncManager.createInstance(this);
    	CookieManager cookieManager = CookieManager.getInstance();
    	cookieManager.setAcceptCookie(true);	    	
    	cookieManager.setCookie("admin.stamp-service.example",sessionCookie);    
		CookieSyncManager.getInstance().sync();
       
        onSwipeTouchListener = new OnSwipeTouchListener(){
            @Override
            public void onSwipeLeft() {
            }

            @Override
            public void onSwipeRight() {
            	goBackList();
            }
        };
        
        /**
         * ログイン済みか判定し、
         * ログイン済み→Web表示、未ログイン→自動ログイン
         */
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
            String userId = CommonFunction.getUserId(context);
            final String post = String.format(Locale.US, "push_id=%s", strPushId);
            // The parts join into ".../api/updatepushopen/api_key/YOUR_API_KEY/user_id/<userId>",
            // and the push id goes in the POST body.
            final String url = String.format(Locale.US, "%s%s%s%s%s%s",
                    "https://admin.stamp-service.example/admin/html/user/YOUR_ACCOUNT_ID/api",
                    "/updatepushopen",
                    "/api_key/",
                    "YOUR_API_KEY",
                    "/user_id/",
                    userId);
            // Posting to the main looper means the request is created and started on the main
            // thread, whichever thread calls this method.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // No callback is given, so the response is not read here.
                    new AsyncHttpRequest(context, null).execute(url, post);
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

	/**
	 * Returns the text after the first match of pageType. For example,
	 * ".../stamprallydetail/id/42" with pageType "id/" gives "42".
	 */
	private String getPageId(String url, String pageType)
	{
		int start = url.indexOf(pageType) + pageType.length();
		int end = url.length();

		return url.substring(start,end);
	}
			
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
       onSwipeTouchListener.getGestureDetector().onTouchEvent(MotionEvent.obtain(e));
       return super.dispatchTouchEvent(e);
    }   
    
    private void goBackList(){
		// Finishing returns to the screen below, which slides back in from the left.
		finish();
	    overridePendingTransition(R.layout.in_left, R.layout.out_right);        
    }
    
    private void showWebView(){
    	String cookieValue = CommonFunction.getCookieValue(getApplicationContext(), "PHPSESSID", "");
    	String sessionCookie = "PHPSESSID=" + cookieValue;
    	CookieSyncManager.createInstance(this);
    	CookieManager cookieManager = CookieManager.getInstance();
    	cookieManager.setAcceptCookie(true);	    	
    	cookieManager.setCookie("admin.stamp-service.example",sessionCookie);    
		CookieSyncManager.getInstance().sync();
    	
		// A URL that is null or not on the admin host is given to the system, and this screen
		// closes without loading anything.
		if(!isServerUrl(mstrUrl)){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mstrUrl)));
			goBackList();
			return;
		}
		
		Log.e(getLocalClassName(), "WebView: loading stamp rally detail");
    	mwbvWebView.loadUrl(mstrUrl);
		
    }

    private static boolean isServerUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && "admin.stamp-service.example".equalsIgnoreCase(uri.getHost());
    }

	/**
	 * アプリログイン
	 */
	private void loginApp() {
    	String url = "https://admin.stamp-service.example/admin/html/user/YOUR_ACCOUNT_ID/api/login/";

    	String post = "api_key=YOUR_API_KEY&token=" + CommonFunction.getRegistrationId(this) + "&user_id=" + CommonFunction.getUserId(this);  

		new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
			
			@Override
			public void getJsonData(JSONObject jsnObject) {
		    	try {
		    		// Only an explicit false fails. A missing "auth" goes on to load the page and
		    		// record the push open.
		    		if(jsnObject.has("auth") && !jsnObject.getBoolean("auth")){
		        		Toast.makeText(getApplicationContext(), getString(R.string.msg_login_error), Toast.LENGTH_LONG).show();
		    		} else {
				    	showWebView();
                        updatePushOpen();
		    		}
					
				} catch (JSONException e) {
		        	// Reached when "auth" is present but is not a boolean.
		        	Toast.makeText(getApplicationContext(), getString(R.string.msg_login_json_error), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}

			}
			
			@Override
			public void getJsonArrayData(JSONArray jsnArray) {
			}
		}).execute(url, post);

	}
}
