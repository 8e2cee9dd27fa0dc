package jp.co.galsaza.beebea;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new user on the shop's server from a name, an age and a sex, stores the reply as
 * the logged-in user and goes to the top screen.
 */
public class RegisterActivity extends MenuActivity {
    private EditText etUserName;
    private Spinner spAge;
    private Spinner spSex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        etUserName = findViewById(R.id.etUserName);
        spAge = findViewById(R.id.spAge);
        spSex = findViewById(R.id.spSex);
        spAge.setAdapter(termAdapter(UserConstants.mtermAge));
        spSex.setAdapter(termAdapter(UserConstants.mtermSex));

        findViewById(R.id.imbRegistration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonFunction.showUserInfo(this);
    }

    private ArrayAdapter<String> termAdapter(UserConstants.Term[] terms) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (UserConstants.Term term : terms) {
            adapter.add(term.getText());
        }
        return adapter;
    }

    private void register() {
        String strUserName = etUserName.getText().toString().trim();
        int age = spAge.getSelectedItemPosition();
        int sex = spSex.getSelectedItemPosition();

        // Index 0 of each choice is the placeholder, so it counts as not chosen.
        if (strUserName.length() <= 0) {
            alertMessage(getString(R.string.msg_register_name_error));
            return;
        }
        if (age <= 0) {
            alertMessage(getString(R.string.msg_register_age_error));
            return;
        }
        if (sex <= 0) {
            alertMessage(getString(R.string.msg_register_sex_error));
            return;
        }

        String postData;
        try {
            postData = "api_key=" + Constants.API_KEY
                    + "&user_name=" + URLEncoder.encode(strUserName, "UTF-8")
                    + "&age=" + UserConstants.mtermAge[age].getID()
                    + "&sex=" + UserConstants.mtermSex[sex].getID()
                    + "&token=" + CommonFunction.getRegistrationId(this)
                    + "&device=1";
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }

        new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(JSONObject jsnObject) {
                try {
                    CommonFunction.setUserInfo(getApplicationContext(), jsnObject);
                    CommonFunction.setUserLoggedIn(getApplicationContext(), jsnObject.getString("id"));
                    CommonFunction.deleteCookie(getApplicationContext());

                    startActivity(new Intent(getApplicationContext(), TopActivity.class));
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    alertMessage(getString(R.string.msg_userinfo_json_error));
                }
            }

            @Override
            public void getJsonArrayData(JSONArray jsnArray) {
            }
        }).execute(Constants.API_URL + "/register/", postData);
    }

    private void alertMessage(String strMessage) {
        new AlertDialog.Builder(this)
                .setMessage(strMessage)
                .setPositiveButton(getString(R.string.title_positive_button_ok), null)
                .create().show();
    }
}
