/*
 * Screen where the user enters a number of points to spend. The amount is checked against the
 * balance stored through CommonFunction, confirmed in a dialog and then posted to the server. The
 * server's reply updates the stored balance and point details, and the header info is redrawn.
 * ButterKnife binds the field and button in onCreate and sends button taps to onClickUsePoint.
 * sendPoint shows a progress dialog, which both response callbacks dismiss.
 */
package jp.co.galsaza.beebea;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import jp.co.galsaza.beebea.utils.AndroidUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsePointActivity extends MenuActivity {

    private final String TAG = UsePointActivity.class.getSimpleName();

    @BindView(R.id.etEnterPoint)
    EditText etEnterPoint;
    @BindView(R.id.imbUsePoint)
    ImageButton imbUsePoint;


    private ProgressDialog mProgressDialog;
    /**
     * The held balance as a string. It is read in onCreate and replaced by the server's
     * possession_point after each successful spend.
     */
    private String mstrPossessionPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_use_point);

        ButterKnife.bind(this);

        mstrPossessionPoint = CommonFunction.getPosessionPoint(this);
        mProgressDialog = new ProgressDialog(this);
        // Cancelable, so back can close the spinner while the request is still pending.
        mProgressDialog.setCancelable(true);
    }

    private void showDialog(){
        mProgressDialog.show();
    }

    private void hideDialog(){
        mProgressDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redrawn on every return to the screen, so changes made elsewhere show up.
        CommonFunction.showUserInfo(this);

    }

    @OnClick(R.id.imbUsePoint)
    void onClickUsePoint(){
        final String strPoint = etEnterPoint.getText().toString();

        // Parsed again on each tap from the stored string; if the stored value isn't a number,
        // parseInt throws here before any checking.
        int possessionPoint = Integer.parseInt(mstrPossessionPoint);

        if (strPoint.length() > 0) {

            // Example with 100 points held: "150" shows the shortage error, "50" opens the
            // confirmation, and "abc" becomes 0 and shows the number error.
            int enteredPoint = getPoint(strPoint);
            // Empty input, 0 or a number too large to read shows the number error, and an amount
            // above the held points shows the shortage error. Only an amount from 1 up to the held
            // points reaches the confirmation dialog.
            if (enteredPoint == 0) {

                AlertMessage(getString(R.string.msg_usepoint_number_error));

            } else if (enteredPoint > possessionPoint) {

                AlertMessage(getString(R.string.msg_usepoint_shortage_error));

            } else {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(getString(R.string.title_usepoint_message));
                alertDialogBuilder.setPositiveButton(
                        getString(R.string.title_positive_button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The text is sent exactly as typed, so "050" goes out as "050"
                                // and not as the parsed 50.
                                sendPoint(strPoint);

                            }
                        });
                alertDialogBuilder.setNegativeButton(
                        getString(R.string.title_positive_button_cancel), null);

                alertDialogBuilder.create().show();

            }
        }else {

            AlertMessage(getString(R.string.msg_usepoint_number_error));

        }
    }

    private void sendPoint(String strPoint){
        // Two elements for AsyncHttpRequest: the endpoint, and a parameter fragment starting with
        // "&" that carries the entered amount.
        String[] data = new String[]{"https://admin.pointapp.example/admin/html/user/30_cpwnddflli/api/userupdatepointuse/", "&possession_point="+strPoint};
        showDialog();

        // Hides the keyboard before the request so it doesn't cover the result dialog.
        AndroidUtils.hideKeyboardFrom(getApplicationContext(), etEnterPoint);
        AsyncHttpRequest request = new AsyncHttpRequest(this, new AsyncHttpRequest.AsyncTaskCallback() {
            @Override
            public void getJsonData(final JSONObject jsnObject) {
                try {
                    // The balance is saved before the details. A missing key throws and skips the
                    // rest, including the success message, but hideDialog below still runs.
                    mstrPossessionPoint = jsnObject.getString("possession_point");
                    CommonFunction.setPosessionPoint(getApplicationContext(), mstrPossessionPoint);

                    CommonFunction.parseAndSavePointDetails(UsePointActivity.this, jsnObject);


                    etEnterPoint.setText("");

                    AlertMessage(getString(R.string.finish_using_point));

                    CommonFunction.showUserInfo(UsePointActivity.this);


                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hideDialog();
            }

            @Override
            public void getJsonArrayData(final JSONArray jsnarr) {
                // A JSON array reply only ends the spinner; the balance is left as it was.
                hideDialog();
            }

        });
        request.execute(data);

    }



    /**
     * Integer.valueOf throws for text that isn't a number or is beyond int range, which maps to 0.
     * For example, "abc" or "99999999999" both become 0, and onClickUsePoint treats 0 as the
     * number error.
     */
    public int getPoint(String strPoint){
        int point;
        try {
            point = Integer.valueOf(strPoint);

        } catch (Exception e) {
            point = 0;

        }

        return point;
    }

    /**
     * A one-button notice; OK only closes it.
     */
    private void AlertMessage(String strMessage){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(strMessage);
        alertDialogBuilder.setPositiveButton(
                getString(R.string.title_positive_button_ok), null);
        alertDialogBuilder.create().show();

    }

}
