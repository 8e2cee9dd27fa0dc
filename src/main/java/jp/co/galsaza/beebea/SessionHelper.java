package jp.co.galsaza.beebea;

import android.app.Activity;

/**
 * Decides whether the app still holds a server session: a stored PHPSESSID cookie runs the valid
 * task, none runs the invalid one (the callers log in there).
 */
public class SessionHelper {

    public void checkSession(Activity activity, Runnable valid, Runnable invalid) {
        String session = CommonFunction.getCookieValue(activity, Constants.PHP_SESSION_NAME, "");
        if (session.length() > 0) {
            valid.run();
        } else {
            invalid.run();
        }
    }
}
