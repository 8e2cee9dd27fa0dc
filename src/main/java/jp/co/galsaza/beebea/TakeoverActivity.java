/*
 * Logs this device in as an existing account, found by email and password. A tap on the button
 * checks that both fields are filled, then sends them with the device's registration id to the
 * takeover endpoint and handles the reply in a callback. A "takeover" key shows the error message,
 * and an "id" key asks for confirmation. Confirming stores that id as the logged-in user, clears
 * cookies and opens the top screen. The email field rejects any typed or pasted text that falls
 * outside a fixed character set.
 */
package jp.co.galsaza.beebea;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.galsaza.beebea.template.TemplatePrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeoverActivity extends MenuActivity {
    /**
     * Set by the generated binding when ButterKnife.bind runs in onCreate; null before that.
     */
    @BindView(R.id.imbTakeover)
    ImageButton imbTakeover;

    /**
     * ユーザーID
     */
    private String mstrUserId;

    /**
     * メールアドレス
     */
    private EditText etEmail;

    /**
     * パスワード
     */
    private EditText etPassword;

    /**
     * 引き継ぎボタン押下
     */
    private View.OnClickListener moclTakeover = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String strEmail = etEmail.getText().toString();
            String strPassword = etPassword.getText().toString();

            // Both empty checks show the same message, so the user is not told which field is
            // missing; input of only spaces passes.
            if (strEmail.length() <= 0) {
                AlertMessage(getString(R.string.msg_takeover_email_password_error));
                return;
            }

            if (strPassword.length() <= 0) {
                AlertMessage(getString(R.string.msg_takeover_email_password_error));
                return;
            }

            String registrationId = CommonFunction.getRegistrationId(TakeoverActivity.this);

            StringBuilder sb = new StringBuilder();
            sb.append("email=");
            // UTF-8 is a charset every Java runtime must support, so this catch is not reached in
            // practice.
            try {
                sb.append(URLEncoder.encode(strEmail, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sb.append("&password=");
            try {
                sb.append(URLEncoder.encode(strPassword, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sb.append("&token=")
                    .append(registrationId)
                    .append("&device=1");

            String[] strUrl = {"https://api.service.example/app/api/takeover/api_key/YOUR_API_KEY/", sb.toString()};

            AsyncHttpRequest.AsyncTaskCallback callback = new AsyncHttpRequest.AsyncTaskCallback() {
                @Override
                public void getJsonData(JSONObject jsnObject) {
                    try {
                        // "takeover" is checked first, so a reply holding both keys counts as a
                        // failure; a reply with neither key does nothing.
                        if (jsnObject.has("takeover")) {
                            AlertMessage(getString(R.string.msg_takeover_email_password_error));
                        } else if (jsnObject.has("id")) {
                            // Kept in the field so the dialog's OK listener, which runs later,
                            // reads the id from this reply.
                            mstrUserId = jsnObject.getString("id");

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(TakeoverActivity.this);
                            alertDialog.setMessage(getString(R.string.title_takeover_message));
                            alertDialog.setPositiveButton(
                                    getString(R.string.title_positive_button_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // An empty id leaves the screen as it is. Login flag
                                            // and user id are set, and cookies removed, before the
                                            // top screen opens; finish() takes this screen off the
                                            // back stack.
                                            if (mstrUserId.length() > 0) {
                                                CommonFunction.setUserLoggedIn(getApplicationContext(), mstrUserId);
                                                CommonFunction.setUserId(getApplicationContext(), mstrUserId);
                                                CommonFunction.deleteCookie(getApplicationContext());

                                                Intent intent = new Intent(getApplicationContext(), TopActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                    });

                            // Cancel only dismisses: the id stays in mstrUserId but nothing is
                            // saved.
                            alertDialog.setNegativeButton(getString(R.string.title_positive_button_cancel), null);

                            AlertDialog alert = alertDialog.create();
                            alert.show();
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only logged; the user sees no message.
                        e.printStackTrace();
                    }
                }

                @Override
                public void getJsonArrayData(JSONArray jsnArray) {
                    // An array reply is not the expected shape; the user is told, then sent to the
                    // top screen without any login change. A toast outlasts this finishing screen.
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_takeover_json_error), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplicationContext(), TopActivity.class);
                    startActivity(intent);
                    finish();
                }
            };

            // 実行
            AsyncHttpRequest taskHttpRequest = new AsyncHttpRequest(TakeoverActivity.this, callback);
            taskHttpRequest.execute(strUrl);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_takeover);
        ButterKnife.bind(this);

        // etEmail and etPassword are looked up by hand, so ButterKnife binds only imbTakeover.
        etEmail = this.findViewById(R.id.etEmail);

        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String strText = source.toString();

                // Keeps the inserted text only if every character is in the allowed set (ASCII
                // letters, digits, @ and the other listed characters); otherwise the whole
                // insertion becomes "", so pasting "ab#c" inserts nothing. A deletion has an empty
                // source, fails the + and returns "", so it still deletes.
                boolean blnChk = strText.matches("^[0-9a-zA-Z@\u00a5.\u00a5_\u00a5\u00a5-]+$");
                if (blnChk == true) {
                    return source;
                }
                return "";
            }
        };

        // setFilters replaces any filters from the layout, including a maxLength limit.
        etEmail.setFilters(new InputFilter[]{filter});
        etPassword = this.findViewById(R.id.etPassword);

        String appTransferImage = TemplatePrefs.getTemplatePrefs(this).getAppTransferImage();
        // The button image comes from a template file path; if it fails to load, Picasso shows
        // btn_takeover instead.
        Picasso.with(this).load(new File(appTransferImage)).error(R.drawable.btn_takeover).into(imbTakeover);

        //押したときの動き
        ImageButton btnTakeover = findViewById(R.id.imbTakeover);

        // btnTakeover is the same view as imbTakeover, found by the same id.
        btnTakeover.setOnClickListener(moclTakeover);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate and again on each return to this screen.
        CommonFunction.showUserInfo(this);
    }

    /**
     * Shows a message with one OK button that only closes it; used for both input errors and reply
     * errors.
     */
    private void AlertMessage(String strMessage) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(TakeoverActivity.this);
        dialog.setMessage(strMessage);
        dialog.setPositiveButton("OK", null);
        dialog.create().show();
    }

}
