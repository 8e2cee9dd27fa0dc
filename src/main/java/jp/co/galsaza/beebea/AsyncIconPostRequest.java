/*
 * Uploads one image from the app cache directory as a multipart/form-data POST for a user ID, then
 * passes the JSON reply to a callback. doInBackground builds the whole body in memory with
 * makeData, which reads the file through readFileToByte. It then sends the body with send, which
 * attaches and stores session cookies the same way as AsyncHttpRequest. A null body skips the
 * network and ends quietly in onPostExecute. A reply that fails to parse as JSON shows a dialog
 * whose button ends the process.
 */
package jp.co.galsaza.beebea;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncIconPostRequest extends AsyncTask<Void, Void, String> {
    private CookieManager ckmCookieManager = new CookieManager();
    /**
     * When null, replies are parsed but dropped and no error dialog appears.
     */
    private AsyncTaskCallback mcallback = null;

    private Context mcntContext;
    /**
     * Name of the file inside getCacheDir(); the file must be there before execute is called.
     */
    private String mstrFilename;
    /**
     * User ID appended to the upload path and also sent as the multipart filename.
     */
    private String mstrID;
    /**
     * Must match the boundary in the Content-Type header; lines in the body use it with a "--"
     * prefix.
     */
    private static final String BOUNDARY = "---------------------------14737809831466499882746641449";

    public AsyncIconPostRequest(Context cnxContext, String strFilename, String strID, AsyncTaskCallback callback) {
        mcntContext = cnxContext;
        mcallback = callback;
        mstrFilename = strFilename;
        mstrID = strID;
    }

    /**
     * Returns the response text, a localized error message on failure, or null when baData is
     * null, which is what makeData returns if the file could not be read.
     */
    private String send(String strUrl, byte[] baData) {
        HttpURLConnection con;
        OutputStream ons;
        InputStream insApi;
        BufferedReader brdApi;
        StringBuffer strBuffer;
        String strLine;

        if (baData == null) {
            return null;
        }

        try {
            URL url = new URL(strUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("User-Agent", Constants.USER_AGENT);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            //保存済みのCookieがあれば送信
            String strCookie = CommonFunction.getCookieValue(mcntContext, "PHPSESSID", "");
            if (!"".equals(strCookie)) {
                con.setRequestProperty("Cookie", "PHPSESSID=" + strCookie);
            }

            // Writing the body must come before getHeaderFields, which sends the request and
            // closes off the output stream.
            ons = con.getOutputStream();
            ons.write(baData);
            ons.close();

            //レスポンスのヘッダーからCookieを保存
            Map<String, List<String>> mapHeader = con.getHeaderFields();
            List<String> lstHeader = mapHeader.get("Set-Cookie");

            if (lstHeader != null) {
                String[] arrDiv1;

                for (String strHeader : lstHeader) {
                    arrDiv1 = strHeader.split(";");
                    for (String strSplit : arrDiv1) {
                        String[] arrDiv2 = strSplit.split("=");

                        try {
                            // Same parsing as in AsyncHttpRequest: each "name=value" piece is
                            // stored, and a piece with no "=" throws and is skipped.
                            CommonFunction.putCookieValue(mcntContext, arrDiv2[0], arrDiv2[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            Log.d("RESPONSE_CODE", Integer.toString(con.getResponseCode()));

            con.connect();
            // HTTP error statuses make getInputStream throw IOException, which returns the network
            // error message.
            insApi = con.getInputStream();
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
        } catch (IOException e) {
            e.printStackTrace();
            return mcntContext.getString(R.string.msg_network_error);
        }
    }

    /**
     * Builds the full request body in memory, so its size is the file size plus the fixed header
     * and delimiter lines. For a 3-byte file the layout is: the "--" boundary line, the
     * Content-Disposition line, the Content-Type line and a blank line, the 3 bytes, a CRLF, then
     * the closing delimiter. Any exception, such as a missing file, returns null.
     */
    private byte[] makeData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] fileData = readFileToByte();

            //ファイルのデータ開始部分
            baos.write(("--" + BOUNDARY + "\r\n").getBytes());
            // The filename field carries mstrID, not mstrFilename, and is sent without quotes.
            baos.write(("Content-Disposition: attachment; name=\"image\"; filename=" + mstrID + "\r\n").getBytes());
            baos.write(("Content-Type: application/octet-stream\r\n\r\n").getBytes());
            baos.write(fileData);
            baos.write("\r\n".getBytes());
            // Ends with the closing delimiter, the boundary followed by "--".
            baos.write(("--" + BOUNDARY + "--\r\n").getBytes());

            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                baos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the whole file through a one-byte buffer, one read call per byte. read returns -1 at
     * end of file, which stops the loop, and an empty file gives an empty array. A missing file
     * throws FileNotFoundException up to makeData.
     */
    private byte[] readFileToByte() throws Exception {
        File f = new File(mcntContext.getCacheDir(), mstrFilename);
        byte[] buffer = new byte[1];
        FileInputStream fis = new FileInputStream(f);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        while (fis.read(buffer) > 0) {
            baos.write(buffer);
        }

        baos.close();
        fis.close();

        return baos.toByteArray();
    }

    @Override
    protected String doInBackground(Void... voids) {
        // makeData runs here on the worker thread, so the file read stays off the UI thread; the
        // user ID is appended to the endpoint path.
        return send("https://admin.service.example/admin/html/user/30_cpwnddflli/api/uploadimage/api_key/YOUR_API_KEY/user_id/" + mstrID, makeData());
    }

    @Override
    protected void onPostExecute(String result) {
        JSONArray jsoArray;
        JSONObject jsoObject;

        try {
            super.onPostExecute(result);

            // A null result means the cached file could not be read: nothing was sent.
            if (result == null) {
                return;
            }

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
            // Also reached when getJsonArrayData itself throws JSONException.
            if (mcallback != null) {
                // The dialog is built on mcntContext, so that context must be able to show a
                // window, such as an Activity.
                new AlertDialog.Builder(mcntContext)
                        .setTitle(mcntContext.getString(R.string.title_alert_error))
                        .setCancelable(false)
                        .setMessage(result)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        }).create()
                        .show();
            }

        }
    }

    public interface AsyncTaskCallback {
        void getJsonArrayData(JSONArray jsnArray) throws JSONException;

        void getJsonData(JSONObject jsnObject);
    }
}
