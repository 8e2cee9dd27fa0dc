/*
 * Exercises the list screens, the detail screens and the WebView link routing they share. List
 * tests build each screen for a logged-in user, wait for the loaded URL and the category adapter,
 * then drive category clicks, refresh and swipes. Detail tests pass a URL and push id in the
 * intent and check the URL loaded and the push open report. route reduces a link's effect to one
 * word, so one table of expected outcomes covers every screen and link. The session cookie decides
 * whether a screen logs in first or loads at once, so tests either delete it or set PHPSESSID
 * first.
 */
package jp.co.galsaza.beebea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.co.galsaza.beebea.template.Template;
import jp.co.galsaza.beebea.template.TemplatePrefs;

/** The four list screens, the four detail screens and the routing of in-page links. */
@RunWith(RobolectricTestRunner.class)
public class ListAndDetailTest extends AppTest {
    /**
     * Stamp rally pages come from their own host, so their list and detail URLs start here rather
     * than at Constants.API_URL.
     */
    private static final String STAMP_API = "https://admin.stamp-service.example/admin/html/user/YOUR_ACCOUNT_ID/api";

    @org.junit.Before
    public void setUpCookies() {
        // In the app the top page, always shown first, creates the cookie sync manager.
        android.webkit.CookieSyncManager.createInstance(app);
    }

    private static WebView webViewOf(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** A quick horizontal fling across the screen, as the user's finger makes it. */
    private static void swipe(Activity activity, float fromX, float toX) {
        // All three events share down time t and span 20 ms at a fixed y of 300, so the move is
        // fast enough to count as a fling. With fromX < toX the swipe goes right.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void listScreensLogInLoadTheirListAndFilterItByTheServersCategories() {
        // Each row gives the screen, the list URL it must load, and the names of category 2 and of
        // the last category, whose leading spaces show their depth.
        Object[][] screens = {
                {NewsActivity.class, Constants.API_URL + "/newslist/api_key/YOUR_API_KEY/user_id/1001", "    セール", "    夏"},
                {TicketActivity.class, "https://api.service.example/app/api/ticketlist/api_key/YOUR_API_KEY/user_id/1001", "招待券", "    夜"},
                {FreePageActivity.class, Constants.API_URL + "/freelist/api_key/YOUR_API_KEY/user_id/1001", "    ドリンク", "    コールド"},
                {StampRallyActivity.class, STAMP_API + "/stamprallylist/api_key/YOUR_API_KEY/user_id/1001", "    セール", "    夏"}};
        logIn("1001");
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
            String listUrl = (String) screen[1];

            // Without a session the screen logs in first and keeps the server's cookie.
            CommonFunction.deleteCookie(app);
            Activity list = Robolectric.buildActivity(type).setup().get();
            ListView categories = list.findViewById(R.id.lstCategory);
            // Polls because the login and the category fetch finish later; both the URL and the
            // adapter must be in place.
            waitFor(type.getSimpleName() + "'s list and categories", () -> listUrl.equals(lastUrl(list))
                    && categories.getAdapter() != null);
            assertFalse(CommonFunction.getCookieValue(app, "PHPSESSID", "").isEmpty());

            View panel = list.findViewById(R.id.categoryList);
            // Position 0 holds the all-category entry taken from a string resource; server
            // categories start at position 1.
            assertEquals(app.getString(R.string.text_all_category), ((android.widget.TextView) categories.getAdapter().getView(0, null, categories)).getText().toString());
            assertEquals(screen[2], ((CategoryList) categories.getItemAtPosition(2)).getCategoryName());
            // A shallower category after a deeper one is indented less again.
            assertEquals(screen[3], ((CategoryList) categories.getItemAtPosition(categories.getCount() - 1)).getCategoryName());
            // The panel is opened with imgCategory on each screen except StampRallyActivity.
            if (type != StampRallyActivity.class) {
                list.findViewById(R.id.imgCategory).performClick();
                assertEquals(View.VISIBLE, panel.getVisibility());
            }
            // Choosing position 0 loads the list URL with /category_id/all and hides the panel.
            // Position 1, the first server category, then loads with its own id.
            categories.performItemClick(null, 0, 0);
            assertEquals(listUrl + "/category_id/all", lastUrl(list));
            assertEquals(View.INVISIBLE, panel.getVisibility());
            CategoryList first = (CategoryList) categories.getItemAtPosition(1);
            categories.performItemClick(null, 1, 1);
            assertEquals(listUrl + "/category_id/" + first.getCategoryId(), lastUrl(list));
            // The refresh button reloads the current page once rather than loading a new URL.
            list.findViewById(R.id.imgReflash).performClick();
            assertEquals(1, shadowOf(webViewOf(list)).getReloadInvocations());

            // With the stored session the list loads at once.
            Activity again = Robolectric.buildActivity(type).setup().get();
            assertEquals(listUrl, lastUrl(again));
        }
    }

    @Test
    public void listScreensTellOfARefusedLoginAndPlansOneAndTwoHideTheCategoryButton() {
        // Plan 2 is stored before any screen is built, which makes the category button GONE on
        // screens that have one.
        Template template = new Template();
        template.setPlan(2);
        TemplatePrefs.setTemplatePrefs(app, template);
        // User 9999 gets a refused login, so each screen shows msg_login_error and loads no URL.
        logIn("9999");
        for (Class<? extends Activity> type : new Class[]{NewsActivity.class, TicketActivity.class, FreePageActivity.class, StampRallyActivity.class}) {
            // Resetting toasts keeps a toast from the previous screen from satisfying the wait.
            ShadowToast.reset();
            Activity list = Robolectric.buildActivity(type).setup().get();
            waitFor(type.getSimpleName() + "'s login message", () -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.msg_login_error), ShadowToast.getTextOfLatestToast());
            assertNull(lastUrl(list));
            if (type != StampRallyActivity.class) {
                assertEquals(View.GONE, list.findViewById(R.id.imgCategory).getVisibility());
            }
        }
    }

    @Test
    public void detailScreensAddTheApiKeyReportThePushOpenAndSwipeBetweenListAndDetail() {
        logIn("1001");
        CommonFunction.putCookieValue(app, "PHPSESSID", "detail-session");
        // Each row gives the screen and the URL it is handed. Next is the suffix the screen adds,
        // null for the free page, which rewrites its URL. Last is the list a right swipe returns
        // to, null for stamp rally.
        Object[][] details = {
                {NewsDetailActivity.class, "https://admin.sample-app.example/x/api/newsdetail/id/12", "/api_key/YOUR_API_KEY", NewsActivity.class},
                {TicketDetailActivity.class, "https://api.service.example/app/api/ticketdetail/id/7", "/api_key/YOUR_API_KEY", TicketActivity.class},
                {FreePageDetailActivity.class, "https://admin.service.example/x/api/free_p4", null, FreePageActivity.class},
                {StampRallyDetailActivity.class, STAMP_API + "/stamprallydetail/id/3", "/api_key/YOUR_API_KEY", null}};
        int pushId = 700;
        for (Object[] detail : details) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) detail[0];
            String url = (String) detail[1];
            String id = String.valueOf(++pushId);
            Intent intent = new Intent(app, type).putExtra("strUrl", url).putExtra("strPushId", id);
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();

            // For the free page, free_p4 becomes the freedetail URL carrying the key, user id 1001
            // and id 4.
            String expected = detail[2] != null ? url + detail[2]
                    : Constants.API_URL + "/freedetail/api_key/YOUR_API_KEY/user_id/1001/id/4";
            assertEquals(expected, lastUrl(screen));
            waitFor(type.getSimpleName() + "'s push open report", () -> serverLog().contains("push_id=" + id));

            // A right swipe returns to the list with the loaded detail URL, or finishes the stamp
            // rally detail, which has no list to return to.
            swipe(screen, 100, 600);
            if (detail[3] == null) {
                assertTrue(screen.isFinishing());
                continue;
            }
            Intent back = nextStarted();
            assertEquals(((Class<?>) detail[3]).getName(), back.getComponent().getClassName());
            assertEquals(expected, back.getStringExtra("strUrl"));
            // For the free page the left swipe back to the detail is not checked.
            if (type == FreePageDetailActivity.class) {
                continue;
            }
            // Back on the list, a swipe left returns to the detail it was handed.
            Activity list = Robolectric.buildActivity((Class<? extends Activity>) detail[3], back).setup().get();
            // A list handed a detail URL starts that detail at once, as the push-launch test
            // shows. That start is dropped so the swipe's own start is read next.
            nextStarted();
            // A left swipe opens the same detail URL again.
            swipe(list, 600, 100);
            Intent forward = nextStarted();
            assertEquals(type.getName(), forward.getComponent().getClassName());
            assertEquals(expected, forward.getStringExtra("strUrl"));
        }
    }

    /** What the link does: the screen it opens, "browser", "loaded" when the page stays, or "finished". */
    private String route(Activity screen, String url) {
        WebView webView = webViewOf(screen);
        // The screen handles every link itself: the WebView does not load it as well.
        assertTrue(screen.getClass().getSimpleName() + " " + url, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // No start leaves three outcomes: the URL now loaded in place, the screen finishing, or
        // nothing.
        Intent started = nextStarted();
        if (started == null) {
            return url.equals(lastUrl(screen)) ? "loaded" : screen.isFinishing() ? "finished" : "nothing";
        }
        if (Intent.ACTION_VIEW.equals(started.getAction())) {
            return "browser";
        }
        // The short class name is relative to the package and starts with a dot, which is removed
        // to match the table's names.
        return started.getComponent().getShortClassName().replace(".", "");
    }

    @Test
    public void inPageLinksGoToTheirScreensInTheOrderEachScreenTestsThem() {
        logIn("1001");
        CommonFunction.putCookieValue(app, "PHPSESSID", "route-session");
        String base = "https://admin.service.example/x/api";
        // The common links are a map with coordinates, a news page, booking plan 5, point payment,
        // the ticket list, an unrouted /exist/9 and an outside site.
        String[] links = {"/mapshop/lat/35.6/lng/139.7", "/news_p12", "/booking_p5/x", "/paymentpoint", "/ticket_list", "/exist/9", "https://www.example.org/"};
        Object[][] screens = {
                // screen, its own link, where it goes, then where each of the common links goes
                {NewsActivity.class, "/newsdetail/id/2", "NewsDetailActivity", "MapShopActivity", "NewsDetailActivity", "CalendarBookingActivity", "PointPaymentActivity", "TicketActivity", "loaded", "browser"},
                {TicketActivity.class, "/ticketdetail/id/2", "TicketDetailActivity", "MapShopActivity", "NewsDetailActivity", "CalendarBookingActivity", "PointPaymentActivity", "browser", "loaded", "browser"},
                {FreePageActivity.class, "/freedetail/id/2", "FreePageDetailActivity", "MapShopActivity", "NewsDetailActivity", "CalendarBookingActivity", "PointPaymentActivity", "browser", "loaded", "browser"},
                {StampRallyActivity.class, "/stamprallydetail/id/2", "StampRallyDetailActivity", "MapShopActivity", "NewsDetailActivity", "CalendarBookingActivity", "PointPaymentActivity", "TicketActivity", "loaded", "browser"},
                {NewsDetailActivity.class, "/newslist", "NewsActivity", "MapShopActivity", "NewsDetailActivity", "CalendarBookingActivity", "PointPaymentActivity", "TicketActivity", "loaded", "browser"},
                {TicketDetailActivity.class, "/ticketlist", "TicketActivity", "MapShopActivity", "NewsDetailActivity", "CalendarBookingActivity", "PointPaymentActivity", "TicketActivity", "loaded", "browser"},
                {FreePageDetailActivity.class, "/freelist", "FreePageActivity", "MapShopActivity", "NewsDetailActivity", "CalendarBookingActivity", "PointPaymentActivity", "TicketActivity", "loaded", "browser"},
                {StampRallyDetailActivity.class, "/stamprallylist", "finished", "MapShopActivity", "NewsDetailActivity", "CalendarBookingActivity", "PointPaymentActivity", "TicketActivity", "loaded", "browser"}};
        for (Object[] row : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) row[0];
            // Each screen starts on a generic detail URL, and anything it starts during setup is
            // dropped before routing.
            Intent intent = new Intent(app, type).putExtra("strUrl", base + "/detail/id/1");
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            nextStarted();
            // The screen's own link is checked first, then each common link in order, with row[3 +
            // i] matching links[i]. Only TicketActivity and FreePageActivity send /ticket_list to
            // the browser.
            assertEquals(type.getSimpleName() + " " + row[1], row[2], route(screen, base + row[1]));
            for (int i = 0; i < links.length; i++) {
                String url = links[i].startsWith("/") ? base + links[i] : links[i];
                assertEquals(type.getSimpleName() + " " + links[i], row[3 + i], route(screen, url));
            }
        }
        // The booking link hands the calendar its plan's page.
        Activity news = Robolectric.buildActivity(NewsDetailActivity.class, new Intent(app, NewsDetailActivity.class)
                .putExtra("strUrl", base + "/newsdetail/id/1")).setup().get();
        WebView webView = webViewOf(news);
        // booking_p5/x yields plan_id/5 under the detail base.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, base + "/booking_p5/x");
        assertEquals("https://admin.service.example/admin/html/user/30_cpwnddflli/api/bookingcalendar/plan_id/5",
                nextStarted().getStringExtra("strUrl"));
    }
}
