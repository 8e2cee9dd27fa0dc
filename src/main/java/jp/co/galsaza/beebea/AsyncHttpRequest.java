/*
 * Sends one POST request on a background thread and hands the JSON reply to a callback on the UI
 * thread. doInBackground takes the URL in params[0] and an optional, already encoded body in
 * params[1]. It attaches the stored PHPSESSID cookie, saves the Set-Cookie pairs through
 * CommonFunction, and returns either the response text or a localized error message. onPostExecute
 * parses a result that starts with "[" as a JSONArray and any other result as a JSONObject; text
 * that fails to parse leads to the AlertDummyActivity exit path. A socket timeout instead cancels
 * the task, which routes to onCancelled and the optional cancel callback.
 */
package jp.co.galsaza.beebea;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpRequest extends AsyncTask<String, Void, String> {
    private static final String TAG = AsyncHttpRequest.class.getSimpleName();

    private CookieManager ckmCookieManager = new CookieManager();
    private AsyncTaskCallback mcallback = null;
    private AsyncCanceledCallback cancelCallback = null;

    private Context mcntContext;

    public AsyncHttpRequest(Context cnxContext, AsyncTaskCallback callback) {
        mcntContext = cnxContext;
        mcallback = callback;
    }

    public void setCancelCalback(AsyncCanceledCallback callback) {
        cancelCallback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection conHttp;
            URL urlApi;
            InputStream insApi;
            BufferedReader brdApi;
            StringBuffer strBuffer;
            String strLine;
            OutputStream outputStream;
            PrintStream printStream;
            Map<String, List<String>> mapHeader;
            List<String> lstHeader;

            urlApi = new URL(params[0]);
            conHttp = (HttpURLConnection) urlApi.openConnection();
            conHttp.setRequestMethod("POST");
            conHttp.setDoOutput(true);

            //ユーザーエージェントを設定
            conHttp.setRequestProperty("User-Agent", Constants.USER_AGENT);

            //マップ画面はコネクションタイムアウトを設定
            if (mcntContext instanceof MapShopActivity) {
                // 45 * 1000 = 45000 ms; other screens keep HttpURLConnection's default connect
                // timeout.
                conHttp.setConnectTimeout(45 * 1000);
            }

            //保存済みのCookieがあれば送信
            String strCookie = CommonFunction.getCookieValue(mcntContext, "PHPSESSID", "");
            // An empty string is the default returned when no session cookie is saved, so no
            // Cookie header is sent in that case.
            if (!"".equals(strCookie)) {
                conHttp.setRequestProperty("Cookie", "PHPSESSID=" + strCookie);
            }

            //POSTデータの送信
            if (params.length > 1) {
                // The body must be written before the header and response calls below, because
                // those calls send the request, and the output stream can't be opened after that.
                outputStream = conHttp.getOutputStream();
                printStream = new PrintStream(outputStream);
                printStream.print(params[1]);
                printStream.close();
            }

            //レスポンスのヘッダーからCookieを取得
            mapHeader = conHttp.getHeaderFields();
            lstHeader = mapHeader.get("Set-Cookie");

            if (lstHeader != null) {
                String[] arrDiv1;

                for (String strHeader : lstHeader) {
                    arrDiv1 = strHeader.split(";");

                    for (String strSplit : arrDiv1) {
                        String[] arrDiv2 = strSplit.split("=");

                        try {
                            // For "PHPSESSID=abc; path=/; HttpOnly" this stores PHPSESSID → abc
                            // and a second pair for the path piece. "HttpOnly" has no "=", so
                            // arrDiv2[1] throws ArrayIndexOutOfBoundsException; it is caught, so
                            // the other pieces are still stored.
                            CommonFunction.putCookieValue(mcntContext, arrDiv2[0], arrDiv2[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


            //レスポンスコードの取得
            Log.d("RESPONSE_CODE", Integer.toString(conHttp.getResponseCode()));

            //レスポンスからJSONデータを取得
            conHttp.connect();
            // getInputStream throws IOException for HTTP error statuses, which makes the method
            // return the network error message below.
            insApi = conHttp.getInputStream();
            brdApi = new BufferedReader(new InputStreamReader(insApi));
            strBuffer = new StringBuffer();
            while ((strLine = brdApi.readLine()) != null) {
                strBuffer.append(strLine);
            }

            Log.d("API_RETURN_STRINGS", strBuffer.toString());
            insApi.close();

            return strBuffer.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return mcntContext.getString(R.string.msg_url_connect_error);
        } catch (SocketTimeoutException e) {
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so this
            // returned message is never parsed or shown.
            cancel(true);
            return mcntContext.getString(R.string.msg_network_error);
        } catch (IOException e) {
            e.printStackTrace();
            return mcntContext.getString(R.string.msg_network_error);
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (cancelCallback != null) {
            cancelCallback.onCanceled();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        JSONArray jsoArray;
        JSONObject jsoObject;

        try {
            super.onPostExecute(result);

            //取得したJSONの形式が配列・連想配列のどちらかを判断
            if (result.startsWith("[")) {
                jsoArray = new JSONArray(result);
                if (mcallback != null) {
                    mcallback.getJsonArrayData(jsoArray);
                }
            } else {
                jsoObject = new JSONObject(result);
                if (mcallback != null) {
                    mcallback.getJsonData(jsoObject);
                }
            }

        } catch (JSONException jsoe) {
            // Also reached when getJsonArrayData itself throws JSONException. With no callback, or
            // outside the foreground, the failure is dropped without any message.
            if (mcallback != null) {
                // The alert shows only while an activity is in the foreground.
                if (isForeground()) {
                    Intent intent = new Intent(mcntContext, AlertDummyActivity.class);
                    // NEW_TASK is required to start an activity from a non-activity context; the
                    // started activity shows result as its message.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("MESSAGE", result);
                    mcntContext.startActivity(intent);
                    System.exit(0);
                }
            }

        }
    }

    /**
     * True between onResume and onPause of any BaseActivity, which sets and clears the
     * application's current activity there. The cast requires the application class to be
     * BeeBeaApplication.
     */
    protected boolean isForeground() {
        BeeBeaApplication application = (BeeBeaApplication) mcntContext.getApplicationContext();
        return application.getCurrentActivity() != null;
    }

    public interface AsyncTaskCallback {
        void getJsonArrayData(JSONArray jsnArray) throws JSONException;

        void getJsonData(JSONObject jsnObject);
    }

    public interface AsyncCanceledCallback {
        void onCanceled();
    }
}
