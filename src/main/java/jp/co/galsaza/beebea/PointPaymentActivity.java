/*
 * Shows the point purchase page in the base WebviewActivity and watches its navigation for the
 * completion URL. When a navigated URL contains "paymentpoint/complete", updateLoginPoint fetches
 * the user's new point balance, stores it and then calls showWebView.
 */
package jp.co.galsaza.beebea;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointPaymentActivity extends WebviewActivity {
    final String TAG = getClass().getName();

    protected String getUrl() {
        return "https://admin.sample-app.example/admin/html/user/30_cpwnddflli/paymentpoint";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces any client the base class set, so it must run after super.onCreate. Returning
        // true for every URL means the WebView follows no link on its own; only the completion URL
        // triggers any action.
        mwbvWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "shouldOverrideUrlLoading: url: " + url);
                if (url.contains("paymentpoint/complete")) {
                    // ポイント取得後
                    updateLoginPoint();
                }
                return true;
            }
        });
    }

    /**
     * Expects "possession_point" in the response. When it is missing, getString throws and the
     * stack trace is printed; nothing is stored and showWebView is not called.
     */
    private void updateLoginPoint() {
        String url = "https://admin.sample-app.example/admin/html/user/30_cpwnddflli/api/userupdatepoint";
        AsyncHttpRequest request = new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(JSONObject jsnObject) {
                try {
                    String possessionPoint = jsnObject.getString("possession_point");
                    CommonFunction.setPosessionPoint(getApplicationContext(), possessionPoint);
                    CommonFunction.setPossessionPoint(PointPaymentActivity.this);
                    CommonFunction.parseAndSavePointDetails(PointPaymentActivity.this, jsnObject);
                    showWebView();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void getJsonArrayData(JSONArray jsnArray) throws JSONException {

            }
        });

        request.execute(url);
    }
}
