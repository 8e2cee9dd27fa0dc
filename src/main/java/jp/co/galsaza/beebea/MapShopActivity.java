package jp.co.galsaza.beebea;

import android.location.Location;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.galsaza.beebea.data.LocationHelper;
import jp.co.galsaza.beebea.utils.BBUrlUtils;

/**
 * Shop map page: the URL it was handed, or else the map around the device's location.
 */
public class MapShopActivity extends MenuActivity {
    private WebView mwbvWebView;
    private LocationHelper mLocationHelper;
    private boolean mIsMapLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        mwbvWebView = findViewById(R.id.webView);
        mwbvWebView.getSettings().setUserAgentString(Constants.USER_AGENT);
        mwbvWebView.getSettings().setJavaScriptEnabled(true);
        mwbvWebView.setWebChromeClient(new WebChromeClient());
        mwbvWebView.setWebViewClient(new WebViewClient());

        String strUrl = getIntent().getStringExtra("strUrl");
        if (strUrl != null) {
            mwbvWebView.loadUrl(strUrl);
            return;
        }

        mLocationHelper = new LocationHelper(this, new LocationHelper.OnLocationCallback() {
            @Override
            public void onLoadWithLocation(Location location) {
                // The map is loaded for the first location only, so later updates don't reload it.
                if (!mIsMapLoaded) {
                    mIsMapLoaded = true;
                    mwbvWebView.loadUrl(BBUrlUtils.getUrlMapShop(location.getLatitude(), location.getLongitude()));
                }
            }
        });
        if (mLocationHelper.isLocationEnabled()) {
            mLocationHelper.init();
        } else {
            mLocationHelper.openSettingsScreen();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mLocationHelper != null) {
            mLocationHelper.start();
        }
    }

    @Override
    protected void onStop() {
        if (mLocationHelper != null) {
            mLocationHelper.stop();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonFunction.showUserInfo(this);
    }
}
