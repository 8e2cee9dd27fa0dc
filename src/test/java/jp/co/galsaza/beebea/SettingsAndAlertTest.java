/*
 * Covers the settings screen and the alert shown for a reply that isn't JSON. The settings test
 * stores profile values and checks how they are shown. It then runs the camera flow: it catches
 * the capture intent, writes a 400×300 PNG to CameraUtils.DEFAULT_MEDIA_PATH and returns
 * RESULT_OK. Finally it waits for the server's image URL and checks a cached 200×150 icon. The
 * alert test runs an AsyncHttpRequest against a page that answers HTML, with a security manager
 * that turns the process exit into a SecurityException, and then inspects the alert screen that
 * was started.
 */
package jp.co.galsaza.beebea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;

/** Settings (profile and user image upload) and the alert for a fatal reply. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndAlertTest extends AppTest {

    @Test
    public void settingsShowsTheProfileAndUploadsATakenPhotoWhoseServerImageIsShown() throws Exception {
        logIn("1003");
        CommonFunction.setUserName(app, "鈴木一郎");
        // Stored age "4" and sex "0" are expected to appear as the age and sex labels asserted
        // below.
        CommonFunction.setAge(app, "4");
        CommonFunction.setSex(app, "0");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("鈴木一郎", ((TextView) settings.findViewById(R.id.txtSettingName)).getText().toString());
        assertEquals("40代", ((TextView) settings.findViewById(R.id.txtSettingAge)).getText().toString());
        assertEquals("男性", ((TextView) settings.findViewById(R.id.txtSettingSex)).getText().toString());

        // The photo button must start the image-capture intent. That intent is later passed back
        // as the request in receiveResult.
        settings.findViewById(R.id.btnTakePhoto).performClick();
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes its photo where the intent asked.
        try (FileOutputStream out = new FileOutputStream(CameraUtils.DEFAULT_MEDIA_PATH)) {
            // The icon cached later is 200×150, half of each side of this 400×300 photo.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result data is null, so the photo can only be read from the file written above.
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);

        // The server's image URL starts with the uploads path followed by the user id 1003 and an
        // underscore.
        waitFor("the uploaded image's URL", () -> CommonFunction.getUserImg(app) != null
                && CommonFunction.getUserImg(app).startsWith("https://admin.service.example/uploads/1003_"));
        Bitmap icon = BitmapFactory.decodeFile(new File(settings.getCacheDir(), "user_icon.png").getPath());
        assertEquals(200, icon.getWidth());
        assertEquals(150, icon.getHeight());
        ImageView userImage = settings.findViewById(R.id.imgUser);
        // Waits until the header holds a bitmap 200 wide, the same width as the uploaded icon.
        waitFor("the server's image in the header", () -> userImage.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) userImage.getDrawable()).getBitmap().getWidth() == 200);

        // A cached file that can't be read sends nothing and keeps the image.
        String shown = CommonFunction.getUserImg(app);
        // The file name points at nothing in the cache, for the same user as above.
        AsyncIconPostRequest missing = new AsyncIconPostRequest(settings, "missing.png", "1003", null);
        missing.execute();
        // AsyncTask reports FINISHED only after onPostExecute has run, so the check below sees any
        // change the task made.
        waitFor("the upload of a missing file to end", () -> missing.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(shown, CommonFunction.getUserImg(app));
    }

    @Test
    public void aNonJsonReplyWhileAScreenIsInFrontOpensTheAlertWithTheReply() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // The callbacks do nothing. This test judges the reply only by the alert screen that gets
        // started.
        AsyncHttpRequest request = new AsyncHttpRequest(terms, new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonArrayData(JSONArray claim) {
            }

            @Override
            public void getJsonData(JSONObject claim) {
            }
        });
        // The earlier security manager is saved so the finally block can restore it, letting later
        // tests end normally.
        SecurityManager before = System.getSecurityManager();
        // Allows every permission check and refuses only the exit, so the request runs normally
        // until it tries to end the process.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit refused by the test");
            }
        });
        try {
            // The point purchase page answers HTML, not JSON.
            request.execute(Constants.POINT_PAYMENT_URL);
            waitFor("the alert", () -> shadowOf(app).peekNextStartedActivity() != null);
            // Reaching this line means the alert was started but no exit was attempted.
            fail("the app did not try to end the process");
        } catch (SecurityException expected) {
            // The app ends the process after starting the alert.
        } finally {
            System.setSecurityManager(before);
        }

        // The alert intent targets AlertDummyActivity and carries the raw reply under "MESSAGE".
        // Building that activity from the intent shows a dialog with the same text.
        Intent alert = nextStarted();
        assertEquals(AlertDummyActivity.class.getName(), alert.getComponent().getClassName());
        String reply = alert.getStringExtra("MESSAGE");
        assertTrue(reply.contains("unpaid"));
        Robolectric.buildActivity(AlertDummyActivity.class, alert).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reply, shadowOf(dialog).getMessage());
    }
}
