package jp.co.galsaza.beebea;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * What every app test shares: the shop server stand-in is up (the build starts it), Picasso starts
 * afresh, and waiting lets the main looper run while real background threads finish.
 */
public abstract class AppTest {
    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        // Each test starts from a clean slate.
        app = RuntimeEnvironment.getApplication();
        // As in a new process, no screen is in front (the application keeps it in a static).
        BeeBeaApplication.get(app).setCurrentActivity(null);
        // Clearing Picasso's static singleton makes the next Picasso.with build a new instance for
        // this test's application.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // A debounced click posts its re-enabling; a test that ends before that runs would leave
        // every bound button disabled for the next one.
        Field clicksEnabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        clicksEnabled.setAccessible(true);
        clicksEnabled.set(null, true);
        waitForServer();
    }

    private static void waitForServer() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) fail("the shop server stand-in is not listening on 127.0.0.1:443");
                Thread.sleep(200);
            }
        }
    }

    /** Stores the user as the app does after a takeover or a registration. */
    protected void logIn(String userId) {
        CommonFunction.setUserId(app, userId);
        CommonFunction.setUserLoggedIn(app, userId);
    }

    /** What the shop server stand-in has answered so far, one "op {params}" line a call. */
    protected static String serverLog() {
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL("https://admin.service.example/stub/log").openStream(), "UTF-8")) {
            // The "\A" delimiter reads the whole body as one token; an empty body throws.
            return in.useDelimiter("\\A").next();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** How many calls of the operation the server has answered whose parameters hold every part. */
    protected static long served(String op, String... parts) {
        // An entry counts when it starts with op and a space and contains every part. With no
        // parts given, every call of op counts.
        return Arrays.stream(serverLog().split("\",\"")).map(e -> e.replace("[\"", ""))
                .filter(e -> e.startsWith(op + " ") && Arrays.stream(parts).allMatch(e::contains)).count();
    }

    /** The URL the screen's WebView loaded last. */
    protected static String lastUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Runs the main looper, moving the clock on a little each time (Picasso delivers in timed
     * batches), until the condition holds; background threads go on meanwhile.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The limit is 15 s of wall time. Each round moves the looper clock 50 ms, then sleeps 50
        // ms of real time so background threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idleFor(50);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next activity the app started, passing over the system's permission requests. */
    protected Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Permission request screens started by the system are skipped, so callers see only the
        // app's own screens.
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    protected Intent waitForStarted(String what) {
        Intent[] started = new Intent[1];
        // The one-element array carries the intent out of the lambda.
        waitFor(what, () -> (started[0] = nextStarted()) != null);
        return started[0];
    }

    protected static void idleFor(long millis) {
        // This moves the paused main looper's clock on and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
