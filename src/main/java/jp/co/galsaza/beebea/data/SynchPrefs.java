/*
 * Moves user data and the session cookie from two older preference stores into the current storage
 * handled by CommonFunction, then empties the old stores. Each known key is copied only when it is
 * present in the old store. For keys the old store lacks, the values already saved in the new
 * storage are kept. Both old stores are cleared after copying, so calls after the first find
 * nothing to copy and change nothing.
 */
package jp.co.galsaza.beebea.data;

import android.content.Context;
import android.util.Log;

import jp.co.galsaza.beebea.CommonFunction;
import jp.co.galsaza.beebea.template.PreferencesUtils;

public class SynchPrefs {
	private static final String TAG = SynchPrefs.class.getSimpleName();

	/**
	 * Names of the old preference stores. Each is opened through PreferencesUtils, read and then
	 * cleared.
	 */
	private static final String OLD_PREFS_COOKIE = "cookie";
	private static final String OLD_PREFS_DATA_USER = "data_user";

	/**
	 * Key names as written in the old store. A name that does not match exactly leaves that value
	 * uncopied, and the clear below then removes it.
	 */
	private static final String TAG_ID = "id";
	private static final String TAG_AGE = "age";
	private static final String TAG_PASSWORD = "password";
	private static final String TAG_USERNAME = "user_name";
	private static final String TAG_SEX = "sex";
	private static final String TAG_EMAIL = "email";
	private static final String TAG_USER_IMG = "user_img";
	private static final String TAG_SHOP_ID = "shop_id";
	private static final String TAG_LAST_LOGIN_DATE = "last_login_date";
	private static final String TAG_POSSESSION_POINT = "possession_point";
	private static final String TAG_NEW_CATEGORY_ID = "news_category_id";
	private static final String TAG_COUPON_CATEGORY_ID = "coupon_category_id";
	private static final String TAG_REGISTRATION_ID = "push_token";
	private static final String TAG_USER_LOGGED_IN = "userLoggedIn";

	/**
	 * Check if data prefs of old version is exist. If true, synch data to default prefs Then clear prefs of old version
	 * 
	 * @param mContext
	 *            : Application context.
	 */
	public static void synchDataPrefsFromOldVersionIfExist(Context mContext) {
		Log.i(TAG, "synchOldPrefsWithDefaultPrefs");
		PreferencesUtils preferencesUtilsOldVersion = new PreferencesUtils(mContext, OLD_PREFS_DATA_USER);
		// Sync all old data to new version
		if (preferencesUtilsOldVersion.isContainKey(TAG_ID)) {
			CommonFunction.setUserId(mContext, preferencesUtilsOldVersion.getStringValue(TAG_ID, ""));
		}
		if (preferencesUtilsOldVersion.isContainKey(TAG_USERNAME)) {
			CommonFunction.setUserName(mContext,
					preferencesUtilsOldVersion.getStringValue(TAG_USERNAME, ""));
		}
		if (preferencesUtilsOldVersion.isContainKey(TAG_LAST_LOGIN_DATE)) {
			CommonFunction.setLastLoginDate(mContext,
					preferencesUtilsOldVersion.getStringValue(TAG_LAST_LOGIN_DATE, ""));
		}
		// The possession point falls back to "0" instead of an empty string, and so does the
		// password below.
		if (preferencesUtilsOldVersion.isContainKey(TAG_POSSESSION_POINT)) {
			CommonFunction.setPosessionPoint(mContext,
					preferencesUtilsOldVersion.getStringValue(TAG_POSSESSION_POINT, "0"));
		}
		if (preferencesUtilsOldVersion.isContainKey(TAG_USER_IMG)) {
			CommonFunction.setUserImg(mContext,
					preferencesUtilsOldVersion.getStringValue(TAG_USER_IMG, ""));
		}
		if (preferencesUtilsOldVersion.isContainKey(TAG_AGE)) {
			CommonFunction.setAge(mContext,
					preferencesUtilsOldVersion.getStringValue(TAG_AGE, ""));
		}
		if (preferencesUtilsOldVersion.isContainKey(TAG_SEX)) {
			CommonFunction.setSex(mContext,
					preferencesUtilsOldVersion.getStringValue(TAG_SEX, ""));
		}
		if (preferencesUtilsOldVersion.isContainKey(TAG_SHOP_ID)) {
			CommonFunction.setShopId(mContext,
					preferencesUtilsOldVersion.getStringValue(TAG_SHOP_ID, ""));
		}
		if (preferencesUtilsOldVersion.isContainKey(TAG_EMAIL)) {
			CommonFunction.setEmail(mContext,
					preferencesUtilsOldVersion.getStringValue(TAG_EMAIL, ""));
		}
		if (preferencesUtilsOldVersion.isContainKey(TAG_PASSWORD)) {
			CommonFunction.setPassword(mContext,
					preferencesUtilsOldVersion.getStringValue(TAG_PASSWORD, "0"));
		}
		if (preferencesUtilsOldVersion.isContainKey(TAG_NEW_CATEGORY_ID)) {
			CommonFunction.setNewCategoryId(mContext,
					preferencesUtilsOldVersion.getStringValue(TAG_NEW_CATEGORY_ID, ""));
		}
		if (preferencesUtilsOldVersion.isContainKey(TAG_COUPON_CATEGORY_ID)) {
			CommonFunction.setCouponCategoryId(mContext,
					preferencesUtilsOldVersion.getStringValue(TAG_COUPON_CATEGORY_ID, ""));
		}
		// The logged-in flag is read and passed on as a string, like every other value here.
		if (preferencesUtilsOldVersion.isContainKey(TAG_USER_LOGGED_IN)) {
			CommonFunction.setUserLoggedIn(mContext,
					preferencesUtilsOldVersion.getStringValue(TAG_USER_LOGGED_IN, ""));
		}
		// The push token, kept under the old "push_token" key, goes to storeRegistrationId instead
		// of a plain setter.
		if (preferencesUtilsOldVersion.isContainKey(TAG_REGISTRATION_ID)) {
			CommonFunction.storeRegistrationId(mContext,
					preferencesUtilsOldVersion.getStringValue(TAG_REGISTRATION_ID, ""));
		}
		// Clear old data
		preferencesUtilsOldVersion.clearSharePreferences();

		// Sync cookie data
		PreferencesUtils preferencesUtilsCookie = new PreferencesUtils(mContext, OLD_PREFS_COOKIE);
		// Only the session cookie is carried over. Any other entries in the old cookie store are
		// lost when that store is cleared.
		if (preferencesUtilsCookie.isContainKey("PHPSESSID")) {
			CommonFunction.putCookieValue(
					mContext,
					"PHPSESSID",
					preferencesUtilsCookie.getStringValue("PHPSESSID",
							""));
		}
		// Clear old data
		preferencesUtilsCookie.clearSharePreferences();
	}
}
