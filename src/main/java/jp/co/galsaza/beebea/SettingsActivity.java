package jp.co.galsaza.beebea;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's profile (name, number, age, sex) and the user image: a photo taken with the camera is
 * scaled down, uploaded, and the server's new image shown in the header.
 */
public class SettingsActivity extends MenuActivity {
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final String ICON_FILE_NAME = "user_icon.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CameraUtils().takePhoto(SettingsActivity.this, REQUEST_TAKE_PHOTO);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonFunction.showUserInfo(this);

        ((TextView) findViewById(R.id.txtSettingName)).setText(CommonFunction.getUserName(this));
        ((TextView) findViewById(R.id.txtSettingNumber)).setText(CommonFunction.getUserNumber(this));
        int age = UserConstants.getTermFromID(UserConstants.mtermAge, CommonFunction.getAge(this));
        int sex = UserConstants.getTermFromID(UserConstants.mtermSex, CommonFunction.getSex(this));
        // Index 0 is the placeholder: nothing chosen shows nothing.
        ((TextView) findViewById(R.id.txtSettingAge)).setText(age == 0 ? "" : UserConstants.mtermAge[age].getText());
        ((TextView) findViewById(R.id.txtSettingSex)).setText(sex == 0 ? "" : UserConstants.mtermSex[sex].getText());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TAKE_PHOTO || resultCode != RESULT_OK) {
            return;
        }
        try {
            Bitmap photo = new CameraUtils().handleImageReturningFromCamera(this);
            // The longer side is scaled to Constants.ICON_MAX_PIXEL, keeping the aspect ratio.
            float scale = Math.min(1f, (float) Constants.ICON_MAX_PIXEL / Math.max(photo.getWidth(), photo.getHeight()));
            Bitmap icon = Bitmap.createScaledBitmap(photo, Math.max(1, Math.round(photo.getWidth() * scale)),
                    Math.max(1, Math.round(photo.getHeight() * scale)), true);
            FileOutputStream out = new FileOutputStream(new File(getCacheDir(), ICON_FILE_NAME));
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            new AlertDialog.Builder(this).setMessage(getString(R.string.msg_photo_error))
                    .setPositiveButton(getString(R.string.title_positive_button_ok), null).create().show();
            return;
        }

        new AsyncIconPostRequest(this, ICON_FILE_NAME, CommonFunction.getUserId(this), new AsyncIconPostRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(JSONObject jsnObject) {
                try {
                    CommonFunction.setUserImg(getApplicationContext(), jsnObject.getString("user_img"));
                    CommonFunction.showUserInfo(SettingsActivity.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void getJsonArrayData(JSONArray jsnArray) {
            }
        }).execute();
    }
}
