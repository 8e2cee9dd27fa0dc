/*
 * Runs the account flows end to end on Robolectric against the local server that AppTest waits
 * for. Most tests start a screen or the download service, drive its views, then wait on the main
 * looper until broadcasts, dialogs or started activities appear. Results are read back through
 * CommonFunction, TemplatePrefs and the server's call log, and each test starts from the app state
 * Robolectric provides.
 */
package jp.co.galsaza.beebea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.galsaza.beebea.api.DownloadCommand;
import jp.co.galsaza.beebea.api.DownloadService;
import jp.co.galsaza.beebea.template.Template;
import jp.co.galsaza.beebea.template.TemplatePrefs;
import jp.co.galsaza.beebea.utils.ZipUtils;

/** Launch, template download, select, takeover and registration, each from its start. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTest {

    @Test
    public void onCreateMovesOldPreferencesOverEmptiesThemAndAddsTheShortcutOnce() {
        // Seeds the old preference files. Application onCreate must copy the user fields and the
        // session cookie into current storage, empty both old files and broadcast exactly one
        // install-shortcut intent.
        app.getSharedPreferences("data_user", Context.MODE_PRIVATE).edit()
                .putString("id", "1002").putString("user_name", "佐藤太郎").putString("userLoggedIn", "1002").commit();
        app.getSharedPreferences("cookie", Context.MODE_PRIVATE).edit().putString("PHPSESSID", "old-session").commit();

        app.onCreate();

        assertEquals("1002", CommonFunction.getUserId(app));
        assertEquals("佐藤太郎", CommonFunction.getUserName(app));
        assertEquals("1002", CommonFunction.getUserLoggedIn(app));
        assertEquals("old-session", CommonFunction.getCookieValue(app, "PHPSESSID", ""));
        assertTrue(app.getSharedPreferences("data_user", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(app.getSharedPreferences("cookie", Context.MODE_PRIVATE).getAll().isEmpty());
        long shortcuts = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
        assertEquals(1, shortcuts);
    }

    /**
     * Collects every download broadcast in arrival order until one of three final ones appears:
     * done, template error, or need-download false. Unregistering afterwards keeps a later run
     * from also receiving into this list.
     */
    private List<Intent> runDownloadService() {
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(BeeBeaApplication.ACTION_SERVICE_DOWNLOAD));
        // Flags 0 and start id 1 make a single plain start.
        Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        waitFor("the download's last broadcast", () -> received.stream().anyMatch(i -> i.hasExtra(DownloadCommand.CMD_DOWNLOAD_DONE)
                || i.hasExtra(DownloadCommand.CMD_GET_TEMPLATE_ERROR)
                || "false".equals(i.getStringExtra(DownloadCommand.CMD_IS_NEED_DOWNLOAD))));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return received;
    }

    @Test
    public void templateIsDownloadedWithItsImagesOnceAndNotAgainForTheSameDate() {
        // A first run reports that a download is needed, then done, and the splash file exists. A
        // second run with the template unchanged sends a single need-download false and nothing
        // else.
        List<Intent> first = runDownloadService();
        assertEquals("true", first.get(0).getStringExtra(DownloadCommand.CMD_IS_NEED_DOWNLOAD));
        assertTrue(first.get(1).hasExtra(DownloadCommand.CMD_DOWNLOAD_DONE));
        Template template = TemplatePrefs.getTemplatePrefs(app);
        assertEquals(Constants.DESTINATIONAL_FOLDER_PATH + "/splash.png", template.getAppSplashImage());
        assertTrue(new File(template.getAppSplashImage()).isFile());
        assertEquals("#FFF8E1", template.getAppHeaderBackgroundColor());

        List<Intent> second = runDownloadService();
        assertEquals(1, second.size());
        assertEquals("false", second.get(0).getStringExtra(DownloadCommand.CMD_IS_NEED_DOWNLOAD));
    }

    @Test
    public void aFailedImageDownloadIsTheErrorAndTheNextLaunchDownloadsAgain() {
        // images.zip can't be written while a folder stands in its place.
        File zip = new File(ZipUtils.getDestinationZipFiles());
        // Removing any existing zip first lets mkdirs create a directory at that path, with a file
        // inside, so the download cannot write the archive there.
        zip.delete();
        File blocker = new File(zip, "blocker");
        assertTrue(blocker.mkdirs());
        List<Intent> failed = runDownloadService();
        assertTrue(failed.get(1).hasExtra(DownloadCommand.CMD_GET_TEMPLATE_ERROR));
        // The failed run must not record the update date, so the third run again reports that a
        // download is needed.
        assertNotEquals("2026-12-01 09:00:00", TemplatePrefs.getTemplatePrefs(app).getUpdateDate());

        // The directory can only be deleted once it is empty, so the blocker goes first and the
        // short-circuit skips the second delete if that fails.
        assertTrue(blocker.delete() && zip.delete());
        List<Intent> again = runDownloadService();
        assertEquals("true", again.get(0).getStringExtra(DownloadCommand.CMD_IS_NEED_DOWNLOAD));
        assertTrue(again.get(1).hasExtra(DownloadCommand.CMD_DOWNLOAD_DONE));
    }

    /**
     * With a user stored, a template error broadcast must show the error toast, start TopActivity
     * and finish the load screen. idleFor lets the main looper deliver the broadcast.
     */
    @Test
    public void loadActivityTellsOfATemplateErrorAndGoesOnToTopForAUser() {
        logIn("1001");
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        // What DownloadService broadcasts when the server fails it.
        BeeBeaApplication.get(app).broadcastCommand(new String[]{DownloadCommand.CMD_GET_TEMPLATE_ERROR}, new String[]{""});
        idleFor(10);

        assertEquals(app.getString(R.string.msg_template_error), ShadowToast.getTextOfLatestToast());
        assertEquals(TopActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(load.isFinishing());
    }

    /**
     * With no template images, both buttons get their bundled drawables stretched with FIT_XY. The
     * privacy link opens a browser view, takeover opens its screen and finishes select, and
     * registration opens its own screen.
     */
    @Test
    public void selectShowsFallbackButtonsWithoutTemplateImagesAndEachButtonOpensItsScreen() {
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        ImageButton takeover = select.findViewById(R.id.imbTakeover);
        ImageButton registration = select.findViewById(R.id.imbRegistration);
        waitFor("the fallback images", () -> takeover.getDrawable() != null && registration.getDrawable() != null);
        assertEquals(R.drawable.btn_takeover, shadowOf(takeover.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.btn_registration, shadowOf(registration.getDrawable()).getCreatedFromResId());
        assertEquals(ImageView.ScaleType.FIT_XY, takeover.getScaleType());

        select.findViewById(R.id.tv_url).performClick();
        Intent privacy = nextStarted();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://www.sample-app.example/privacy_app.html", privacy.getDataString());
        // Running the looper briefly lets the debounced click listener re-enable clicks before the
        // next button is pressed.
        idleFor(10);
        takeover.performClick();
        assertEquals(TakeoverActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(select.isFinishing());
        idleFor(10);
        registration.performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void selectShowsTheTemplateImagesOnceDownloaded() {
        // After a download, the takeover button shows a bitmap from the template files and no
        // longer uses FIT_XY.
        runDownloadService();
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        ImageButton takeover = select.findViewById(R.id.imbTakeover);
        waitFor("the template image", () -> takeover.getDrawable() instanceof BitmapDrawable);
        assertNotEquals(ImageView.ScaleType.FIT_XY, takeover.getScaleType());
    }

    private AlertDialog waitForDialog(AlertDialog previous) {
        // Waits for a latest dialog different from previous; passing null accepts any dialog.
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fills the email and password fields of a fresh takeover screen and presses its button.
     */
    private TakeoverActivity takeover(String email, String password) {
        TakeoverActivity activity = Robolectric.buildActivity(TakeoverActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.imbTakeover).performClick();
        return activity;
    }

    @Test
    public void takeoverOfARightPairStoresTheUserAfterConfirmationAndOpensTop() {
        takeover("hanako@example.com", "hanako123");
        AlertDialog confirm = waitForDialog(null);
        assertEquals(app.getString(R.string.title_takeover_message), shadowOf(confirm).getMessage());
        // The user id stays empty until the confirmation is accepted.
        assertEquals("", CommonFunction.getUserId(app));

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
        assertEquals("1001", CommonFunction.getUserId(app));
        assertEquals("1001", CommonFunction.getUserLoggedIn(app));
        assertEquals(TopActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void takeoverOnADeviceHoldingAnotherUsersSessionLogsTheNewUserIn() {
        // User 1002 has a server session on this device.
        logIn("1002");
        // Setting the points to 0 makes the change after TopActivity's login visible. The wait
        // then requires both a session cookie and a new point value.
        CommonFunction.setPosessionPoint(app, "0");
        Robolectric.buildActivity(TopActivity.class).setup().get().finish();
        waitFor("1002's session and points", () -> CommonFunction.getCookieValue(app, "PHPSESSID", "").length() > 0
                && !"0".equals(CommonFunction.getPosessionPoint(app)));
        while (nextStarted() != null) ;
        long logins = served("login", "user_id=1001");

        takeover("hanako@example.com", "hanako123");
        waitForDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
        // TopActivity is built from the intent the takeover started. The test then waits for
        // exactly one more server login for 1001 and a point balance of 500.
        Robolectric.buildActivity(TopActivity.class, waitForStarted("the top screen")).setup();
        waitFor("1001's login and points", () -> served("login", "user_id=1001") == logins + 1
                && "500".equals(CommonFunction.getPosessionPoint(app)));
    }

    @Test
    public void takeoverTellsOfAnEmptyFieldAndOfARefusedPairAndStoresNothing() {
        // An empty password and a refused pair both give the same message. The second dialog must
        // differ from the first, and no user id is stored.
        String error = app.getString(R.string.msg_takeover_email_password_error);
        takeover("hanako@example.com", "");
        AlertDialog empty = waitForDialog(null);
        assertEquals(error, shadowOf(empty).getMessage());

        takeover("hanako@example.com", "wrong");
        AlertDialog refused = waitForDialog(empty);
        assertEquals(error, shadowOf(refused).getMessage());
        assertEquals("", CommonFunction.getUserId(app));
        assertEquals("", CommonFunction.getUserLoggedIn(app));
    }

    /**
     * Fills a fresh registration screen, picks the age and sex spinner positions, and presses
     * register.
     */
    private RegisterActivity register(String name, int age, int sex) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etUserName)).setText(name);
        ((Spinner) activity.findViewById(R.id.spAge)).setSelection(age);
        ((Spinner) activity.findViewById(R.id.spSex)).setSelection(sex);
        activity.findViewById(R.id.imbRegistration).performClick();
        return activity;
    }

    @Test
    public void registrationCreatesTheUserOnTheServerStoresItAndOpensTop() {
        register("高橋さくら", 2, 2);
        Intent top = waitForStarted("the top screen");
        assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
        String id = CommonFunction.getUserId(app);
        // The new id must be above 1003. Age position 2 is stored as 2 and sex position 2 is
        // stored as 1.
        assertTrue(Integer.parseInt(id) > 1003);
        assertEquals(id, CommonFunction.getUserLoggedIn(app));
        assertEquals("高橋さくら", CommonFunction.getUserName(app));
        assertEquals("2", CommonFunction.getAge(app));
        assertEquals("1", CommonFunction.getSex(app));
    }

    @Test
    public void registrationWithAMissingChoiceTellsSoAndSendsNothing() {
        // Sex position 0 gives the sex error, and an empty name gives the name error. The
        // half-second idle gives any request time to reach the server before its register count is
        // compared.
        long registrationsBefore = served("register");
        register("高橋さくら", 3, 0);
        assertEquals(app.getString(R.string.msg_register_sex_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        register("", 3, 1);
        assertEquals(app.getString(R.string.msg_register_name_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        idleFor(500);
        assertEquals(registrationsBefore, served("register"));
        assertFalse(CommonFunction.getUserId(app).length() > 0);
    }
}
