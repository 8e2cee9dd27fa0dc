/*
 * Shows the terms page in a WebView with JavaScript on and the app's user agent. The URL is built
 * once in onCreate. When a logged-in user id is stored, /user_id/{id} is appended; otherwise the
 * plain terms URL is loaded. onResume refreshes the user info display each time the screen
 * returns.
 */
package jp.co.galsaza.beebea;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TermsActivity extends MenuActivity {

    private WebView mwbvWebView;

    /**
     * 利用規約URL
     */
    private String mstrUrlTerms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        StringBuilder sbTermsUrl = new StringBuilder();
        sbTermsUrl.append("https://api.service.example/app/api");
        sbTermsUrl.append("/terms");
        sbTermsUrl.append("/api_key/").append("YOUR_API_KEY");
        String mstrUserId = CommonFunction.getUserLoggedIn(this);
        if (mstrUserId.length() > 0) {
            sbTermsUrl.append("/user_id/");
            sbTermsUrl.append(mstrUserId);
        }
        mstrUrlTerms = sbTermsUrl.toString();

        mwbvWebView = findViewById(R.id.webView);
        mwbvWebView.getSettings().setUserAgentString(Constants.USER_AGENT);
        mwbvWebView.getSettings().setJavaScriptEnabled(true);

        mwbvWebView.setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient keeps links opening inside this WebView rather than in a browser.
        mwbvWebView.setWebViewClient(new WebViewClient());
        mwbvWebView.loadUrl(mstrUrlTerms);
    }

    @Override
    protected void onResume() {
        super.onResume();

        CommonFunction.showUserInfo(this);
    }
}
