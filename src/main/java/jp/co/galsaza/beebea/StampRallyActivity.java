/*
 * Shows the stamp rally list in a WebView and sends links tapped inside it to native screens or to
 * the system. onCreate sets up the WebView, its link router, the refresh and category buttons and
 * a swipe listener. SessionHelper then either loads the page and the category list right away, or
 * logs in first, and a successful login runs the same two steps. getCategory fetches the
 * categories and fills the drop-down list, and picking a category reloads the WebView with that
 * category's list URL. The session cookie goes into CookieManager before the first page load, and
 * cookie syncing follows onResume and onPause.
 */
package jp.co.galsaza.beebea;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.galsaza.beebea.utils.BBUrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampRallyActivity extends MenuActivity {

	/**
	 * Every page load in this screen goes through this one WebView, both from showWebView and from
	 * the category handlers.
	 */
	public WebView mwbvWebView;
	private ImageView btnReload;
	private ImageView btnCategory;
	/**
	 * Replaced on each getCategory response, and filled row by row as the JSON array is parsed.
	 */
	public CategoryListAdapter madpCategory;
	/**
	 * Assigned later in onCreate. dispatchTouchEvent passes it every touch event, so a left swipe
	 * can open the next detail.
	 */
	private OnSwipeTouchListener onSwipeTouchListener;
	private static final String TAG = StampRallyActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		
		btnReload = findViewById(R.id.imgReflash);
		btnCategory = findViewById(R.id.imgCategory);
        
		mwbvWebView = findViewById(R.id.webView);
		mwbvWebView.setOnTouchListener(onSwipeTouchListener);
        mwbvWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// Routing is by substring, and the first matching branch wins. Reordering the
		    	// checks changes which screen a URL opens. Each branch that starts another screen
		    	// stops the WebView load and returns true, so the page does not also open here.
		    	if(url.contains("mapshop")){
		    		view.stopLoading();
		    		
		    		Intent intent = new Intent(getApplicationContext(), MapShopActivity.class);
		    		intent.putExtra("strUrl", url);  
		    		startActivity(intent);
		    		// Slides the new screen in from the right, the reverse of the
		    		// in_left/out_right pair the detail screen uses when it closes.
		    		overridePendingTransition(R.layout.in_right, R.layout.out_left);
		    		
		    		return true;
		    	}else if(url.indexOf("stamprallydetail") != -1){
		    		mwbvWebView.stopLoading();
		    		
		    		Intent intent = new Intent(getApplicationContext(), StampRallyDetailActivity.class);
		    		intent.putExtra("strUrl", url);
		    		startActivity(intent);
		    		overridePendingTransition(R.layout.in_right, R.layout.out_left);
		    		
		    		return true;
		    	} else if(url.contains("free_p") || url.contains("ticket_p") || url.contains("news_p") || url.contains("stamprally_p")){
                    mwbvWebView.stopLoading();

                    BBUrlUtils.goToPageTypeDetail(url , StampRallyActivity.this);

		    		return true;
		    	} else if (url.contains("booking_p")) {
                    mwbvWebView.stopLoading();

                    BBUrlUtils.goToActivityCalendar(url, StampRallyActivity.this);

                    return true;

                } else if(url.contains("paymentpoint")){
                    mwbvWebView.stopLoading();

                    BBUrlUtils.goToActivityPointPurchase(StampRallyActivity.this);

		    		return true;
		    	} else if (url.contains("free_list") || url.contains("ticket_list") || url.contains("news_list") || url.contains("stamprally_list")){
                    mwbvWebView.stopLoading();

                    BBUrlUtils.goToPageTypeList(url, StampRallyActivity.this);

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
       
        // Only a left swipe does anything here; right swipes are ignored on this list screen.
        onSwipeTouchListener = new OnSwipeTouchListener(){
            @Override
            public void onSwipeLeft() {
            	goNextDetail();
            }

            @Override
            public void onSwipeRight() {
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
                getCategory();
            }
        }, new Runnable() {

            @Override
            public void run() {
                loginApp();
            }
        });

        // カテゴリー検索を非表示
        LinearLayout layout = findViewById(R.id.userWidgetCategory);
		layout.setVisibility(View.GONE);

        ImageView btnRefresh = findViewById(R.id.imgReflash);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reloads whatever page is showing, so a chosen category stays selected.
				mwbvWebView.reload();
			}
		});
        
        ImageView imgCategory = findViewById(R.id.imgCategory);
        imgCategory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            LinearLayout pic = findViewById(R.id.categoryList);
	
	            // Toggles the category panel. A visible panel fades from 1 to 0 and slides 500 px
	            // up over 300 ms; a hidden one plays the reverse.
	            if (pic.getVisibility() == View.VISIBLE) {
		            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
		            alphaAnimation.setDuration(300);
		            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -500);
		            translateAnimation.setDuration(300);
		            AnimationSet animationSet = new AnimationSet(false);
		            animationSet.addAnimation(alphaAnimation);
		            animationSet.addAnimation(translateAnimation);
		            pic.startAnimation(animationSet);
		            // Visibility is set right after the animation starts, so the panel stays
		            // hidden once the animation ends. INVISIBLE keeps its layout space.
		            pic.setVisibility(View.INVISIBLE);
	            } else {
		            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		            alphaAnimation.setDuration(300);
		            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -500, 0);
		            translateAnimation.setDuration(300);
		            AnimationSet animationSet = new AnimationSet(false);
		            animationSet.addAnimation(alphaAnimation);
		            animationSet.addAnimation(translateAnimation);
		            pic.startAnimation(animationSet);
		            pic.setVisibility(View.VISIBLE);
	            }

			}
		});
	}
	
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Cookie sync runs only while the screen is in the foreground; onPause stops it again.
	    CookieSyncManager.getInstance().startSync();
	    CommonFunction.showUserInfo(this);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    CookieSyncManager.getInstance().stopSync();
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
       // A copy of each event goes to the gesture detector before normal dispatch, so swipes are
       // seen even over the WebView. The super result is returned, so the detector never consumes
       // the touch.
       onSwipeTouchListener.getGestureDetector().onTouchEvent(MotionEvent.obtain(e));
       return super.dispatchTouchEvent(e);
    }
    
    /**
     * Reads this activity's launch extra; a screen opened without one (from the menu) stays.
     */
    private void goNextDetail(){
		Intent intent = getIntent();
		String strUrl = intent.getStringExtra("strUrl");
    	
		// Only a launch URL containing "newsdetail" moves on. For example, ".../newsdetail/12"
		// opens NewsDetailActivity with that same URL, and any other URL does nothing.
		if(strUrl != null && strUrl.indexOf("newsdetail") != -1){
	    	Intent detailIntent = new Intent(getApplicationContext(), NewsDetailActivity.class);
		    	
	    	detailIntent.putExtra("strUrl", strUrl);
	    	startActivity(detailIntent);
	    	overridePendingTransition(R.layout.in_right, R.layout.out_left);
		}
		
    }

    
    private void getCategory(){
    	// The category list for the news type is posted with the API key and the user id, and its
    	// response is handled only as a JSON array.
    	String url = "https://admin.stamp-service.example/admin/html/user/YOUR_ACCOUNT_ID/api/categorylist/type/news/";
    	String post = "api_key=YOUR_API_KEY&user_id=" + CommonFunction.getUserId(getApplicationContext());

    	new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
			
			@Override
			public void getJsonData(JSONObject jsnObject) {
			}
			
			@Override
			public void getJsonArrayData(JSONArray jsnArray) throws JSONException {
				// Builds one adapter row per category, indented four spaces per depth level. For
				// example, depths 0,1,2,1 give 0, 4, 8 and 4 spaces.
				int length = jsnArray.length();
				JSONObject[] job = new JSONObject[length];
				ArrayList<CategoryList> detailArray = new ArrayList<CategoryList>();
				CategoryList detail = null;
				String categoryId = "";
				String categoryNm = "";
				int depth = 0;
				int prevDepth = 0;
				String space = "";

				//設定したデータを保持するArrayListにセットする。
				madpCategory = new CategoryListAdapter(StampRallyActivity.this, R.layout.category_list_raw, detailArray);

				// The indent string is rebuilt only when the depth differs from the previous row's
				// depth; rows that repeat a depth reuse it.
				for(int i=0; i<length; i++){
					detail = new CategoryList();
					
					job[i] = jsnArray.getJSONObject(i);

					//カテゴリーID
					categoryId = job[i].getString("id");
					//カテゴリー名
					categoryNm = job[i].getString("name");
					//階層
					depth = Integer.parseInt(job[i].getString("depth"));
					if( depth == 0 ){
						space = "";
					}else{
						//前回と階層が違う場合は、階層ごとに空白を付ける。
						if( prevDepth != depth ){
							space = "";
							for (int d = 0; d < depth; d++) {
								space = space + "    ";
							}
						}
					}
					
					detail.setCategoryId(categoryId);
					detail.setCategoryName(space + categoryNm);
					
					//ArrayListに保存
					madpCategory.add(detail);
					prevDepth = depth;
				}

				LinearLayout layoutCate = findViewById(R.id.categoryList);
				ListView listViewCate = findViewById(R.id.lstCategory);
				// The panel starts INVISIBLE, so the first tap on the category button shows it.
				layoutCate.setVisibility(View.INVISIBLE);
				
				//ヘッダー 全カテゴリ
				View headerAllCategory = LayoutInflater.from(StampRallyActivity.this).inflate(R.layout.layout_header_all_category, listViewCate, false);
				TextView txtAllCategory = headerAllCategory.findViewById(R.id.tvAllCategory);
				txtAllCategory.setText(getResources().getString(R.string.text_all_category));
				// The header takes position 0, so category rows start at position 1, and
				// onItemClick treats 0 as all categories.
				listViewCate.addHeaderView(headerAllCategory);

				//リストビューにarrayAdapterを設定する。
				listViewCate.setAdapter(madpCategory);
				//タッチ
				listViewCate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {

						// The all-categories header loads the list with category_id/all and then
						// hides the panel.
						if( position == 0 ){
							String url = "https://admin.stamp-service.example/admin/html/user/YOUR_ACCOUNT_ID/api/stamprallylist/api_key/YOUR_API_KEY/user_id/"
									+ CommonFunction.getUserId(getApplicationContext())
									+ "/category_id/all";
							
					    	mwbvWebView.loadUrl(url);

				            LinearLayout pic = findViewById(R.id.categoryList);
							pic.setVisibility(View.INVISIBLE);
						}else{
							// The ListView's getItemAtPosition accounts for the header. Position 1
							// gives the first CategoryList row.
							CategoryList item = (CategoryList) parent.getItemAtPosition(position);
							
		    	    		String url = "https://admin.stamp-service.example/admin/html/user/YOUR_ACCOUNT_ID/api/stamprallylist/api_key/YOUR_API_KEY/user_id/"
		    	    				+ CommonFunction.getUserId(getApplicationContext())
		    				    	+ "/category_id/" + item.getCategoryId();
							
					    	mwbvWebView.loadUrl(url);

				            LinearLayout pic = findViewById(R.id.categoryList);
							pic.setVisibility(View.INVISIBLE);
						}
					}
				});

				//アイテム選択
				listViewCate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Selection comes from keyboard or trackball focus. It builds the same
						// category URL as a click does.
						CategoryList item = (CategoryList) parent.getSelectedItem();
						// The "all categories" header row holds no category.
						if (item == null) {
							return;
						}

	    	    		String url = "https://admin.stamp-service.example/admin/html/user/YOUR_ACCOUNT_ID/api/stamprallylist/api_key/YOUR_API_KEY/user_id/"
	    	    				+ CommonFunction.getUserId(getApplicationContext())
	    				    	+ "/category_id/" + item.getCategoryId();
						
				    	mwbvWebView.loadUrl(url);

			            LinearLayout pic = findViewById(R.id.categoryList);
						pic.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				
			}
		}).execute(url, post);
    	
    }

    private void showWebView(){
    	String strUrl;
    	
    	// The stored session id is copied into the WebView cookie store before loadUrl, so the
    	// first page request carries the app's login session.
    	String cookieValue = CommonFunction.getCookieValue(getApplicationContext(), "PHPSESSID", "");
    	String sessionCookie = "PHPSESSID=" + cookieValue;
    	CookieSyncManager.createInstance(this);
    	CookieManager cookieManager = CookieManager.getInstance();
    	cookieManager.setAcceptCookie(true);	    	
    	// The cookie is set for the admin host only, so it is sent just with that host's pages.
    	cookieManager.setCookie("admin.stamp-service.example",sessionCookie);    
		CookieSyncManager.getInstance().sync();
    	
		// The unfiltered list URL ends at the user id with no category, unlike the category_id
		// URLs built in getCategory.
		strUrl = "https://admin.stamp-service.example/admin/html/user/YOUR_ACCOUNT_ID/api/stamprallylist/api_key/YOUR_API_KEY/user_id/"
				+ CommonFunction.getUserId(getApplicationContext());
		
		Log.d(getLocalClassName(), "WebView: loading stamp rally list");
    	mwbvWebView.loadUrl(strUrl);
		
    }

	/**
	 * アプリログイン
	 */
	private void loginApp() {
    	String url = "https://admin.stamp-service.example/admin/html/user/YOUR_ACCOUNT_ID/api/login/";

    	// Login posts the API key, the registration token and the user id.
    	String post = "api_key=YOUR_API_KEY&token=" + CommonFunction.getRegistrationId(this) + "&user_id=" + CommonFunction.getUserId(this);  

		new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
			
			@Override
			public void getJsonData(JSONObject jsnObject) {
		    	try {
		    		// Only an explicit false counts as failure. {"auth":false} shows an error
		    		// toast, while {} or {"auth":true} loads the page and the categories.
		    		if(jsnObject.has("auth") && !jsnObject.getBoolean("auth")){
		        		Toast.makeText(getApplicationContext(), getString(R.string.msg_login_error), Toast.LENGTH_LONG).show();
		    		} else {
				    	showWebView();
				    	getCategory();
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
