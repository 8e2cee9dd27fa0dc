/*
 * Turns in-app URLs into screen navigation by looking for fixed tag substrings in the URL. The
 * list tags open a list screen with no extras. The detail and booking tags take the text after the
 * tag as an id, build an API URL from it and pass that URL to the target screen under the "strUrl"
 * extra. Every navigation method starts the activity from the caller's activity and then overrides
 * its enter and exit transition with the same pair of resources.
 */
package jp.co.galsaza.beebea.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Locale;

import jp.co.galsaza.beebea.CalendarBookingActivity;
import jp.co.galsaza.beebea.FreePageActivity;
import jp.co.galsaza.beebea.FreePageDetailActivity;
import jp.co.galsaza.beebea.NewsActivity;
import jp.co.galsaza.beebea.NewsDetailActivity;
import jp.co.galsaza.beebea.PointPaymentActivity;
import jp.co.galsaza.beebea.R;
import jp.co.galsaza.beebea.StampRallyActivity;
import jp.co.galsaza.beebea.StampRallyDetailActivity;
import jp.co.galsaza.beebea.TicketActivity;
import jp.co.galsaza.beebea.TicketDetailActivity;

public class BBUrlUtils {
    /**
     * These tags are matched with String.contains anywhere in a URL, not as whole path segments,
     * so the order in which the methods test them decides which one wins.
     */
    static final public String TAG_FREE_LIST = "free_list";
    static final public String TAG_TICKET_LIST = "ticket_list";
    static final public String TAG_NEWS_LIST = "news_list";
    static final public String TAG_STAMPRALLY_LIST = "stamprally_list";

    static final public String TAG_POINT_PURCHARSE = "paymentpoint";
    static final public String TAG_BOOKING_CALENDAR = "booking_p";

    static final public String TAG_EXIST_PAGE = "exist";
    static final public String TAG_FREE_P = "free_p";
    static final public String TAG_NEWS_P = "news_p";
    static final public String TAG_TICKET_P = "ticket_p";
    static final public String TAG_STAMPRALLY_P = "stamprally_p";
    static final public String TAG_FREEDETAIL = "freedetail";

    /**
     * Go to page list when url is: BBUrlUtils.TAG_FREE_LIST, TAG_TICKET_LIST,
     * TAG_NEWS_LIST, TAG_STAMPRALLY_LIST
     *
     * @param urlInput Url link
     */
    public static void goToPageTypeList(String urlInput, Activity fromActivity) {
        // Tags are tested in this order and only the first match navigates; a URL with none of the
        // four list tags does nothing.
        if (urlInput.contains(TAG_FREE_LIST)) {
            goToActivityWithoutExtras(fromActivity, FreePageActivity.class);
        } else if (urlInput.contains(TAG_TICKET_LIST)) {
            goToActivityWithoutExtras(fromActivity, TicketActivity.class);
        } else if (urlInput.contains(TAG_NEWS_LIST)) {
            goToActivityWithoutExtras(fromActivity, NewsActivity.class);
        } else if (urlInput.contains(TAG_STAMPRALLY_LIST)) {
            goToActivityWithoutExtras(fromActivity, StampRallyActivity.class);
        }
    }

    /**
     * Go to destination activity without extra
     *
     * @param fromActivity  Activity of source
     * @param toActivity Activity of destination
     */
    private static void goToActivityWithoutExtras(Activity fromActivity, Class<?> toActivity) {
        Intent inten = new Intent(fromActivity,
                toActivity);
        fromActivity.startActivity(inten);
        fromActivity.overridePendingTransition(R.layout.in_right, R.layout.out_left);
    }

    /**
     * Go to page detail when url containing:
     * BBUrlUtils.TAG_FREE_P, TAG_NEWS_P, TAG_TICKET_P,
     * TAG_STAMPRALLY_P
     *
     * @param urlInput Url link
     */
    public static void goToPageTypeDetail(String urlInput, Activity fromActivity) {
        String strUrl = null;
        Class<?> toActivityWithExtra = null;

        // Each branch takes the page id as everything after the first occurrence of its tag; for
        // example "app/news_p45" gives id "45" and opens the news detail screen with the URL
        // ending in "/newsdetail/id/45".
        if (urlInput.contains(TAG_FREE_P)) {
            strUrl = getUrlFreepageDetailFromPageId(getPageId(urlInput, TAG_FREE_P));
            toActivityWithExtra = FreePageDetailActivity.class;
        } else if (urlInput.contains(TAG_NEWS_P)) {
            strUrl = getUrlNewsDetailFromPageId(getPageId(urlInput, TAG_NEWS_P));
            toActivityWithExtra = NewsDetailActivity.class;
        } else if (urlInput.contains(TAG_TICKET_P)) {
            strUrl = getUrlTicketDetailFromPageId(getPageId(urlInput, TAG_TICKET_P));
            toActivityWithExtra = TicketDetailActivity.class;
        } else if (urlInput.contains(TAG_STAMPRALLY_P)) {
            strUrl = getUrlStamprallyDetailFromPageId(getPageId(urlInput, TAG_STAMPRALLY_P));
            toActivityWithExtra = StampRallyDetailActivity.class;
        }
        // Null means no detail tag matched, so nothing starts. A URL that ends right at a tag
        // still gets a non-empty URL with an empty id, and the screen is opened.
        if (!TextUtils.isEmpty(strUrl)) {
            Intent intent = new Intent(fromActivity, toActivityWithExtra);
            intent.putExtra("strUrl", strUrl);
            fromActivity.startActivity(intent);
            fromActivity.overridePendingTransition(R.layout.in_right, R.layout.out_left);
        }
    }

    /**
     * Go to PointPaymentActivity
     *
     * @param fromActivity  Activity of source
     */
    public static void goToActivityPointPurchase(Activity fromActivity) {
        Intent intent = new Intent(fromActivity,
                PointPaymentActivity.class);
        fromActivity.startActivity(intent);
        fromActivity.overridePendingTransition(R.layout.in_right, R.layout.out_left);
    }

    /**
     * Go to CalendarBookingActivity
     *
     * @param urlInput     Url link
     * @param fromActivity Activity of source
     */
    public static void goToActivityCalendar(String urlInput, Activity fromActivity) {
        // Cuts the plan id from the text after the booking tag and then stops at the first "/".
        // For example "x/booking_p123/abc" gives "123/abc" here, which is trimmed to "123", and
        // the calendar URL ends in "/bookingcalendar/plan_id/123".
        String str = urlInput.substring(urlInput.indexOf(TAG_BOOKING_CALENDAR)
                + TAG_BOOKING_CALENDAR.length(), urlInput.length());
        if (str.contains("/")) {
            str = str.substring(0, str.indexOf("/"));
        }
        String strCalendarUrl = getUrlCalendarBooking(str);

        Intent intent = new Intent(fromActivity,
                CalendarBookingActivity.class);
        intent.putExtra("strUrl",
                strCalendarUrl);
        fromActivity.startActivity(intent);
        fromActivity.overridePendingTransition(R.layout.in_right, R.layout.out_left);
    }

    /**
     * Get Url calendar booking from plan id
     *
     * @param planId the plan id of booking calendar
     * @return Url calendar booking
     */
    private static String getUrlCalendarBooking(String planId) {
        // The plan id is appended as given, with no encoding, after the fixed API base and path.
        return String.format(Locale.US, "%s%s%s",
                "https://admin.service.example/admin/html/user/30_cpwnddflli/api",
                "/bookingcalendar/plan_id/",
                planId);
    }

    /**
     * Keeps everything after the tag, slashes included, so "news_p45/x" yields "45/x"; unlike the
     * booking parser, this one does not trim at "/". If the tag is absent, indexOf returns -1 and
     * the result starts at index tag length minus one.
     */
    public static String getPageId(String strUrl, String strTag) {
        return strUrl
                .substring(strUrl.indexOf(strTag) + strTag.length(),
                        strUrl.length());
    }

    public static String getUrlFreepageDetailFromPageId(String pageId) {
        return String.format(Locale.US, "%s%s%s%s%s",
                "https://admin.service.example/admin/html/user/30_cpwnddflli/api",
                "/freedetail",
                "",
                "/id/",
                pageId);
    }

    public static String getUrlNewsDetailFromPageId(String pageId) {
        return String.format(Locale.US, "%s%s%s%s%s",
                "https://admin.service.example/admin/html/user/30_cpwnddflli/api",
                "/newsdetail",
                "",
                "/id/",
                pageId);
    }

    public static String getUrlTicketDetailFromPageId(String pageId) {
        return String.format(Locale.US, "%s%s%s%s%s",
                "https://admin.service.example/admin/html/user/30_cpwnddflli/api",
                "/ticketdetail",
                "",
                "/id/",
                pageId);
    }

    public static String getUrlStamprallyDetailFromPageId(String pageId) {
        return String.format(Locale.US, "%s%s%s%s%s",
                "https://admin.service.example/admin/html/user/30_cpwnddflli/api",
                "/stamprallydetail",
                "",
                "/id/",
                pageId);
    }

    /**
     * Formatting a double with %s uses its toString form, so the fixed locale has no effect here;
     * lat 35.5 and lng 139.7 give a URL ending in "/mapshop/lat/35.5/lng/139.7".
     */
    public static String getUrlMapShop(double lat, double lng) {
        return String.format(Locale.US, "%s%s%s%s%s",
                "https://admin.service.example/admin/html/user/30_cpwnddflli/api",
                "/mapshop/lat/",
                lat,
                "/lng/",
                lng
        );
    }
}
