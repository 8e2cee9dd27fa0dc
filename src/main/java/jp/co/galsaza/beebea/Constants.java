/*
 * Shared settings for the app: most server endpoints are built from DOMAIN, alongside the API
 * credentials sent with requests, beacon identifiers, a storage path, the web user agent and
 * splash and icon values.
 */
package jp.co.galsaza.beebea;

import android.os.Build;
import android.os.Environment;

import java.util.UUID;

public class Constants {
    public static final boolean DEBUG = true;

    /**
     * Every URL below that is built from DOMAIN follows a change to it, and both free-page screens
     * also use DOMAIN as the host when they set the session cookie in the WebView.
     */
    public static final String DOMAIN = "admin.service-host.example";
    public static final String ENDPOINT_DOWNLOAD_ZIP_FILES = "https://" + DOMAIN + "/admin/html/user/00_example/app_template/images.zip";
    public static final String ENDPOINT_TEMPLATE = "https://" + DOMAIN + "/admin/html/user/00_example/api/gettemplate";
    public static final String VERSION_URL = "https://" + DOMAIN + "/admin/html/user/00_example/api/appversionandroid";
    public static final String USER_ID_URL = "https://" + DOMAIN + "/admin/html/user/00_example";
    public static final String API_URL = "https://" + DOMAIN + "/admin/html/user/00_example/api";
    public static final String API_KEY = "YOUR_API_KEY";

    /**
     * Name of the session cookie that the web screens copy from stored preferences into the
     * WebView cookie store before they load a page.
     */
    public static final String PHP_SESSION_NAME = "PHPSESSID";
    public static final String API_PROJECT_NO = "YOUR_PROJECT_NUMBER";
    public static final String BEACON_IDENTIFIER = "beacon-vendor.example";
    public static final UUID UUID = java.util.UUID.fromString("00000000-145B-1001-B000-001C4D1A591A");
    public static final String POINT_PAYMENT_URL = "https://" + DOMAIN + "/admin/html/user/00_example/paymentpoint";
    public static final String FOLDER_NAME = ".Beacon";
    /**
     * Computed once, when the class loads, from the external storage directory at that moment;
     * FOLDER_NAME's leading dot makes it a hidden folder on most file browsers.
     */
    public static final String DESTINATIONAL_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/" + FOLDER_NAME;
    public static final String URL_PRIVACY = "http://www.service-host.example/privacy_app.html";
    /**
     * Every WebView page request sends this value; on Android 10, for example, it reads
     * "BeeBea/1.0 (Android 10;)".
     */
    public static final String USER_AGENT = String.format("BeeBea/1.0 (Android %s;)", Build.VERSION.RELEASE);
    public static final int SPLASH_TIME = 1000;
    public static final boolean SHOW_SPLASH = true;
    public static final int ICON_MAX_PIXEL = 200;
}
