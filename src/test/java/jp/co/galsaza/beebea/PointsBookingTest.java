/*
 * Drives the booking, point purchase, point history, prize, point use, terms and shop-map screens
 * under Robolectric. Each test checks which URL the screen's web view loads and what point balance
 * ends up stored. Each test logs a user in, builds the activity, and then waits on conditions over
 * the last loaded URL, the stored preferences and the views. The private link helper hands a URL
 * to the web view client's override hook, as a tapped link would, so the booking and payment tests
 * can walk through a sequence of pages. The tests share only the app's stored state, which
 * setUpCookies prepares before each one.
 */
package jp.co.galsaza.beebea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import jp.co.galsaza.beebea.data.LocationHelper;
import jp.co.galsaza.beebea.utils.BBUrlUtils;

/** Booking, buying and using points, history and prize pages, terms and the shop map. */
@RunWith(RobolectricTestRunner.class)
public class PointsBookingTest extends AppTest {

    /**
     * Runs before every test, because each test builds its screen directly rather than arriving
     * from the top page.
     */
    @Before
    public void setUpCookies() {
        // In the app the top page, always shown first, creates the cookie sync manager.
        CookieSyncManager.createInstance(app);
    }

    /**
     * Calls shouldOverrideUrlLoading itself and ignores its return value, so a test judges a link
     * only by the URL loaded afterwards and by stored state.
     */
    private static void link(Activity activity, String url) {
        WebView webView = activity.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Back handling depends on which booking step the page is on: confirm goes to add, completed
     * goes to the calendar, other pages use the web view history, and the calendar closes the
     * screen.
     */
    @Test
    public void bookingLoadsTheUserAndThePlansCalendarAndStepsBackThroughIt() {
        logIn("1001");
        // The balance is reset to "0" so the wait below for "500" can only pass once the screen
        // has read the points from the server.
        CommonFunction.setPosessionPoint(app, "0");
        String calendar = "https://admin.service.example/admin/html/user/shop/api/bookingcalendar/plan_id/5";
        ActivityController<CalendarBookingActivity> controller = Robolectric.buildActivity(CalendarBookingActivity.class,
                new Intent(app, CalendarBookingActivity.class).putExtra("strUrl", calendar)).setup();
        CalendarBookingActivity booking = controller.get();
        // All three conditions must hold at once: the calendar from the "strUrl" extra is loaded,
        // the balance is stored, and the header shows the user.
        waitFor("the calendar, the user and the points", () -> calendar.equals(lastUrl(booking))
                && "500".equals(CommonFunction.getPosessionPoint(app))
                && "山田花子 さん".equals(((TextView) booking.findViewById(R.id.txtUserName)).getText().toString()));

        WebView webView = booking.findViewById(R.id.webView);
        // Gives the shadow web view a history, so the history branch of the back handling can run
        // and be counted through getGoBackInvocations.
        shadowOf(webView).setCanGoBack(true);
        String add = "https://admin.service.example/x/api/bookingadd/id/1";
        link(booking, add);
        link(booking, "https://admin.service.example/x/api/bookingconfirm/id/1");
        // From the confirm step, back reloads the add step's URL instead of stepping through
        // history.
        booking.onBackPressed();
        assertEquals(add, lastUrl(booking));
        // A page outside the booking steps goes back through the page history.
        link(booking, "https://admin.service.example/x/api/shopinfo/id/1");
        booking.onBackPressed();
        // Exactly one goBack so far, which shows that the earlier confirm-to-add step did not use
        // the history.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(add, lastUrl(booking));
        link(booking, "https://admin.service.example/x/api/bookingcompleted/id/1");
        // From the completed step, back returns to the calendar at the start of the booking,
        // skipping add and confirm.
        booking.onBackPressed();
        assertEquals(calendar, lastUrl(booking));
        // The first back press landed on the calendar without closing the screen. A second press
        // on the calendar finishes the activity.
        assertFalse(booking.isFinishing());
        booking.onBackPressed();
        assertTrue(booking.isFinishing());
    }

    @Test
    public void pointPurchaseStaysUnpaidAndOnlyTheCompletionUrlRefreshesTheBalance() {
        logIn("1001");
        // The screen starts with an empty session cookie. The wait below also requires the balance
        // of 500 to have been stored.
        CommonFunction.putCookieValue(app, "PHPSESSID", "");
        PointPaymentActivity payment = Robolectric.buildActivity(PointPaymentActivity.class).setup().get();
        waitFor("the purchase page", () -> "https://admin.sample-app.example/admin/html/user/30_cpwnddflli/paymentpoint".equals(lastUrl(payment))
                && "500".equals(CommonFunction.getPosessionPoint(app)));

        // The stored balance is set to 0 before the links are tried, so a 500 afterwards can only
        // come from a fresh server read.
        CommonFunction.setPosessionPoint(app, "0");
        CommonFunction.setPossessionPoint(payment);
        // Links inside the billing page are not followed and change nothing.
        link(payment, "https://admin.sample-app.example/admin/html/user/30_cpwnddflli/paymentpoint/confirm");
        // A positive wait can't prove that nothing happened, so a fixed idle gives any work
        // started by the link time to run before the unchanged "0" is checked.
        idleFor(500);
        assertEquals("0", CommonFunction.getPosessionPoint(app));
        // The test's own call of the completion URL: the balance comes back from the server.
        link(payment, "https://admin.sample-app.example/admin/html/user/30_cpwnddflli/paymentpoint/complete");
        TextView points = payment.findViewById(R.id.txtPoint);
        // The header text is built from the refreshed balance. The stored value is then checked
        // separately.
        waitFor("the refreshed balance", () -> "現在のポイント：　500ポイント".equals(points.getText().toString()));
        assertEquals("500", CommonFunction.getPosessionPoint(app));
    }

    @Test
    public void historyAndPrizePagesLoadTheirUrls() {
        logIn("1001");
        // A fixed, non-empty session cookie is set. Both URLs are asserted right after setup with
        // no wait, so these two screens load their page while they are being built.
        CommonFunction.putCookieValue(app, "PHPSESSID", "history-session");
        Activity history = Robolectric.buildActivity(PointHistoryActivity.class).setup().get();
        assertEquals("https://admin.sample-app.example/admin/html/user/30_cpwnddflli/api/pointpaymenthistory", lastUrl(history));
        Activity prize = Robolectric.buildActivity(PrizemailActivity.class).setup().get();
        assertEquals("https://admin.sample-app.example/admin/html/user/30_cpwnddflli/api/prize", lastUrl(prize));
    }

    /**
     * The caller passes the dialog it last saw, or null the first time. getLatestAlertDialog keeps
     * returning the last dialog shown, so without this comparison the wait would pass at once on
     * the old dialog. After the change, a short idle lets the new dialog settle before it is
     * returned.
     */
    private AlertDialog useAndWait(UsePointActivity activity, String amount, AlertDialog previous) {
        ((EditText) activity.findViewById(R.id.etEnterPoint)).setText(amount);
        activity.findViewById(R.id.imbUsePoint).performClick();
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        idleFor(50);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void usingPointsChecksTheAmountThenLowersTheBalanceOnTheServer() {
        logIn("1002");
        CommonFunction.putCookieValue(app, "PHPSESSID", "");
        // The top page logs in and stores the balance, as when the user comes from there.
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        // The test expects user 1002's balance to be 120. The amounts below are chosen around that
        // value.
        waitFor("the session and the balance", () -> "120".equals(CommonFunction.getPosessionPoint(app)));
        top.finish();

        UsePointActivity use = Robolectric.buildActivity(UsePointActivity.class).setup().get();
        // Server hits on the point-use call are counted before the rejected amounts, to show that
        // none of those amounts is sent.
        long callsBefore = served("userupdatepointuse");
        // An empty field, 0, and an 11-digit number all give the same number error.
        AlertDialog dialog = useAndWait(use, "", null);
        assertEquals(app.getString(R.string.msg_usepoint_number_error), shadowOf(dialog).getMessage());
        dialog = useAndWait(use, "0", dialog);
        assertEquals(app.getString(R.string.msg_usepoint_number_error), shadowOf(dialog).getMessage());
        dialog = useAndWait(use, "99999999999", dialog);
        assertEquals(app.getString(R.string.msg_usepoint_number_error), shadowOf(dialog).getMessage());
        // 121 is one more than the stored 120, so it gives the shortage error instead of the
        // number error.
        dialog = useAndWait(use, "121", dialog);
        assertEquals(app.getString(R.string.msg_usepoint_shortage_error), shadowOf(dialog).getMessage());
        assertEquals(callsBefore, served("userupdatepointuse"));

        // 20 is within the balance, so a confirmation dialog appears instead of an error.
        AlertDialog confirm = useAndWait(use, "20", dialog);
        assertEquals(app.getString(R.string.title_usepoint_message), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming sends the use to the server, and the stored balance becomes 120 - 20 = 100.
        waitFor("the new balance", () -> "100".equals(CommonFunction.getPosessionPoint(app)));
        assertEquals(app.getString(R.string.finish_using_point), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("現在のポイント：　100ポイント", ((TextView) use.findViewById(R.id.txtPoint)).getText().toString());
    }

    @Test
    public void termsCarryTheLoggedInUserIdAndNoneWithoutAUser() {
        // With no user logged in, the terms URL ends at the API key. After logIn, a user_id
        // segment with the id is appended.
        Activity anonymous = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertEquals("https://api.service.example/app/api/terms/api_key/YOUR_API_KEY", lastUrl(anonymous));
        logIn("1001");
        Activity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertEquals("https://api.service.example/app/api/terms/api_key/YOUR_API_KEY/user_id/1001", lastUrl(terms));
    }

    @Test
    public void shopMapLoadsItsUrlOrTheMapAroundTheDevicesLocation() throws Exception {
        String given = "https://admin.service.example/x/api/mapshop/id/3";
        // A URL passed in the "strUrl" extra is loaded as given, without any location lookup.
        Activity withUrl = Robolectric.buildActivity(MapShopActivity.class, new Intent(app, MapShopActivity.class).putExtra("strUrl", given)).setup().get();
        assertEquals(given, lastUrl(withUrl));

        // Location off: the location settings are opened.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        // Built without a URL while location mode is off, the screen sends the user to the
        // location source settings.
        Robolectric.buildActivity(MapShopActivity.class).setup();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());

        // Location on: the helper asks Play services; this machine has none, so the location it
        // would report is handed to the helper's own listener.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        MapShopActivity map = Robolectric.buildActivity(MapShopActivity.class).setup().get();
        // With location on, the screen starts nothing and loads nothing until a location arrives.
        assertNull(nextStarted());
        assertNull(lastUrl(map));
        Location location = new Location("fused");
        location.setLatitude(35.681);
        location.setLongitude(139.767);
        // Reaches the private fields mLocationHelper and mLocationListener by name. Renaming
        // either field breaks this test at run time, not at compile time.
        Field helperField = MapShopActivity.class.getDeclaredField("mLocationHelper");
        helperField.setAccessible(true);
        Field listenerField = LocationHelper.class.getDeclaredField("mLocationListener");
        listenerField.setAccessible(true);
        ((com.google.android.gms.location.LocationListener) listenerField.get(helperField.get(map))).onLocationChanged(location);
        // The expected URL is built by BBUrlUtils.getUrlMapShop from the same coordinates that
        // were handed to the listener.
        assertEquals(BBUrlUtils.getUrlMapShop(35.681, 139.767), lastUrl(map));
    }
}
