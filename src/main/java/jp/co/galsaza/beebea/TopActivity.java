package jp.co.galsaza.beebea;

import android.os.Bundle;

/**
 * The shop's top page for the logged-in user; checks once whether the app must be updated.
 */
public class TopActivity extends WebviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs each time the screen is created, so a re-created TopActivity checks again.
        new UpdateVersionRequest(this).excute();
    }

    @Override
    protected String getUrl() {
        return Constants.API_URL + "/top/api_key/" + Constants.API_KEY + "/user_id/" + CommonFunction.getUserId(this);
    }
}
