/*
 * Shows a server-rendered list of free pages in a WebView and routes taps on its links to native
 * screens. onCreate loads the template button images, hides the category button on plans 1 and 2,
 * installs a WebViewClient that checks each URL for substrings, and then checks the session. A
 * valid session fetches the categories and loads the list at once; otherwise loginApp logs in
 * first and does the same on success. The category response fills a slide-down panel, and picking
 * a row reloads the WebView filtered by that category. Left swipes, caught in dispatchTouchEvent,
 * reopen the detail URL this screen was started with.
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

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import jp.co.galsaza.beebea.template.Template;
import jp.co.galsaza.beebea.template.TemplatePrefs;
import jp.co.galsaza.beebea.utils.BBUrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreePageActivity extends MenuActivity {
    private static final String TAG = FreePageActivity.class.getSimpleName();
    /**
     * Created later in onCreate; dispatchTouchEvent feeds touches to its detector, so swipes are
     * seen even over the WebView.
     */
    private OnSwipeTouchListener onSwipeTouchListener;
    public WebView mwbvWebView;
    /**
     * Replaced by a new adapter each time getCategory receives a response.
     */
    public CategoryListAdapter madpCategory;
    private ImageView btnCategory;
    private ImageView btnReload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_page);
        btnReload = findViewById(R.id.imgReflash);
        btnCategory = findViewById(R.id.imgCategory);

        // The stored template decides the plan and the local file paths of the reload and category
        // button images.
        Template template = TemplatePrefs.getTemplatePrefs(this);
        int plan = template.getPlan();
        String pathOfReload = template.getAppReloadImage();
        String pathOfCategory = template.getAppCategoryImage();
        Log.i(TAG, "Plan " + plan);
        Log.i(TAG, "PathOfReload " + pathOfReload);
        Log.i(TAG, "PathOfCategory " + pathOfCategory);

        // The images come from local files; if a file cannot be loaded, Picasso shows the bundled
        // drawable given to error() instead.
        Picasso.with(this).load(new File(pathOfReload)).error(R.drawable.btnreload).into(btnReload);
        Picasso.with(this).load(new File(pathOfCategory)).error(R.drawable.btncategory).into(btnCategory);

        // Plans 1 and 2 get no category button, so the category panel cannot be opened on them.
        if (plan == 1 || plan == 2) {
            btnCategory.setVisibility(View.GONE);
        }
        //swipe
        mwbvWebView = findViewById(R.id.webView);
        mwbvWebView.setOnTouchListener(onSwipeTouchListener);

        // URLs are matched by substring in this order, and the first match wins: a URL holding
        // both "mapshop" and "free_p" opens the map screen. Every branch returns true, so the
        // WebView never follows a tapped link by itself; only "exist" URLs stay here, through an
        // explicit loadUrl.
        mwbvWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if(url.contains("mapshop")){
                    view.stopLoading();
                    Intent i=new Intent(getApplicationContext(),MapShopActivity.class);
                    i.putExtra("strUrl", url);
                    startActivity(i);
                    // Slides from right to left, the mirror of the transition goBackList uses in
                    // the detail screen.
                    overridePendingTransition(R.layout.in_right, R.layout.out_left);
                    return true;
                }else if(url.contains("paymentpoint")) {

                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToActivityPointPurchase(FreePageActivity.this);
                    return true;

                }else if(url.indexOf("freedetail") != -1) {

                    mwbvWebView.stopLoading();
                    Intent i=new Intent(getApplicationContext(),FreePageDetailActivity.class);
                    i.putExtra("strUrl", url);
                    startActivity(i);
                    overridePendingTransition(R.layout.in_right, R.layout.out_left);
                    return true;

                }else if(url.contains("free_p") || url.contains("ticket_p") || url.contains("news_p") || url.contains("stamprally_p")){

                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToPageTypeDetail(url, FreePageActivity.this);
                    return true;

                }else if(url.contains("booking_p")){

                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToActivityCalendar(url, FreePageActivity.this);
                    return true;

                }else if(url.contains("exist")){

                    // Loading the URL by hand and returning true keeps "exist" pages inside this
                    // WebView instead of handing them to another app.
                    view.loadUrl(url);
                    return true;

                }else{

                    // Any URL not matched above leaves the app through an ACTION_VIEW intent.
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
            }

            @Override
            public void onSwipeLeft() {
                goNextDetail();
            }
        };
        // The first Runnable fetches the categories and then loads the list; the second logs in,
        // and loginApp runs the same two steps, in reverse order, only if the login succeeds.
        new SessionHelper().checkSession(this,
                new Runnable() {
                    @Override
                    public void run() {
                        getCategory();
                        showWebView();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        loginApp();
                    }
                });

        final LinearLayout lloCategoryList = findViewById(R.id.userWidgetCategory);

        ImageView imgReflash = findViewById(R.id.imgReflash);
        imgReflash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mwbvWebView.reload();
            }
        });

        ImageView imgCategory = findViewById(R.id.imgCategory);
        imgCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout lloCategory = findViewById(R.id.categoryList);
                // Both directions run a 300 ms fade together with a 500 px vertical slide, and set
                // the final visibility at once rather than when the animation ends.
                if(lloCategory.getVisibility()==View.VISIBLE){
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                    alphaAnimation.setDuration(300);

                    TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -500);
                    translateAnimation.setDuration(300);

                    AnimationSet animationSet = new AnimationSet(false);
                    animationSet.addAnimation(alphaAnimation);
                    animationSet.addAnimation(translateAnimation);

                    lloCategory.startAnimation(animationSet);

                    lloCategory.setVisibility(View.INVISIBLE);
                }else{
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnimation.setDuration(300);

                    TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -500, 0);
                    translateAnimation.setDuration(300);

                    AnimationSet animationSet = new AnimationSet(false);
                    animationSet.addAnimation(alphaAnimation);
                    animationSet.addAnimation(translateAnimation);

                    lloCategory.startAnimation(animationSet);

                    lloCategory.setVisibility(View.VISIBLE);
                }
            }
        });

        // Passes type "free" and the detail screen to MenuActivity's openStoredPushDetail.
        openStoredPushDetail("free", FreePageDetailActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with stopSync in onPause, so cookies are synced only while this screen is in the
        // foreground.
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
        // The swipe detector gets a copy of each event before normal dispatch, and the return
        // value still comes from super, so swipe detection does not take touches away from the
        // WebView or the buttons.
        onSwipeTouchListener.getGestureDetector().onTouchEvent(MotionEvent.obtain(ev));
        return super.dispatchTouchEvent(ev);
    }

    /**
     * FreePageDetailActivity.goBackList starts this screen with its current URL as "strUrl", and a
     * left swipe reopens that page. Only URLs containing "freedetail" qualify, so a launch without
     * that extra ignores the swipe.
     */
    private void goNextDetail(){
        Intent intent = getIntent();
        String strUrl = intent.getStringExtra("strUrl") ;

        if(strUrl != null && strUrl.indexOf("freedetail") != -1){
            Intent i=new Intent(getApplicationContext(),FreePageDetailActivity.class);
            i.putExtra("strUrl", strUrl);
            startActivity(i);
            overridePendingTransition(R.layout.in_right, R.layout.out_left);
        }
    }


    /**
     * Posts api_key and user_id to the category list endpoint for type free; the response array
     * becomes indented rows in the category panel.
     */
    private void getCategory(){
        String parameters = Constants.API_URL + "/categorylist/type/free/";
        String postData = "";
        postData += "api_key=" + Constants.API_KEY;
        postData += "&user_id=" + CommonFunction.getUserId(getApplicationContext());

        new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(JSONObject jsnObj) {
            }

            @Override
            public void getJsonArrayData(JSONArray jsnArray) throws JSONException {

                int intJsonData = jsnArray.length();
                JSONObject[] jsnCategories = new JSONObject[intJsonData];

                String strCategoryId = "";
                int intCurrentDepth = 0;
                int intBeforeDepth = 0;
                ArrayList<CategoryList> arrCategory = new ArrayList<>();
                String strCategoryName = "";
                // four spaces of indentation per depth level, reset at depth 0
                String strIndent = "";

                madpCategory = new CategoryListAdapter(FreePageActivity.this,R.layout.category_list_raw,arrCategory);

                for(int i=0;i < intJsonData;i++) {
                    CategoryList categoryList = new CategoryList();

                    // Each element needs id, name and depth keys, or JSONException leaves this
                    // callback; a depth that is not an integer string throws
                    // NumberFormatException.
                    jsnCategories[i] = jsnArray.getJSONObject(i);
                    strCategoryId = jsnCategories[i].getString("id");
                    strCategoryName = jsnCategories[i].getString("name");
                    intCurrentDepth = Integer.parseInt(jsnCategories[i].getString("depth"));

                    // The indent is rebuilt only when the depth changes and is otherwise reused;
                    // depths 0, 1, 1, 2 give indents of 0, 4, 4 and 8 spaces.
                    if (intCurrentDepth == 0) {
                        strIndent = "";
                    } else if (intBeforeDepth != intCurrentDepth) {
                        strIndent = "";
                        for (int d = 0; d < intCurrentDepth; d++) {
                            strIndent = strIndent + "    ";
                        }
                    }

                    categoryList.setCategoryId(strCategoryId);
                    categoryList.setCategoryName(strIndent + strCategoryName);
                    madpCategory.add(categoryList);

                    intBeforeDepth = intCurrentDepth;
                }

                // The panel starts hidden once the data arrives; the category button toggles it.
                LinearLayout lloCategory = findViewById(R.id.categoryList);
                ListView lstCategory = findViewById(R.id.lstCategory);
                lloCategory.setVisibility(View.INVISIBLE);

                LayoutInflater inflater = LayoutInflater.from(FreePageActivity.this);
                View headerView = inflater.inflate(R.layout.layout_header_all_category,lstCategory,false);

                TextView tvAllCategory = headerView.findViewById(R.id.tvAllCategory);
                tvAllCategory.setText(getResources().getString(R.string.text_all_category));

                // On older Android versions the header has to be added before setAdapter. It takes
                // position 0, so category rows start at position 1.
                lstCategory.addHeaderView(headerView);

                lstCategory.setAdapter(madpCategory);

                lstCategory.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the "all categories" header and loads category_id/all; any
                        // other position loads that row's category id. Both choices hide the panel
                        // without animation.
                        if (position == 0 ) {
                            String strWebViewURL = Constants.API_URL + "/freelist/api_key/" + Constants.API_KEY + "/user_id/" + CommonFunction.getUserId(getApplicationContext()) + "/category_id/all";
                            mwbvWebView.loadUrl(strWebViewURL);

                            LinearLayout lloCategory = findViewById(R.id.categoryList);
                            lloCategory.setVisibility(View.INVISIBLE);

                        } else {
                            CategoryList categoryList = (CategoryList) parent.getItemAtPosition(position);

                            String strWebViewURL = Constants.API_URL + "/freelist/api_key/" + Constants.API_KEY + "/user_id/" + CommonFunction.getUserId(getApplicationContext()) + "/category_id/" + categoryList.getCategoryId();
                            mwbvWebView.loadUrl(strWebViewURL);
                            LinearLayout lloCategory = findViewById(R.id.categoryList);
                            lloCategory.setVisibility(View.INVISIBLE);
                        }

                    }
                });

            }
        }).execute(parameters,postData);
    }

    /**
     * Copies the stored PHPSESSID value into the WebView cookie store for DOMAIN before loading,
     * so the served page sees the app's session.
     */
    private void showWebView(){
        String cookie = Constants.PHP_SESSION_NAME + "=" + CommonFunction.getCookieValue(getApplicationContext(), Constants.PHP_SESSION_NAME, "");
        // CookieSyncManager.getInstance needs createInstance first; sync writes the cookie out
        // before the page request is made.
        CookieSyncManager.createInstance(this);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setCookie(Constants.DOMAIN, cookie);
        CookieSyncManager.getInstance().sync();

        // Unfiltered list URL; api_key and user_id go in the path, not in POST data.
        String strWebViewURL = Constants.API_URL + "/freelist/api_key/" + Constants.API_KEY + "/user_id/" + CommonFunction.getUserId(getApplicationContext());
        Log.d(getLocalClassName(), "WebView:" + strWebViewURL);

        mwbvWebView.loadUrl(strWebViewURL);

    }

    /**
     * Posts api_key, the registration token and user_id to the login endpoint.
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

                    // A response with no "auth" key counts as a success; only auth false shows the
                    // login error.
                    if (!jsnObj.has("auth") || jsnObj.getBoolean("auth")) {
                        showWebView();
                        getCategory();

                    }else{
                        Toast.makeText(getApplicationContext(), getString(R.string.msg_login_error), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // Reached when "auth" holds neither a boolean nor a "true"/"false" string.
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
