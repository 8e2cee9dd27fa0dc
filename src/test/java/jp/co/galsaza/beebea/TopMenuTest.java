/*
 * Checks the top screen, plus the menu and user header that the other screens build. The top tests
 * set the installed version and the user, build TopActivity, and then wait for one of three
 * outcomes: the update dialog under UPDATE_TAG, the top URL and header, or the select screen after
 * a refused login. The menu test stores a Template through TemplatePrefs, then runs both menu
 * callbacks on a new RoboMenu through menuOf, so item visibility and titles reflect the stored
 * template and point expiry at that moment. The header test reads the name, points, expiry ticker
 * and colours from TermsActivity. The last test replays pause, stop and start to check the refresh
 * when a screen returns.
 */
package jp.co.galsaza.beebea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import jp.co.galsaza.beebea.template.Template;
import jp.co.galsaza.beebea.template.TemplatePrefs;

/** Version check, top page and menu, the user header and the return from background. */
@RunWith(RobolectricTestRunner.class)
public class TopMenuTest extends AppTest {
    /**
     * The tag under which the update dialog fragment is looked up, both while waiting for it and
     * when checking that it is absent.
     */
    private static final String UPDATE_TAG = "update_version_dialog_fragment_tag";

    @Test
    public void topShowsTheUpdateDialogWhenTheServerRequiresAHigherVersionAndItsButtonOpensTheUpdate() {
        // Setting the installed version name to "4.0.2" makes the server's version check ask for
        // an update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "4.0.2";
        logIn("1001");
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();

        waitFor("the update dialog", () -> top.getFragmentManager().findFragmentByTag(UPDATE_TAG) != null);
        UpdateVersionDialog dialog = (UpdateVersionDialog) top.getFragmentManager().findFragmentByTag(UPDATE_TAG);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short idle lets the button's work run before the started intent is read.
        idleFor(10);
        Intent update = nextStarted();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://admin.service.example/app/update/android", update.getDataString());
    }

    @Test
    public void topLoadsTheShopTopPageWithTheUserHeaderAndNoUpdateDialogForTheSameVersion() {
        logIn("1001");
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        WebView webView = top.findViewById(R.id.webView);
        TextView userName = top.findViewById(R.id.txtUserName);

        waitFor("the top page and the header", () -> shadowOf(webView).getLastLoadedUrl() != null
                && "山田花子 さん".equals(userName.getText().toString()));
        // The top URL is Constants.API_URL plus the top path, the API key and the logged-in user
        // id.
        assertEquals(Constants.API_URL + "/top/api_key/YOUR_API_KEY/user_id/1001", shadowOf(webView).getLastLoadedUrl());
        // The server's user info carries the password; it is not kept on the device.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("password"));
        // A non-empty session cookie shows that the top page logged in.
        assertFalse(CommonFunction.getCookieValue(app, "PHPSESSID", "").isEmpty());
        // After the version call is seen in the server log, a 500 ms idle gives a late dialog time
        // to appear before its absence is asserted.
        waitFor("the version check", () -> serverLog().contains("appversionandroid"));
        idleFor(500);
        assertNull(top.getFragmentManager().findFragmentByTag(UPDATE_TAG));
    }

    @Test
    public void aRefusedLoginOnTopClearsTheStoredUserAndOpensSelect() {
        // The server refuses user 9999. An email and a password are stored first so the test can
        // see that both are cleared.
        logIn("9999");
        CommonFunction.setEmail(app, "old@example.com");
        CommonFunction.setPassword(app, "old-password");
        Robolectric.buildActivity(TopActivity.class).setup();

        assertEquals(SelectActivity.class.getName(), waitForStarted("the select screen").getComponent().getClassName());
        assertEquals("", CommonFunction.getUserLoggedIn(app));
        assertEquals("", CommonFunction.getEmail(app));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("password"));
    }

    /**
     * A new RoboMenu is built on each call and both callbacks run on it, so it reflects the
     * template and expiry stored at that moment.
     */
    private RoboMenu menuOf(MenuActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static Template templateWith(int usePointStatus, String... planOptions) {
        Template template = new Template();
        template.setAppPlanOptions(planOptions);
        template.setUsePointStatus(usePointStatus);
        return template;
    }

    @Test
    public void menuOpensEveryScreenThePlanAllowsHidesTheOthersAndMarksExpiringPoints() {
        // usePointStatus 0 with these plan options is expected to make all 13 items visible.
        TemplatePrefs.setTemplatePrefs(app, templateWith(0, "6", "12", "15", "16"));
        TermsActivity activity = Robolectric.buildActivity(TermsActivity.class).setup().get();
        RoboMenu menu = menuOf(activity);
        Class<?>[] screens = {TopActivity.class, NewsActivity.class, TicketActivity.class, FreePageActivity.class,
                StampRallyActivity.class, CalendarBookingActivity.class, UsePointActivity.class,
                PointPaymentActivity.class, PointHistoryActivity.class, PrizemailActivity.class,
                MapShopActivity.class, SettingsActivity.class, TermsActivity.class};
        // Menu positions follow the screens array: selecting item i must start screens[i].
        assertEquals(screens.length, menu.size());
        for (int i = 0; i < screens.length; i++) {
            assertTrue(menu.getItem(i).isVisible());
            activity.onOptionsItemSelected(menu.getItem(i));
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        // findItem looks up by id, not by position. The item with id 6 carries the use-point
        // title.
        assertEquals(app.getString(R.string.menu_use_point), menu.findItem(6).getTitle().toString());

        // With 30 points expiring in 5 days, a freshly prepared menu appends the badge mark to the
        // end of item 6's title.
        CommonFunction.setPointRemaining(app, 30);
        CommonFunction.setPointExpDay(app, 5);
        assertTrue(menuOf(activity).findItem(6).getTitle().toString().endsWith(app.getString(R.string.menu_badge_mark)));

        // usePointStatus 1 with no plan options hides items 4, 5, 6, 8 and 9 but keeps item 7.
        TemplatePrefs.setTemplatePrefs(app, templateWith(1));
        RoboMenu basic = menuOf(activity);
        for (int hidden : new int[]{4, 5, 6, 8, 9}) {
            assertFalse(basic.findItem(hidden).isVisible());
        }
        assertTrue(basic.findItem(7).isVisible());
    }

    @Test
    public void userHeaderCutsALongNameShowsPointsAndExpiryInTheTemplateColours() {
        CommonFunction.setUserName(app, "あいうえおかきくけこ");
        CommonFunction.setPosessionPoint(app, "1234");
        CommonFunction.setPointRemaining(app, 30);
        CommonFunction.setPointExpDay(app, 5);
        Template template = new Template();
        template.setAppHeaderBackgroundColor("#FFF8E1");
        template.setAppHeaderTextColor("#3E2723");
        template.setAppHeaderBorderColor("#FFB300");
        template.setAppBackgroundColor("#FFFDE7");
        TemplatePrefs.setTemplatePrefs(app, template);

        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        TextView userName = terms.findViewById(R.id.txtUserName);
        TextView pointDetails = terms.findViewById(R.id.tvPointDetails);
        // 10 full-width characters are 20 units: cut to 16 units and "...".
        assertEquals("あいうえおかきく... さん", userName.getText().toString());
        assertEquals("現在のポイント：　1234ポイント", ((TextView) terms.findViewById(R.id.txtPoint)).getText().toString());
        assertEquals(View.VISIBLE, pointDetails.getVisibility());
        assertEquals("あと、5日で30ptが失効します。", pointDetails.getText().toString());
        // Each template colour goes to its own view: header background to vContent, border to
        // vBorder, text to the user name, and app background to the web view.
        assertEquals(Color.parseColor("#FFF8E1"), ((ColorDrawable) terms.findViewById(R.id.vContent).getBackground()).getColor());
        assertEquals(Color.parseColor("#FFB300"), ((ColorDrawable) terms.findViewById(R.id.vBorder).getBackground()).getColor());
        assertEquals(Color.parseColor("#3E2723"), userName.getCurrentTextColor());
        assertEquals(Color.parseColor("#FFFDE7"), ((ColorDrawable) terms.findViewById(R.id.webView).getBackground()).getColor());

        // 18 half-width units still fit; no points about to expire hides the ticker.
        CommonFunction.setUserName(app, "abcdefghijklmnopqr");
        CommonFunction.setPointRemaining(app, 0);
        CommonFunction.setPointExpDay(app, 0);
        // A new screen is built so the header is read from the changed name and expiry.
        TermsActivity again = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertEquals("abcdefghijklmnopqr さん", ((TextView) again.findViewById(R.id.txtUserName)).getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.tvPointDetails).getVisibility());
    }

    @Test
    public void aScreenStartedAgainAfterItsPauseLogsInAndRefreshesThePoints() {
        logIn("1004");
        // The balance is reset to "0", so the later "75" can only come from a refresh after the
        // restart.
        CommonFunction.setPosessionPoint(app, "0");
        ActivityController<TermsActivity> terms = Robolectric.buildActivity(TermsActivity.class).setup();
        // Pause and stop, then start again, with no new create, as when the app returns from the
        // background.
        terms.pause().stop();
        terms.start();

        waitFor("the refreshed points", () -> "75".equals(CommonFunction.getPosessionPoint(app)));
        // A login carrying user_id=1004 must have reached the server, so the restart logged in
        // again rather than reusing the stored balance.
        assertTrue(served("login", "user_id=1004") > 0);
    }
}
