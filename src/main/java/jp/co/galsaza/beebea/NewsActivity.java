package jp.co.galsaza.beebea;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

/**
 * News list screen: a WebView of the shop's news with a category panel; news detail links open
 * NewsDetailActivity, other links are routed as on the other list screens.
 */
public class NewsActivity extends MenuActivity {
    public WebView mwbvWebView;
    public CategoryListAdapter madpCategory;
    private OnSwipeTouchListener onSwipeTouchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        ImageView btnReload = findViewById(R.id.imgReflash);
        ImageView btnCategory = findViewById(R.id.imgCategory);

        Template template = TemplatePrefs.getTemplatePrefs(this);
        Picasso.with(this).load(new File(template.getAppReloadImage())).error(R.drawable.btnreload).into(btnReload);
        Picasso.with(this).load(new File(template.getAppCategoryImage())).error(R.drawable.btncategory).into(btnCategory);
        if (template.getPlan() == 1 || template.getPlan() == 2) {
            btnCategory.setVisibility(View.GONE);
        }

        mwbvWebView = findViewById(R.id.webView);
        mwbvWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("mapshop")) {
                    view.stopLoading();
                    Intent intent = new Intent(getApplicationContext(), MapShopActivity.class);
                    intent.putExtra("strUrl", url);
                    startActivity(intent);
                    overridePendingTransition(R.layout.in_right, R.layout.out_left);
                } else if (url.contains("newsdetail")) {
                    mwbvWebView.stopLoading();
                    goDetail(url);
                } else if (url.contains("free_p") || url.contains("ticket_p") || url.contains("news_p") || url.contains("stamprally_p")) {
                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToPageTypeDetail(url, NewsActivity.this);
                } else if (url.contains("booking_p")) {
                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToActivityCalendar(url, NewsActivity.this);
                } else if (url.contains("paymentpoint")) {
                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToActivityPointPurchase(NewsActivity.this);
                } else if (url.contains("free_list") || url.contains("ticket_list") || url.contains("news_list") || url.contains("stamprally_list")) {
                    mwbvWebView.stopLoading();
                    BBUrlUtils.goToPageTypeList(url, NewsActivity.this);
                } else if (url.contains("exist")) {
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

        // A swipe left opens the detail this screen was handed back from.
        onSwipeTouchListener = new OnSwipeTouchListener() {
            @Override
            public void onSwipeRight() {
            }

            @Override
            public void onSwipeLeft() {
                String strUrl = getIntent().getStringExtra("strUrl");
                if (strUrl != null && strUrl.contains("newsdetail")) {
                    goDetail(strUrl);
                }
            }
        };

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

        findViewById(R.id.imgReflash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mwbvWebView.reload();
            }
        });

        btnCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout lloCategory = findViewById(R.id.categoryList);
                boolean isShown = lloCategory.getVisibility() == View.VISIBLE;

                AlphaAnimation anmAlpha = new AlphaAnimation(isShown ? 1 : 0, isShown ? 0 : 1);
                anmAlpha.setDuration(300);
                TranslateAnimation anmTranslate = new TranslateAnimation(0, 0, isShown ? 0 : -500, isShown ? -500 : 0);
                anmTranslate.setDuration(300);
                AnimationSet anmSet = new AnimationSet(false);
                anmSet.addAnimation(anmAlpha);
                anmSet.addAnimation(anmTranslate);
                lloCategory.startAnimation(anmSet);

                lloCategory.setVisibility(isShown ? View.INVISIBLE : View.VISIBLE);
            }
        });

        openStoredPushDetail("news", NewsDetailActivity.class);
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

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        onSwipeTouchListener.getGestureDetector().onTouchEvent(MotionEvent.obtain(ev));
        return super.dispatchTouchEvent(ev);
    }

    private void goDetail(String url) {
        Intent intent = new Intent(getApplicationContext(), NewsDetailActivity.class);
        intent.putExtra("strUrl", url);
        startActivity(intent);
        overridePendingTransition(R.layout.in_right, R.layout.out_left);
    }

    private String getListUrl() {
        return Constants.API_URL + "/newslist/api_key/" + Constants.API_KEY + "/user_id/" + CommonFunction.getUserId(getApplicationContext());
    }

    private void getCategory() {
        String postData = "api_key=" + Constants.API_KEY + "&user_id=" + CommonFunction.getUserId(getApplicationContext());

        new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(JSONObject jsnObj) {
            }

            @Override
            public void getJsonArrayData(JSONArray jsnArray) throws JSONException {
                madpCategory = new CategoryListAdapter(NewsActivity.this, R.layout.category_list_raw, new ArrayList<CategoryList>());

                // four spaces of indentation per depth level, reset at depth 0
                String strIndent = "";
                int intBeforeDepth = 0;
                for (int i = 0; i < jsnArray.length(); i++) {
                    JSONObject jsnCategory = jsnArray.getJSONObject(i);
                    int intCurrentDepth = Integer.parseInt(jsnCategory.getString("depth"));
                    if (intCurrentDepth == 0) {
                        strIndent = "";
                    } else if (intBeforeDepth != intCurrentDepth) {
                        strIndent = "";
                        for (int d = 0; d < intCurrentDepth; d++) {
                            strIndent = strIndent + "    ";
                        }
                    }

                    CategoryList categoryList = new CategoryList();
                    categoryList.setCategoryId(jsnCategory.getString("id"));
                    categoryList.setCategoryName(strIndent + jsnCategory.getString("name"));
                    madpCategory.add(categoryList);
                    intBeforeDepth = intCurrentDepth;
                }

                final LinearLayout lloCategory = findViewById(R.id.categoryList);
                ListView lstCategory = findViewById(R.id.lstCategory);
                lloCategory.setVisibility(View.INVISIBLE);

                View headerView = LayoutInflater.from(NewsActivity.this).inflate(R.layout.layout_header_all_category, lstCategory, false);
                TextView tvAllCategory = headerView.findViewById(R.id.tvAllCategory);
                tvAllCategory.setText(getResources().getString(R.string.text_all_category));
                lstCategory.addHeaderView(headerView);
                lstCategory.setAdapter(madpCategory);

                lstCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the "all categories" header.
                        String categoryId = position == 0 ? "all"
                                : ((CategoryList) parent.getItemAtPosition(position)).getCategoryId();
                        mwbvWebView.loadUrl(getListUrl() + "/category_id/" + categoryId);
                        lloCategory.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }).execute(Constants.API_URL + "/categorylist/type/news/", postData);
    }

    private void showWebView() {
        String cookie = Constants.PHP_SESSION_NAME + "=" + CommonFunction.getCookieValue(getApplicationContext(), Constants.PHP_SESSION_NAME, "");
        CookieSyncManager.createInstance(this);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setCookie(Constants.DOMAIN, cookie);
        CookieSyncManager.getInstance().sync();

        mwbvWebView.loadUrl(getListUrl());
    }

    private void loginApp() {
        String postData = "api_key=" + Constants.API_KEY + "&token=" + CommonFunction.getRegistrationId(this)
                + "&user_id=" + CommonFunction.getUserId(this);

        new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(JSONObject jsnObj) {
                try {
                    if (!jsnObj.has("auth") || jsnObj.getBoolean("auth")) {
                        showWebView();
                        getCategory();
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
