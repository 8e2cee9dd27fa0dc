package jp.co.galsaza.beebea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
        Intent monitor = shadowOf(app).getNextStartedService();
        Intent range = shadowOf(app).getNextStartedService();
        assertEquals(BgScanService.class.getName(), monitor.getComponent().getClassName());
        assertEquals(BgScanService.CMD_START_MONITOR, monitor.getIntExtra(BgScanService.KEY_CMD, 0));
        assertEquals(BgScanService.CMD_START_RANGE, range.getIntExtra(BgScanService.KEY_CMD, 0));
        System.out.println("application started: " + app.getClass().getSimpleName() + ", beacon monitoring started");

        grantPermissions();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("screen reached: " + splash.getClass().getSimpleName());
        idleFor(Constants.SPLASH_TIME);
        Intent toLoad = nextStarted();
        assertEquals(LoadActivity.class.getName(), toLoad.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        LoadActivity load = Robolectric.buildActivity(LoadActivity.class, toLoad).setup().get();
        System.out.println("screen reached: " + load.getClass().getSimpleName());
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);

        Intent next = waitForStarted("the screen after LoadActivity");
        assertEquals(SelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2026-12-01 09:00:00", TemplatePrefs.getTemplatePrefs(app).getUpdateDate());
        System.out.println("screen reached: " + Robolectric.buildActivity(SelectActivity.class, next).setup().get().getClass().getSimpleName());
    }
}
