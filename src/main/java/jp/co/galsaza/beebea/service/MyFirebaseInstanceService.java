/*
 * Handles Firebase Cloud Messaging for the app. onMessageReceived reads a data payload, drops it
 * when no user id is stored, and otherwise picks a target screen from the redirect, page_kind and
 * page_id keys. Each push then becomes either a system notification, when the application reports
 * no current activity, or a dialog in that current activity carrying an Intent to the target
 * screen. The detail routes build a page URL from page_id and pass it, with the push id, as Intent
 * extras. Every notification is posted with id 1 through the shared mNotificationManager field,
 * and onNewToken stores each refreshed registration token.
 */
package jp.co.galsaza.beebea.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;

import jp.co.galsaza.beebea.BaseActivity;
import jp.co.galsaza.beebea.BeeBeaApplication;
import jp.co.galsaza.beebea.CalendarBookingActivity;
import jp.co.galsaza.beebea.CommonFunction;
import jp.co.galsaza.beebea.FreePageDetailActivity;
import jp.co.galsaza.beebea.NewsDetailActivity;
import jp.co.galsaza.beebea.R;
import jp.co.galsaza.beebea.StampRallyDetailActivity;
import jp.co.galsaza.beebea.TicketDetailActivity;
import jp.co.galsaza.beebea.TopActivity;

public class MyFirebaseInstanceService extends FirebaseMessagingService {

    /**
     * The system creates the service through a public no-argument constructor.
     */
    public MyFirebaseInstanceService() {
    }

    private final String TAG = "MyFirebase";
    /**
     * Reassigned from getSystemService at the start of each send method and read only within that
     * call.
     */
    private NotificationManager mNotificationManager;
    String CHANNEL_ID = "my_channel_01";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // Without a stored user id the push is ignored: no notification, no dialog, and the
            // notification-payload log below is skipped too.
            String userID = CommonFunction.getUserId(this);
            if (TextUtils.isEmpty(userID)) return;
            Application app = this.getApplication();
            // The flag is set before routing, so it is true for every accepted data push, whether
            // it ends as a notification or as a dialog.
            if ( app != null && app instanceof BeeBeaApplication) {
                ((BeeBeaApplication) app).setOpenAppByPush(true);
            }
            // Each key the payload lacks comes back as null. The checks below handle a null
            // redirect, page_kind or page_id, while message and push_id may stay null.
            String push_id = remoteMessage.getData().get("push_id");
            String page_id = remoteMessage.getData().get("page_id");
            String page_kind = remoteMessage.getData().get("page_kind");
            String redirect  = remoteMessage.getData().get("redirect");
            String message = remoteMessage.getData().get("message");


            Log.d(TAG, "PushId " + push_id + " pagekind " + page_kind  + " redirect " + redirect);

            // The redirect check runs first, so a matching redirect wins over any page_kind or
            // page_id in the same payload and always targets CalendarBookingActivity.
            if (redirect != null && redirect.equals("BP-9-1")) {
                if(!this.isActivityForeGround()) {
                    sendNotificationBooking(message);
                } else {
                    Intent intent = new Intent(this, CalendarBookingActivity.class);
                    this.showDialogInAssociatedActivity(message, intent);
                }
                return;
            }
            if (page_kind == null) {
                this.showTopPage(message);
                return;
            }
            // Example: page_kind "1" with page_id "0", or with no page_id, goes to the top page,
            // not to the ticket detail.
            if (page_id == null || page_id.equals("0")) {
                this.showTopPage(message);
                return;
            }

            // These are exact string matches: "2" free page, "1" ticket, "0" news, "3" stamp
            // rally. A value such as "7" or " 1" falls through to the top page below.
            if (page_kind.equals("2")) {
                this.showDetailFree(page_id, message, push_id);
                return;
            }
            if (page_kind.equals("1")) {
                this.showDetailTicket(page_id, message, push_id);
                return;
            }
            if (page_kind.equals("0")) {
                this.showDetailNews(page_id, message, push_id);
                return;
            }

            if (page_kind.equals("3")) {
                this.showDetailStampRally(page_id, message, push_id);
                return;
            }

            // This path does not return, so for an unknown page_kind the notification-payload
            // check below also runs; every other data path returns before it.
            this.showTopPage(message);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * In the background this posts the plain top-page notification; in the foreground it hands the
     * current activity a dialog with a TopActivity intent.
     */
    private void showTopPage(String message) {

        if (!this.isActivityForeGround() ) {
            sendNotification(message );
        } else {
            Intent intent = new Intent(this, TopActivity.class);
            this.showDialogInAssociatedActivity(message, intent);
        }
    }

    /**
     * Foreground here means only that the application holds a current activity.
     */
    private boolean isActivityForeGround() {
        BeeBeaApplication app = BeeBeaApplication.get(this);
        return app.getCurrentActivity() != null;
    }

    private void showDialogInAssociatedActivity(String msg, Intent intent) {

        // Only called after isActivityForeGround returned true, but the current activity is read
        // again and could have become null in between: then the push becomes a notification.
        BaseActivity activity = BeeBeaApplication.get(this).getCurrentActivity();
        if (activity != null) {
            activity.showDialog(msg, intent);
        } else {
            sendNotification(msg, intent);
        }
    }

    /**
     * Example: page_id "12" gives the API base followed by /stamprallydetail/id/12; the empty "%s"
     * argument adds nothing. A null page_id cannot reach here, because onMessageReceived sends
     * that case to the top page.
     */
    private void showDetailStampRally(String pageid, String message, String push_id) {
        String strUrlAPI, strUrlKind, strUrl;
        strUrlAPI = "https://admin.service.example/admin/html/user/30_cpwnddflli/api";
        strUrlKind = "/stamprallydetail";
        strUrl = String.format(Locale.US, "%s%s%s%s%s", strUrlAPI, strUrlKind, "", "/id/", pageid);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("url_stamprally_detail", strUrl);
        editor.putInt("flag_show_stampralldetail", 1);
        editor.putInt("tabbar_index", 3);

        Intent intent = new Intent(this, StampRallyDetailActivity.class);
        // The notification path and the dialog path both carry these extras. strPushId is null
        // when the payload had no push_id.
        intent.putExtra("strUrl", strUrl);
        intent.putExtra("strPushId", push_id);
        if(!isActivityForeGround() ) {
            sendNotification(message, intent);
        } else {
            this.showDialogInAssociatedActivity(message, intent);
        }
    }

    /**
     * Same flow as showDetailStampRally, with the /ticketdetail path and TicketDetailActivity as
     * the target.
     */
    private void showDetailTicket(String pageid, String message, String push_id) {
        String strUrlAPI, strUrlKind, strUrl;
        strUrlAPI = "https://admin.service.example/admin/html/user/30_cpwnddflli/api";
        strUrlKind = "/ticketdetail";
        strUrl = String.format(Locale.US, "%s%s%s%s%s", strUrlAPI, strUrlKind, "", "/id/", pageid);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("url_ticket_detail", strUrl);
        editor.putInt("flag_show_tickdetail", 1);
        editor.putInt("tabbar_index", 1);

        Intent intent = new Intent(this, TicketDetailActivity.class);
        intent.putExtra("strUrl", strUrl);
        intent.putExtra("strPushId", push_id);
        if(!isActivityForeGround() ) {
            sendNotification(message, intent);
        } else {
            this.showDialogInAssociatedActivity(message, intent);
        }
    }

    /**
     * Same flow as showDetailStampRally, with the /newsdetail path and NewsDetailActivity as the
     * target.
     */
    private void showDetailNews(String pageid, String message, String push_id) {
        String strUrlAPI, strUrlKind, strUrl;
        strUrlAPI = "https://admin.service.example/admin/html/user/30_cpwnddflli/api";
        strUrlKind = "/newsdetail";
        strUrl = String.format(Locale.US, "%s%s%s%s%s", strUrlAPI, strUrlKind, "", "/id/", pageid);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("url_news_detail", strUrl);
        editor.putInt("flag_show_newsdetail", 1);
        editor.putInt("tabbar_index", 2);

        Intent intent = new Intent(this, NewsDetailActivity.class);
        intent.putExtra("strUrl", strUrl);
        intent.putExtra("strPushId", push_id);
        if(!isActivityForeGround() ) {
            sendNotification(message, intent);
        } else {
            this.showDialogInAssociatedActivity(message, intent);
        }
    }

    /**
     * Posts the booking notification on its own channel, beebea_chanel1. A tap opens
     * CalendarBookingActivity with no extras and without the CLEAR_TOP flag used for the detail
     * screens.
     */
    private void sendNotificationBooking(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, CalendarBookingActivity.class);
        String channelId = "beebea_chanel1";
        String channelName = "channel_name";
        // Channels exist only from API 26. Creating a channel whose id already exists does not
        // reset the user's settings for it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        PendingIntent contentIntent;
        // From API 31 a PendingIntent must state mutability, so the immutable flag is added there
        // to cancel-current.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
             // All three send methods use request code 2 with FLAG_CANCEL_CURRENT. A new
             // PendingIntent for the same activity therefore cancels the earlier one instead of
             // reusing it with its old extras.
             contentIntent = PendingIntent.getActivity(this, 2, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
       } else {
            contentIntent = PendingIntent.getActivity(this, 2, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // A null message becomes "" for the content text.
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(msg)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg == null ? "" : msg)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        // These notification-level sound and vibration settings apply only below API 26; from API
        // 26 on, the channel decides.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.vibrate = new long[]{0,200 ,100 ,200,100,200};

        // Id 1 is shared by all three send methods, so each new notification replaces the one
        // before it, whatever its channel or target.
        mNotificationManager.notify(1, notification);
    }

    /**
     * Same flow as showDetailStampRally, with the /freedetail path and FreePageDetailActivity as
     * the target.
     */
    private void showDetailFree(String pageid, String message, String push_id) {
        String strUrlAPI, strUrlKind, strUrl;
        strUrlAPI = "https://admin.service.example/admin/html/user/30_cpwnddflli/api";
        strUrlKind = "/freedetail";
        strUrl = String.format(Locale.US, "%s%s%s%s%s", strUrlAPI, strUrlKind, "", "/id/", pageid);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("url_free_detail", strUrl);
        editor.putInt("flag_show_freedetail", 1);
        editor.putInt("tabbar_index", 0);

        Intent intent = new Intent(this, FreePageDetailActivity.class);
        intent.putExtra("strUrl", strUrl);
        intent.putExtra("strPushId", push_id);
        if(!isActivityForeGround() ) {
            sendNotification(message, intent);
        } else {
            this.showDialogInAssociatedActivity(message, intent);
        }

    }

    /**
     * Top-page notification on channel beebea_chanel2; a tap opens TopActivity with no extras.
     */
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, TopActivity.class);
        String channelId = "beebea_chanel2";
        String channelName = "channel_name";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(this, 2, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 2, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        }

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(msg)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg == null ? "" : msg)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.vibrate = new long[]{0,200 ,100 ,200,100,200};

        mNotificationManager.notify(1, notification);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    private void sendNotification(String message, Intent newIntent) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Detail screens, and the dialog path's fallback, post on their own channel,
        // beebea_chanel3.
        String channelId = "beebea_chanel3";
        String channelName = "channel_name";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // This changes the caller's Intent. If the target activity is already in the task, the
        // activities above it are closed and it receives the new intent.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(this, 2, newIntent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 2, newIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        }

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message == null ? "" : message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.vibrate = new long[]{0,200 ,100 ,200,100,200};

        mNotificationManager.notify(1, notification);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        CommonFunction.storeRegistrationId(this, token);
     }
}
