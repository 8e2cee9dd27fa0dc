/*
 * Shows the ticket list for the current user in a WebView and routes links tapped in it to other
 * screens. onCreate asks SessionHelper to check the session. If the session passes, showWebView
 * copies the stored PHPSESSID cookie into the WebView and loads the list, and getCategory fetches
 * categories. If it fails, loginApp logs in first and does the same only when login succeeds. The
 * category panel built from that reply reloads the list filtered by the chosen category. Every
 * touch also feeds a swipe detector, and a left swipe opens ticket detail for the URL this screen
 * was started with.
 */
package jp.co.galsaza.beebea;

import android.annotation.SuppressLint;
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
import java.util.List;

import jp.co.galsaza.beebea.template.Template;
import jp.co.galsaza.beebea.template.TemplatePrefs;
import jp.co.galsaza.beebea.utils.BBUrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketActivity extends MenuActivity {
    private static final String TAG = "TicketActivity";

    // Webクラス
    public WebView mwbvWebView;

    // カテゴリーアダプタ
    public CategoryListAdapter madpCategory;

    /**
     * Found here for image loading; the click listeners below look the same ids up again.
     */
    private ImageView btnReload;
    private ImageView btnCategory;
    // タッチ動き
    private OnSwipeTouchListener onSwipeTouchListener;

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);

        btnReload = findViewById(R.id.imgReflash);
        btnCategory = findViewById(R.id.imgCategory);

        Template template = TemplatePrefs.getTemplatePrefs(this);
        int plan = template.getPlan();
        String pathOfReload = template.getAppReloadImage();
        String pathOfCategory = template.getAppCategoryImage();
        Log.i(TAG, "Plan " + plan);
        Log.i(TAG, "PathOfReload " + pathOfReload);
        Log.i(TAG, "PathOfCategory " + pathOfCategory);
        // Each image falls back to a bundled drawable when its template file cannot be loaded.
        Picasso.with(this).load(new File(pathOfReload)).error(R.drawable.btnreload).into(btnReload);
        Picasso.with(this).load(new File(pathOfCategory)).error(R.drawable.btncategory).into(btnCategory);
        if (plan == 1 || plan == 2) {
            // プラン1・2の場合、カテゴリーボタン非表示
            btnCategory.setVisibility(View.GONE);
        }

        // 画面をタッチする
        mwbvWebView = findViewById(R.id.webView);

        mwbvWebView.setOnTouchListener(onSwipeTouchListener);

        // Links are matched by substring in this order, so the first match wins: a URL holding
        // both "mapshop" and "ticketdetail" opens the map screen.
        mwbvWebView.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Map and detail screens receive the full URL as the strUrl extra.
                if (url.contains("mapshop")) {
                    view.stopLoading();
                    Intent intent = new Intent(getApplicationContext(), MapShopActivity.class);
                    intent.putExtra("strUrl", url);
                    startActivity(intent);
                    overridePendingTransition(R.layout.in_right, R.layout.out_left);

                } else if (url.indexOf("ticketdetail") != -1) {
                    mwbvWebView.stopLoading();
                    Intent intent = new Intent(getApplicationContext(), TicketDetailActivity.class);
                    intent.putExtra("strUrl", url);
                    startActivity(intent);
                    overridePendingTransition(R.layout.in_right, R.layout.out_left);
				} else if (url.contains("free_p")
						|| url.contains("ticket_p")
						|| url.contains("news_p")
						|| url.contains("stamprally_p")) {
                    // Handled by BBUrlUtils, with the URL and this activity passed in.
                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToPageTypeDetail(url, TicketActivity.this);
                } else if (url.contains("booking_p")) {
                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToActivityCalendar(url, TicketActivity.this);
                } else if (url.contains("paymentpoint")) {
                    mwbvWebView.stopLoading();
                    // Only this branch drops the URL; point purchase is opened without it.
                    BBUrlUtils.goToActivityPointPurchase(TicketActivity.this);
				} else if(url.contains("exist")){
    				view.loadUrl(url);
    			} else {
                    // Any other link leaves the app: an ACTION_VIEW intent lets the system pick an
                    // app, such as a browser, to open it.
                    mwbvWebView.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                // Every branch handles the link itself, so the WebView does not load it as well.
                return true;
            }
        });

        // Set before the session check below can start loading a page.
        mwbvWebView.getSettings().setUserAgentString(Constants.USER_AGENT);
        mwbvWebView.getSettings().setJavaScriptEnabled(true);
        mwbvWebView.setWebChromeClient(new WebChromeClient());

        // タッチ方向
        onSwipeTouchListener = new OnSwipeTouchListener() {

            // A right swipe does nothing; only a left swipe acts, through goNextDetail.
            @Override
            public void onSwipeRight() {

            }

            @Override
            public void onSwipeLeft() {
                goNextDetail();
            }
        };

        // The first Runnable shows the list and loads categories directly; the second logs in
        // first and does the same only if login succeeds.
        SessionHelper sessionHelper = new SessionHelper();
        sessionHelper.checkSession(this,
                new Runnable() {
                    @Override
                    public void run() {
                        showWebView();
                        getCategory();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        loginApp();
                    }
                });

        // カテゴリーリスト
        LinearLayout llyCategoryList = findViewById(R.id.userWidgetCategory);

        // 再読込
        ImageView imgTicketList = findViewById(R.id.imgReflash);

        // Reload re-requests whatever page the WebView shows now, including a filtered category
        // list.
        imgTicketList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mwbvWebView.reload();
            }
        });

        // カテゴリー選択
        ImageView imgCategory = findViewById(R.id.imgCategory);

        imgCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout llyCategory = findViewById(R.id.categoryList);

                // Hiding slides the panel up 500 pixels while fading it out over 300 ms; showing
                // runs the reverse. Visibility is set to the end state at once, so the next tap
                // sees the new state and toggles back.
                if (llyCategory.getVisibility() == View.VISIBLE) {

                    AlphaAnimation anmCategoryAlpha = new AlphaAnimation(1, 0);
                    anmCategoryAlpha.setDuration(300);

                    TranslateAnimation anmCategoryTlt = new TranslateAnimation(0, 0, 0, -500);
                    anmCategoryTlt.setDuration(300);

                    // false: each animation keeps its own interpolator instead of sharing one from
                    // the set.
                    AnimationSet anmCategorySet = new AnimationSet(false);
                    anmCategorySet.addAnimation(anmCategoryAlpha);
                    anmCategorySet.addAnimation(anmCategoryTlt);
                    llyCategory.startAnimation(anmCategorySet);

                    llyCategory.setVisibility(View.INVISIBLE);
                } else {
                    AlphaAnimation anmCategoryAlpha = new AlphaAnimation(0, 1);
                    anmCategoryAlpha.setDuration(300);

                    TranslateAnimation anmCategoryTlt = new TranslateAnimation(0, 0, -500, 0);
                    anmCategoryTlt.setDuration(300);

                    AnimationSet anmCategorySet = new AnimationSet(false);
                    anmCategorySet.addAnimation(anmCategoryAlpha);
                    anmCategorySet.addAnimation(anmCategoryTlt);
                    llyCategory.startAnimation(anmCategorySet);

                    llyCategory.setVisibility(View.VISIBLE);
                }
            }
        });

        openStoredPushDetail("ticket", TicketDetailActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cookie syncing runs only while the screen is in the foreground; onPause stops it.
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

        // Each touch goes first to the swipe detector as a copy made by MotionEvent.obtain, then
        // is dispatched as usual, so the WebView still scrolls and taps while swipes are watched.
        onSwipeTouchListener.getGestureDetector().onTouchEvent(MotionEvent.obtain(e));

        return super.dispatchTouchEvent(e);
    }

    /**
     * 詳細画面へ
     */
    private void goNextDetail() {
        Intent objIntent = getIntent();
        String strUrl = objIntent.getStringExtra("strUrl");

        // The URL comes from the intent that started this screen; it opens the detail screen only
        // when that URL is a ticket detail one (a screen opened from the menu has none).
        if (strUrl != null && strUrl.indexOf("ticketdetail") != -1) {
            Intent nextIntent = new Intent(getApplicationContext(), TicketDetailActivity.class);
            nextIntent.putExtra("strUrl", strUrl);
            startActivity(nextIntent);
            overridePendingTransition(R.layout.in_right, R.layout.out_left);
        }
    }

    /**
     * カテゴリー一覧を取得
     */
    private void getCategory() {
        // Builds api_key=…&user_id=… for the category endpoint; the reply handled is a JSON array
        // of objects with id, name and depth.
        StringBuilder sbCmd = new StringBuilder();
        sbCmd.append("api_key=").append("YOUR_API_KEY").append("&");
        sbCmd.append("user_id=").append(CommonFunction.getUserId(getApplicationContext()));
        String[] strUrl = {"https://api.service.example/app/api/categorylist/type/ticket/", sbCmd.toString()};

        AsyncHttpRequest.AsyncTaskCallback callback = new AsyncHttpRequest.AsyncTaskCallback() {

            @Override
            public void getJsonArrayData(JSONArray jsnArray) throws JSONException {
                int count = jsnArray.length();
                // listData only holds each parsed object during the loop.
                JSONObject[] listData = new JSONObject[count];

                List<CategoryList> listCategory = new ArrayList<CategoryList>();
                // Each reply creates a new adapter for madpCategory, filled row by row below.
                madpCategory = new CategoryListAdapter(TicketActivity.this, R.layout.category_list_raw, listCategory);

                // 全カテゴリー表示
                String strIndent = "";
                // Example: depths 0, 1, 2, 1 give indents of 0, 4, 8 and 4 spaces, four a level.
                int prevDepth = 0;

                for (int i = 0; i < count; i++) {

                    CategoryList clxData = new CategoryList();
                    listData[i] = jsnArray.getJSONObject(i);

                    String strCategoryId = listData[i].getString("id");
                    String strCategoryName = listData[i].getString("name");
                    String strCategoryDepth = listData[i].getString("depth");
                    // depth arrives as a string; a non-numeric value makes parseInt throw
                    // NumberFormatException, which the declared JSONException does not cover.
                    int depth = Integer.parseInt(strCategoryDepth);

                    //　挿さり先との階層の差
                    if (depth == 0) {
                        // Depth 0 always clears the indent.
                        strIndent = "";
                    } else if (prevDepth != depth) {
                        // Rebuilt only when depth changes; a row at the same nonzero depth reuses
                        // the previous indent, which already holds four spaces per level. Rows
                        // keep the server's order.
                        strIndent = "";
                        for (int d = 0; d < depth; d++) {
                            strIndent = strIndent + "    ";
                        }
                    }

                    clxData.setCategoryId(strCategoryId);
                    // The indent becomes part of the shown name; the id is stored without padding
                    // for the list URL.
                    clxData.setCategoryName(strIndent + strCategoryName);
                    madpCategory.add(clxData);
                    prevDepth = depth;
                }

                /** 一覧 **/
                LinearLayout llyCategoryList = findViewById(R.id.categoryList);
                // Once built, the panel starts hidden; the category button toggles it.
                ListView lstCategory = findViewById(R.id.lstCategory);

                // カテゴリー一覧非表示
                llyCategoryList.setVisibility(View.INVISIBLE);

                // The header takes list position 0 and carries no data item, so categories start
                // at position 1.
                View headerView = LayoutInflater.from(TicketActivity.this).inflate(R.layout.layout_header_all_category, lstCategory, false);
                TextView tvAllCategory = headerView.findViewById(R.id.tvAllCategory);
                tvAllCategory.setText(getResources().getString(R.string.text_all_category));
                // Added before setAdapter, which older Android releases require for header views.
                lstCategory.addHeaderView(headerView);

                lstCategory.setAdapter(madpCategory);
                lstCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Both branches load ticketlist/api_key/…/user_id/{user}/category_id/{x}
                        // and hide the panel; the header row gives x = all.
                        if (position == 0) { // 「全カテゴリー」選択
                            String strAllCategoryUrl = new StringBuilder()
                                    .append("https://api.service.example/app/api/ticketlist")
                                    .append("/api_key/").append("YOUR_API_KEY")
                                    .append("/user_id/").append(CommonFunction.getUserId(getApplicationContext()))
                                    .append("/category_id/all").toString();
                            mwbvWebView.loadUrl(strAllCategoryUrl);
                            // カテゴリー一覧非表示
                            LinearLayout llyCategoryList = findViewById(R.id.categoryList);
                            llyCategoryList.setVisibility(View.INVISIBLE);
                        } else {
                            // getItemAtPosition goes through the adapter that wraps the header, so
                            // position 1 returns the first CategoryList.
                            CategoryList cltCategory = (CategoryList) parent.getItemAtPosition(position);
                            mwbvWebView.loadUrl("https://api.service.example/app/api/ticketlist" + "/api_key/" + "YOUR_API_KEY"
                                    + "/user_id/" + CommonFunction.getUserId(getApplicationContext()) + "/category_id/" + cltCategory.getCategoryId());
                            // カテゴリー一覧非表示
                            LinearLayout llyCategoryList = findViewById(R.id.categoryList);
                            llyCategoryList.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                // Selection fires on keyboard or trackball focus, not on taps, and loads the same
                // URL as a click.
                lstCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {

                        CategoryList itemCategory = (CategoryList) parent.getSelectedItem();
                        // The "all categories" header row holds no category.
                        if (itemCategory == null) {
                            return;
                        }

                        mwbvWebView.loadUrl("https://api.service.example/app/api/ticketlist" + "/api_key/" + "YOUR_API_KEY"
                                + "/user_id/" + CommonFunction.getUserId(getApplicationContext()) + "/category_id/" + itemCategory.getCategoryId());

                        // カテゴリー一覧非表示
                        LinearLayout llyCategoryList = findViewById(R.id.categoryList);
                        llyCategoryList.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            // An object reply is ignored, so no category list is built.
            @Override
            public void getJsonData(JSONObject jsnObject) {
            }
        };

        // 実行
        AsyncHttpRequest taskHttpRequest = new AsyncHttpRequest(TicketActivity.this, callback);
        taskHttpRequest.execute(strUrl);
    }

    /**
     * WebView表示
     */
    private void showWebView() {
        // The session id the app stored is copied into the WebView's cookie store for the API host
        // before the page loads, so page requests carry the same session as the app's own calls.
        String sessionCookie = "PHPSESSID=" + CommonFunction.getCookieValue(getApplicationContext(), "PHPSESSID", "");
        // CookieSyncManager needs createInstance before getInstance; sync writes the cookie out
        // for the WebView.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie("api.service.example", sessionCookie);
        CookieSyncManager.getInstance().sync();

        // The unfiltered list, with no category_id segment.
        String url = "https://api.service.example/app/api/ticketlist"
                + "/api_key/" + "YOUR_API_KEY"
                + "/user_id/" + CommonFunction.getUserId(getApplicationContext());
        Log.d(getLocalClassName(), "WebView:" + url);
        mwbvWebView.loadUrl(url);
    }

    /**
     * アプリ用ログイン
     */
    private void loginApp() {
        // Login sends api_key, the device registration token and the stored user id as a form
        // string.
        String[] loginParam = {"https://api.service.example/app/api/login/", "api_key=" + "YOUR_API_KEY" + "&"
                + "token=" + CommonFunction.getRegistrationId(this) + "&user_id=" + CommonFunction.getUserId(this)};

        AsyncHttpRequest.AsyncTaskCallback loginCallback = new AsyncHttpRequest.AsyncTaskCallback() {

            @Override
            public void getJsonArrayData(JSONArray jsnArray) {
            }

            @Override
            public void getJsonData(JSONObject jsnObject) {
                try {
                    // Only an explicit auth false counts as failure; a reply with auth true or no
                    // auth key loads the list and categories.
                    if (jsnObject.has("auth") == true && jsnObject.getBoolean("auth") == false) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.msg_login_error),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        showWebView();
                        getCategory();
                    }
                } catch (JSONException e) {
                    // A non-boolean auth value ends up here and shows the JSON error toast
                    // instead.
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.msg_login_json_error),
                            Toast.LENGTH_LONG
                    ).show();
                    e.printStackTrace();
                }
            }
        };

        AsyncHttpRequest taskHttpRequest = new AsyncHttpRequest(this, loginCallback);
        taskHttpRequest.execute(loginParam);
    }
}
