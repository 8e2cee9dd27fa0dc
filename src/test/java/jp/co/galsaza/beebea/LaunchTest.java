/*
 * Follows a cold start as Android performs it. Creating the application queues two BgScanService
 * commands, SplashActivity waits SPLASH_TIME and starts LoadActivity, and LoadActivity starts
 * DownloadService. When the download ends, a new user is sent to SelectActivity. The shadow
 * framework only records started services and activities, so the test builds each next component
 * from the recorded intent. The second test checks that, with the storage permission rationale,
 * SplashActivity moves on once and only after a granting answer.
 */
package jp.co.galsaza.beebea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.galsaza.beebea.api.DownloadService;
import jp.co.galsaza.beebea.template.TemplatePrefs;

/**
 * The app as Android starts it: the application, then the launcher SplashActivity, followed to the
 * first screen a new user sees. Each screen reached is printed (this is the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    @Test
    public void launchLeadsANewUserFromSplashThroughLoadToSelect() {
        // The two starts are read in the order the application queued them: monitor first, then
        // range.
        Intent monitor = shadowOf(app).getNextStartedService();
        Intent range = shadowOf(app).getNextStartedService();
        assertEquals(BgScanService.class.getName(), monitor.getComponent().getClassName());
        assertEquals(BgScanService.CMD_START_MONITOR, monitor.getIntExtra(BgScanService.KEY_CMD, 0));
        assertEquals(BgScanService.CMD_START_RANGE, range.getIntExtra(BgScanService.KEY_CMD, 0));
        System.out.println("application started: " + app.getClass().getSimpleName() + ", beacon monitoring started");

        // With permissions granted up front, SplashActivity shows no rationale and goes straight
        // to its timer.
        grantPermissions();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("screen reached: " + splash.getClass().getSimpleName());
        // After SPLASH_TIME the splash starts LoadActivity and finishes itself.
        idleFor(Constants.SPLASH_TIME);
        Intent toLoad = nextStarted();
        assertEquals(LoadActivity.class.getName(), toLoad.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        LoadActivity load = Robolectric.buildActivity(LoadActivity.class, toLoad).setup().get();
        System.out.println("screen reached: " + load.getClass().getSimpleName());
        // DownloadService is only recorded as started, so here it is created and its command run
        // with the recorded intent.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);

        // The next screen starts only after the download has completed, so the test waits for it.
        Intent next = waitForStarted("the screen after LoadActivity");
        assertEquals(SelectActivity.class.getName(), next.getComponent().getClassName());
        // The template's update date is stored from the downloaded data before SelectActivity
        // opens.
        assertEquals("2026-12-01 09:00:00", TemplatePrefs.getTemplatePrefs(app).getUpdateDate());
        System.out.println("screen reached: " + Robolectric.buildActivity(SelectActivity.class, next).setup().get().getClass().getSimpleName());
    }

    @Test
    public void aUserWhoAcceptsTheRationaleGoesOnOnceOnlyAfterTheAnswer() {
        // With the rationale flag set, the splash shows its rationale dialog after answering the
        // first request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The user answers the system's request made in onCreate, then sees the rationale.
        shadowOf(splash).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A denial shows the rationale again.
        answer(splash, acceptRationale(splash), PackageManager.PERMISSION_DENIED);
        // A grant after the earlier denial lets the splash start LoadActivity; a second
        // SPLASH_TIME idle shows it does so only once.
        answer(splash, acceptRationale(splash), PackageManager.PERMISSION_GRANTED);
        idleFor(Constants.SPLASH_TIME);
        assertEquals(LoadActivity.class.getName(), nextStarted().getComponent().getClassName());
        idleFor(Constants.SPLASH_TIME);
        assertNull(nextStarted());
    }

    /** Presses OK on the rationale: the permissions are asked for, and nothing goes on meanwhile. */
    private Intent acceptRationale(SplashActivity splash) {
        idleFor(10);
        DialogFragment rationale = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("dialog_permission");
        ((AlertDialog) rationale.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // A full SPLASH_TIME idle while the request is open must start nothing.
        idleFor(Constants.SPLASH_TIME);
        assertNull(nextStarted());
        return request;
    }

    private void answer(SplashActivity splash, Intent request, int result) {
        // Answers in the extras the platform's permission request returns, with the same result
        // for both storage permissions.
        shadowOf(splash).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
    }
}
