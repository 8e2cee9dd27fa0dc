/*
 * Drives the app's beacon, alarm and push paths under Robolectric. It checks what is sent to the
 * server, what the user sees and which screen opens. Each test builds the real BgScanService,
 * AlarmService, MyFirebaseInstanceService or LoadActivity and feeds it input by hand, because the
 * shadow framework neither ranges beacons, fires alarms nor delivers pushes. Results are checked
 * with the served counts and the waitFor polling from AppTest, since the app finishes its work
 * asynchronously. A TermsActivity in front turns what would be a notification into a dialog, so
 * tests that check both build it only after the notification half.
 */
package jp.co.galsaza.beebea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.abidarma.android.ble.beacon.Beacon;
import jp.abidarma.android.ble.beacon.BeaconLocationManager;
import jp.co.galsaza.beebea.api.AlarmService;
import jp.co.galsaza.beebea.api.DownloadCommand;
import jp.co.galsaza.beebea.service.MyFirebaseInstanceService;

/** Beacons, scheduled messages, pushes, the push token and the push-opened launch. */
@RunWith(RobolectricTestRunner.class)
public class BeaconPushTest extends AppTest {
    /**
     * Detail base the app puts in front of paths such as /ticketdetail/id/7 in alarm extras and
     * push intents; the assertions append the expected path to it.
     */
    private static final String DETAIL_API = "https://admin.service.example/admin/html/user/30_cpwnddflli/api";

    /**
     * Every test beacon shares the app's UUID and major 1, so only the minor tells beacons apart,
     * and the minor is what the visit reports carry.
     */
    private static Beacon beacon(int minor, int rssi, Beacon.Proximity proximity) {
        return new Beacon(Constants.UUID, 1, minor, rssi, proximity);
    }

    /**
     * The shadow AlarmManager keeps scheduled alarms without firing them, so tests read the intent
     * saved in each alarm's PendingIntent instead.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * The intent inside the alarm's PendingIntent, with the extras the app set when it scheduled
     * the alarm.
     */
    private static Intent savedIntentOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void beaconVisitsAreReportedAndTheirPointsPushesAndCheckPointsDelivered() throws Exception {
        // A user id must be set before ranging; the end of this test shows that without one no
        // visit is sent.
        logIn("1003");
        // The application queued two BgScanService starts, monitor then range, and the shadow does
        // not run them, so they are replayed here in that order with start ids 1 and 2.
        BgScanService service = Robolectric.buildService(BgScanService.class).create().get();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // After those two commands the library's latest location manager holds exactly one
        // monitored region.
        BeaconLocationManager manager = BeaconLocationManager.getLatest();
        assertEquals(1, manager.getMonitoredRegions().size());

        // Entering the region starts ranging; an unknown proximity sends nothing.
        manager.enterRegion();
        assertEquals(1, manager.getRangedRegions().size());
        manager.rangeBeacons(beacon(1, -90, Beacon.Proximity.Unknown));
        // The nearest beacon (strongest signal) must stay the same, at the same distance, for
        // more than five seconds before a visit opens.
        manager.rangeBeacons(beacon(2, -80, Beacon.Proximity.Far), beacon(1, -60, Beacon.Proximity.Near));
        // The test sleeps in real time rather than idling the looper, so the second ranging finds
        // minor 1 (-60, stronger than minor 2 at -80) held for over five seconds.
        Thread.sleep(6100);
        manager.rangeBeacons(beacon(2, -80, Beacon.Proximity.Far), beacon(1, -60, Beacon.Proximity.Near));

        // No screen in front: the points message is a notification; the push for "near" is
        // scheduled and reported as sent.
        waitFor("the visit's points and push", () -> "50".equals(CommonFunction.getPosessionPoint(app))
                && served("setpushsending", "push_id=501", "user_id=1003") == 1);
        // Near is reported as distance=1; Far, further down, is reported as distance=2.
        assertEquals(1, served("setibeaconanalytics", "user_id=1003", "minor=1", "distance=1"));
        assertEquals(0, served("setpushsending", "push_id=502"));
        // The single notification is the points message; the push itself is so far only a
        // scheduled alarm.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        // The push's alarm is the first one scheduled; its extras hold the message, the detail
        // screen's class, the detail URL and push id 501, which AlarmService shows later.
        Intent pushAlarm = savedIntentOf(alarms().get(0));
        assertEquals("本日のおすすめをチェック！", pushAlarm.getStringExtra(app.getString(R.string.extra_msg)));
        assertEquals(NewsDetailActivity.class.getCanonicalName(), pushAlarm.getStringExtra(app.getString(R.string.extra_classname)));
        assertEquals("https://admin.service.example/admin/html/user/app/api/newsdetail/id/12", pushAlarm.getStringExtra(app.getString(R.string.extra_url)));
        assertEquals("501", pushAlarm.getStringExtra("strPushId"));

        // A screen in front and a new nearest beacon: the old visit closes, a new one opens, its
        // redirect message is a dialog leading to the purchase and its check point is scheduled.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // Minor 2 alone at -50 is now the nearest, and it too needs the five-second hold before
        // the switch counts.
        manager.rangeBeacons(beacon(2, -50, Beacon.Proximity.Far));
        Thread.sleep(6100);
        manager.rangeBeacons(beacon(2, -50, Beacon.Proximity.Far));
        waitFor("the second visit's dialog", () -> terms.getSupportFragmentManager().findFragmentByTag("dialog_beacon_point_tag") != null);
        // The first visit is closed with its ibeacon_analytics_id of 1, and the second is opened
        // as minor 2 at distance=2.
        assertEquals(1, served("setibeaconanalyticsout", "minor=1", "ibeacon_analytics_id=1"));
        assertEquals(1, served("setibeaconanalytics", "minor=2", "distance=2"));
        DialogFragment dialog = (DialogFragment) terms.getSupportFragmentManager().findFragmentByTag("dialog_beacon_point_tag");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
        assertEquals(PointPaymentActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The check point arrives as an alarm with the stamp message and StampRallyDetailActivity.
        // All alarms are searched because the push alarm is still scheduled.
        waitFor("the check point's alarm", () -> alarms().stream().anyMatch(alarm -> "スタンプを1つ獲得しました！".equals(
                savedIntentOf(alarm).getStringExtra(app.getString(R.string.extra_msg)))
                && StampRallyDetailActivity.class.getCanonicalName().equals(
                savedIntentOf(alarm).getStringExtra(app.getString(R.string.extra_classname)))));

        // The old visit's close reply cleared the last beacon, so the same beacon ranged again
        // counts as a new visit; leaving the region then closes it. Without a user id ranging
        // sends nothing.
        manager.rangeBeacons(beacon(2, -50, Beacon.Proximity.Far));
        // The count for minor 2 reaching 2 shows that the repeated ranging opened a fresh visit.
        waitFor("the visit after the close", () -> served("setibeaconanalytics", "minor=2") == 2);
        manager.exitRegion();
        waitFor("the visit's close", () -> served("setibeaconanalyticsout", "minor=2") == 1);
        // Clearing the user id, then taking the visit count before ranging, lets the final
        // equality show that nothing more was sent. idleFor(300) gives any request time to appear.
        CommonFunction.setUserId(app, "");
        long visits = served("setibeaconanalytics");
        manager.rangeBeacons(beacon(1, -60, Beacon.Proximity.Near));
        idleFor(300);
        assertEquals(visits, served("setibeaconanalytics"));
    }

    /**
     * Extras as the app's scheduling code fills them: the detail URL, the message and the target
     * class under the app's string-resource keys, and a push id under the literal key strPushId.
     */
    private Bundle alarmData(String message) {
        Bundle data = new Bundle();
        data.putString(app.getString(R.string.extra_url), DETAIL_API + "/ticketdetail/id/7");
        data.putString(app.getString(R.string.extra_msg), message);
        data.putString(app.getString(R.string.extra_classname), TicketDetailActivity.class.getCanonicalName());
        data.putString("strPushId", "601");
        return data;
    }

    /**
     * Schedules through AlarmService.startAlarm, then runs AlarmService directly with the newest
     * alarm's intent, because the shadow never fires it. The alarm id is also the notification id
     * checked later.
     */
    private void runAlarm(int alarmId, String message) {
        AlarmService.startAlarm(app, 1000, alarmId, alarmData(message));
        Intent fired = savedIntentOf(alarms().get(alarms().size() - 1));
        Robolectric.buildService(AlarmService.class, fired).create().startCommand(0, 1);
    }

    @Test
    public void aScheduledMessageIsADialogWithAScreenInFrontElseANotificationAndTheAlarmEnds() {
        // With no activity in front, alarm 41 becomes notification 41, whose content intent opens
        // TicketDetailActivity with the URL under strUrl and push id 601.
        runAlarm(41, "チケットのお知らせ");
        waitFor("the notification", () -> shadowOf(notifications()).getNotification(41) != null);
        Notification notification = shadowOf(notifications()).getNotification(41);
        assertEquals("チケットのお知らせ", shadowOf(notification).getContentText());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TicketDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(DETAIL_API + "/ticketdetail/id/7", opened.getStringExtra("strUrl"));
        assertEquals("601", opened.getStringExtra("strPushId"));
        // The worker thread cancels the alarm after posting the notification.
        waitFor("the first alarm's end", () -> alarms().isEmpty());

        // With TermsActivity in front, alarm 42 is shown as a dialog tagged dialog_tag instead.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        runAlarm(42, "画面の前のお知らせ");
        waitFor("the dialog", () -> terms.getSupportFragmentManager().findFragmentByTag("dialog_tag") != null);
        DialogFragment dialog = (DialogFragment) terms.getSupportFragmentManager().findFragmentByTag("dialog_tag");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
        Intent open = nextStarted();
        assertEquals(TicketDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("601", open.getStringExtra("strPushId"));
        // Showing the dialog posts no notification 42.
        assertNull(shadowOf(notifications()).getNotification(42));
        waitFor("the alarm's end", () -> alarms().isEmpty());
    }

    /**
     * Builds the data map from alternating keys and values; every caller here passes complete
     * pairs, since a dangling key would make keyValues[i + 1] throw.
     */
    private static RemoteMessage push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(data, null);
    }

    @Test
    public void pushesAreRoutedByRedirectPageKindAndPageId() {
        MyFirebaseInstanceService service = Robolectric.buildService(MyFirebaseInstanceService.class).create().get();
        // Before login the service posts nothing for a push.
        service.onMessageReceived(push("message", "m", "page_kind", "0", "page_id", "12"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        logIn("1001");
        // Each row holds the push, the screen its notification opens, and the path after
        // DETAIL_API (null when no URL is checked). A redirect like BP-9-1 opens the booking
        // calendar, and kinds 0 to 3 open the news, ticket, free page and stamp rally details. No
        // kind, page id 0 or unknown kind 9 all fall back to TopActivity.
        Object[][] cases = {
                {push("message", "予約", "redirect", "BP-9-1"), CalendarBookingActivity.class, null},
                {push("message", "お知らせ", "page_kind", "0", "page_id", "12", "push_id", "801"), NewsDetailActivity.class, "/newsdetail/id/12"},
                {push("message", "チケット", "page_kind", "1", "page_id", "7", "push_id", "802"), TicketDetailActivity.class, "/ticketdetail/id/7"},
                // A second push of one kind while the first is shown opens its own page.
                {push("message", "チケット2", "page_kind", "1", "page_id", "8", "push_id", "806"), TicketDetailActivity.class, "/ticketdetail/id/8"},
                {push("message", "クーポン", "page_kind", "2", "page_id", "4", "push_id", "803"), FreePageDetailActivity.class, "/freedetail/id/4"},
                {push("message", "スタンプ", "page_kind", "3", "page_id", "3", "push_id", "804"), StampRallyDetailActivity.class, "/stamprallydetail/id/3"},
                {push("message", "トップ"), TopActivity.class, null},
                {push("message", "トップ", "page_kind", "1", "page_id", "0"), TopActivity.class, null},
                {push("message", "トップ", "page_kind", "9", "page_id", "5"), TopActivity.class, null}};
        for (Object[] c : cases) {
            RemoteMessage message = (RemoteMessage) c[0];
            service.onMessageReceived(message);
            // Every push posts under notification id 1, so each case replaces the previous one and
            // reading id 1 gets the current push.
            Notification notification = shadowOf(notifications()).getNotification(1);
            assertEquals(message.getData().get("message"), shadowOf(notification).getContentText());
            Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(((Class<?>) c[1]).getName(), opened.getComponent().getClassName());
            if (c[2] != null) {
                assertEquals(DETAIL_API + c[2], opened.getStringExtra("strUrl"));
                assertEquals(message.getData().get("push_id"), opened.getStringExtra("strPushId"));
            }
        }

        // With a screen in front the push is a dialog that opens the same screen.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // With TermsActivity built, push 805 is shown as a dialog_tag dialog whose positive button
        // starts TicketDetailActivity with the push id.
        service.onMessageReceived(push("message", "チケット", "page_kind", "1", "page_id", "7", "push_id", "805"));
        idleFor(10);
        DialogFragment dialog = (DialogFragment) terms.getSupportFragmentManager().findFragmentByTag("dialog_tag");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
        Intent open = nextStarted();
        assertEquals(TicketDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("805", open.getStringExtra("strPushId"));
    }

    @Test
    public void aNewPushTokenIsStoredAndSentWithTheNextLogin() {
        MyFirebaseInstanceService service = Robolectric.buildService(MyFirebaseInstanceService.class).create().get();
        // onNewToken stores the token as the registration id at once; it reaches the server only
        // with the next login.
        service.onNewToken("token-4711");
        assertEquals("token-4711", CommonFunction.getRegistrationId(app));

        // NewsActivity's login path uses the cookie sync manager, so it is created before the
        // screen is built.
        android.webkit.CookieSyncManager.createInstance(app);
        logIn("1001");
        Robolectric.buildActivity(NewsActivity.class).setup();
        // The login made during NewsActivity's setup carries token-4711 together with user 1001.
        waitFor("the login with the token", () -> served("login", "token=token-4711", "user_id=1001") == 1);
    }

    @Test
    public void aPushOpenedLaunchReportsTheOpenAndShowsTheListThenItsDetailOnce() {
        android.webkit.CookieSyncManager.createInstance(app);
        logIn("1001");
        // A stored session cookie lets the list screens load without logging in first.
        CommonFunction.putCookieValue(app, "PHPSESSID", "launch-session");
        // Each row gives a page_kind, the list screen LoadActivity opens, the detail screen that
        // list opens, and the detail path placed before page id 77.
        Object[][] kinds = {{"0", NewsActivity.class, NewsDetailActivity.class, "/newsdetail/id/"},
                {"1", TicketActivity.class, TicketDetailActivity.class, "/ticketdetail/id/"},
                {"2", FreePageActivity.class, FreePageDetailActivity.class, "/freedetail/id/"}};
        // Push ids run 901, 902 and 903, one per row, so each open report can be told apart.
        int pushId = 900;
        for (Object[] kind : kinds) {
            String id = String.valueOf(++pushId);
            Bundle userInfo = new Bundle();
            userInfo.putString("push_id", id);
            userInfo.putString("page_kind", (String) kind[0]);
            userInfo.putString("page_id", "77");
            // Only create() runs: LoadActivity starts the list screen for the pushed kind and
            // reports the open with that push id.
            Robolectric.buildActivity(LoadActivity.class, new Intent(app, LoadActivity.class).putExtra("userInfo", userInfo)).create();
            Intent list = nextStarted();
            assertEquals(((Class<?>) kind[1]).getName(), list.getComponent().getClassName());
            waitFor("the open report", () -> served("updatepushopen", "push_id=" + id, "user_id=1001") == 1);

            // Built from the intent LoadActivity sent, the list starts the detail at the shop API
            // base plus the kind's path and 77. Built a second time from the same intent, it
            // starts nothing, so the detail opens only once.
            Robolectric.buildActivity((Class<? extends android.app.Activity>) kind[1], list).setup();
            Intent detail = nextStarted();
            assertEquals(((Class<?>) kind[2]).getName(), detail.getComponent().getClassName());
            assertEquals("https://admin.service.example/admin/html/user/shop/api" + kind[3] + "77", detail.getStringExtra("strUrl"));
            Robolectric.buildActivity((Class<? extends android.app.Activity>) kind[1], list).setup();
            assertNull(nextStarted());
            // The template download ends: the pushed page stays in front, Top is not opened.
            downloadDone();
            assertNull(nextStarted());
        }
        // A push with no page_id: once the download ends, LoadActivity goes on to TopActivity.
        Bundle noPageId = new Bundle();
        noPageId.putString("page_kind", "1");
        Robolectric.buildActivity(LoadActivity.class, new Intent(app, LoadActivity.class).putExtra("userInfo", noPageId)).create();
        downloadDone();
        assertEquals(TopActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private void downloadDone() {
        // Broadcasts the download-done command with one empty argument through the application,
        // then idles so receivers act before the next check.
        BeeBeaApplication.get(app).broadcastCommand(new String[]{DownloadCommand.CMD_DOWNLOAD_DONE}, new String[]{""});
        idleFor(10);
    }
}
