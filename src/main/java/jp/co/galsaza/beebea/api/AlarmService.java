package jp.co.galsaza.beebea.api;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.co.galsaza.beebea.BeeBeaApplication;
import jp.co.galsaza.beebea.R;

/**
 * Shows a scheduled message as a dialog in the current activity, or as a notification
 * when no activity is in the foreground.
 */
public class AlarmService extends IntentService {

    final static String TAG = AlarmService.class.getSimpleName();

    public AlarmService() {
        super(TAG);
    }

    /**
     * Start the alarm service
     *
     * @param context   the context used to start the AlarmService
     * @param time      the interval in milliseconds
     * @param alarmId   the id of the alarm
     * @param notifData the bundle containing the notification data
     */
    public static void startAlarm(Context context, long time, int alarmId, Bundle notifData) {
        // The extra keyed by R.string.extra holds the alarm id; stopAlarm builds the same intent
        // so that cancel matches this PendingIntent.
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra(context.getString(R.string.extra), alarmId);
        intent.putExtras(notifData);
        // alarmId is the request code, so each id has its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier alarm with the same id.
        PendingIntent pintent = PendingIntent.getService(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first run fires one interval from now and then repeats every interval.
        // onHandleIntent cancels it after the first run, so in practice it acts as a one-shot
        // alarm.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                + time, time, pintent);
    }

    /**
     * Stop the alarm service
     *
     * @param context the context used to stop the AlarmService
     * @param alarmId the id of the alarm
     */
    public static void stopAlarm(Context context, int alarmId) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra(context.getString(R.string.extra), alarmId);
        // cancel matches on component, request code and extras key, not on the notification
        // bundle, so the intent only needs the id extra.
        PendingIntent pintent = PendingIntent.getService(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pintent);
    }

    /**
     * Runs on the IntentService worker thread. The bundle must carry the url, message, push id and
     * the activity class name written by the caller of startAlarm.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // id of the alarm
        int alarmId = intent.getIntExtra(getString(R.string.extra), 0);

        // get the notification data
        Bundle crntBundle = intent.getExtras();

        // get the necessary notification data
        String extraurl = crntBundle.getString(getString(R.string.extra_url));
        String extramsg = crntBundle.getString(getString(R.string.extra_msg));
        // This key is a literal, not a string resource, and it must match the key the caller put
        // in the bundle.
        String extraPushId = crntBundle.getString("strPushId");

        // If the class name is missing or unknown, nothing is shown, but the alarm is still
        // cancelled below.
        try {
            // Get the class using the class name of the activity
            Class<?> crntActivity = Class.forName(crntBundle.getString(getString(R.string.extra_classname)));
            // Define the intent to be sent
            Intent intentNotif = new Intent(AlarmService.this, crntActivity);

            // Put the necessary data
            intentNotif.putExtra("strUrl", extraurl);
            intentNotif.putExtra("strPushId", extraPushId);

            // A non-null current activity counts as foreground. Otherwise the message goes to the
            // notification shade.
            if (isActivityForeGround()) {
                // show the dialog through the currently open activity
                BeeBeaApplication application = BeeBeaApplication.get(getApplicationContext());
                // This is called from the worker thread, so showDialog has to post to the UI
                // thread itself.
                application.getCurrentActivity().showDialog(extramsg, intentNotif);
            } else {
                // define the pending intent passed to the notification
                PendingIntent pintent = PendingIntent.getActivity(AlarmService.this,
                        alarmId, intentNotif, PendingIntent.FLAG_CANCEL_CURRENT);
                // show the notification
                Notification.Builder notifBuilder = new Notification.Builder(AlarmService.this)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(extramsg)
                        .setTicker(extramsg)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(pintent)
                        .setAutoCancel(true);

                // Sound and vibration are set on the built Notification rather than on the
                // builder. The pattern is alternating off/on milliseconds: wait 0, buzz 200, pause
                // 100, buzz 200, pause 100, buzz 200.
                Notification notif = notifBuilder.build();
                notif.defaults |= Notification.DEFAULT_SOUND;
                notif.vibrate = new long[]{0, 200, 100, 200, 100, 200};

                // Posting with the same alarmId replaces an earlier notification for that alarm
                // instead of stacking another one.
                NotificationManager nmngr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // alarm id is the unique identifier for the notification
                nmngr.notify(alarmId, notif);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // stop the alarm
        AlarmService.stopAlarm(AlarmService.this, alarmId);
    }

    /**
     * method to check if an activity of this application is on the foreground
     *
     * @return isActive  true if active, false otherwise
     */
    private boolean isActivityForeGround() {
        // get the BeeBeaApplication object
        BeeBeaApplication application = BeeBeaApplication.get(this);
        // if the activity is not null, the activity is active
        return application.getCurrentActivity() != null;
    }
}
