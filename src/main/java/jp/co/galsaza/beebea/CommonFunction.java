/*
 * Keeps the signed-in member's profile and point data in preferences through PrefUtils and paints
 * that data into each screen's user header. Server JSON comes in through setUserInfo and
 * parseAndSavePointDetails, which write preference keys. The per-field getters and setters use the
 * same keys, and showUserInfo, showPointDetails and checkShowBadgeHome render the values into
 * views and the launcher badge. The stored point-expiry pair (remaining points and days) drives
 * the point banner, the options menu refresh and the badge together. Sign-out goes through
 * clearUserInfoData, and display names are shortened by a width count in which each character
 * weighs 1 or 2.
 */
package jp.co.galsaza.beebea;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import jp.co.galsaza.beebea.template.Template;
import jp.co.galsaza.beebea.template.TemplatePrefs;
import jp.co.galsaza.beebea.utils.PrefUtils;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonFunction {

	/**
	 * Static values
	 */
	private static final String TAG_ID = "id";
	/**
	 * Where setUserInfo reads a JSON field, the same constant is also its preference key, so
	 * renaming one changes both the field read and the stored key.
	 */
	private static final String TAG_USERNAME = "user_name";
	private static final String TAG_LAST_LOGIN_DATE = "last_login_date";
	private static final String TAG_POSSESSION_POINT = "possession_point";
	private static final String TAG_USER_IMG = "user_img";
	private static final String TAG_AGE = "age";
	private static final String TAG_SEX = "sex";
	private static final String TAG_SHOP_ID = "shop_id";
	private static final String TAG_EMAIL = "email";
	private static final String TAG_PASSWORD = "password";
	private static final String TAG_NEW_CATEGORY_ID = "news_category_id";
	private static final String TAG_COUPON_CATEGORY_ID = "coupon_category_id";
	private static final String TAG_USER_NUMBER = "user_number";
	private static final String TAG_USER_LOGGED_IN = "userLoggedIn";
	private static final String TAG_REGISTRATION_ID = "push_token";
	/**
	 * This key and the next are stored as int preferences, unlike the string keys above, and are
	 * written by parseAndSavePointDetails.
	 */
	private static final String TAG_POINT_REMAINING = "point_remaining";
	private static final String TAG_POINT_EXP_DAY = "point_exp_day";

	private static final String TAG = CommonFunction.class.getSimpleName();

	public static void setUserInfo(Context cntContext, JSONObject jsnObject) throws JSONException{
		// Each getString here throws JSONException on a missing key, and all reads come before the
		// first write, so a missing required field leaves the stored profile unchanged.
		String id = jsnObject.getString(TAG_ID);
		String userName = jsnObject.getString(TAG_USERNAME);
		String lastLoginDate = jsnObject.getString(TAG_LAST_LOGIN_DATE);
		String possessionPoint = jsnObject.getString(TAG_POSSESSION_POINT);
		String userImg = jsnObject.getString(TAG_USER_IMG);
		String age = jsnObject.getString(TAG_AGE);
		String sex = jsnObject.getString(TAG_SEX);
		String shopId = jsnObject.getString(TAG_SHOP_ID);
		String email = jsnObject.getString(TAG_EMAIL);
		String strNewCategoryId = jsnObject.getString(TAG_NEW_CATEGORY_ID);
		String strCouponCategoryId = jsnObject.getString(TAG_COUPON_CATEGORY_ID);

		String userNumber;
		// user_number is optional: any failure to read it stores an empty string instead of
		// stopping the update.
		try {
			userNumber = jsnObject.getString(TAG_USER_NUMBER);
		} catch (Exception e) {
			e.printStackTrace();
			userNumber = "";
		}

		PrefUtils.setStringPreference(cntContext, TAG_ID, id);
		PrefUtils.setStringPreference(cntContext, TAG_USERNAME, userName);
		PrefUtils.setStringPreference(cntContext, TAG_LAST_LOGIN_DATE, lastLoginDate);
		PrefUtils.setStringPreference(cntContext, TAG_POSSESSION_POINT, possessionPoint);
		PrefUtils.setStringPreference(cntContext, TAG_USER_IMG, userImg);
		PrefUtils.setStringPreference(cntContext, TAG_AGE, age);
		PrefUtils.setStringPreference(cntContext, TAG_SEX, sex);
		PrefUtils.setStringPreference(cntContext, TAG_SHOP_ID, shopId);
		PrefUtils.setStringPreference(cntContext, TAG_EMAIL, email);
		PrefUtils.setStringPreference(cntContext, TAG_NEW_CATEGORY_ID, strNewCategoryId);
		PrefUtils.setStringPreference(cntContext, TAG_COUPON_CATEGORY_ID, strCouponCategoryId);
		PrefUtils.setStringPreference(cntContext, TAG_USER_NUMBER, userNumber);
	}

	/**
	 * Expects the activity layout to hold the header views; of the views looked up here, only the
	 * WebView is checked for null.
	 */
	public static void showUserInfo(Activity actActivity) {

		String strUserName = getUserName(actActivity);
		String strUserImage = getUserImg(actActivity);
		String strPossessionPoint = getPosessionPoint(actActivity);
		String userName;

		// check un actual user
		if(TextUtils.isEmpty(strUserName)){
			userName = actActivity.getString(R.string.text_guess);
		}
		else {
			// Names wider than 18 units are cut to 16 units plus "...". Example: a 20-letter ASCII
			// name keeps its first 16 letters, and a name of 10 width-2 characters (20 units)
			// keeps 8.
			strUserName = getHalfFullLength(strUserName) > 18 ? getHalfFullSubstring(strUserName, 16) + "..." : strUserName;
			userName = strUserName + " さん";
		}

		// set text message
		String point = "現在のポイント：　" + strPossessionPoint + "ポイント";

		// fetch & set data on user info header
		final ViewGroup vBorder = actActivity.findViewById(R.id.vBorder);
		final ViewGroup vContent = actActivity.findViewById(R.id.vContent);
		final ViewGroup pointDetailsWrapper = actActivity.findViewById(R.id.pointDetailsWrapper);

		WebView webView = actActivity.findViewById(R.id.webView);

		final TextView txtUserName = actActivity.findViewById(R.id.txtUserName);
		final TextView txtPoint = actActivity.findViewById(R.id.txtPoint);
		txtUserName.setText(userName);
		txtPoint.setText(point);

		// fetch user image
		new AsyncImageRequest(actActivity.findViewById(R.id.imgUser)).execute(strUserImage);

		// fetch template
		Template template = TemplatePrefs.getTemplatePrefs(actActivity);

		String strAppHeaderBackgroundColor = template.getAppHeaderBackgroundColor();
		String strAppHeaderBorderColor = template.getAppHeaderBorderColor();
		String strAppHeaderTextColor = template.getAppHeaderTextColor();

		// The settings screen keeps its own bordered header and never takes the template's header
		// colors.
		boolean isSettingsActivity = actActivity instanceof SettingsActivity;

		if (!isSettingsActivity) {
			// Header colors are applied only when all three are set, so Color.parseColor is never
			// handed an empty value.
			if (!TextUtils.isEmpty(strAppHeaderBackgroundColor) && !TextUtils.isEmpty(strAppHeaderTextColor) && !TextUtils.isEmpty(strAppHeaderBorderColor)) {
				vBorder.setBackgroundColor(Color.parseColor(strAppHeaderBorderColor));
				vContent.setBackgroundColor(Color.parseColor(strAppHeaderBackgroundColor));

				pointDetailsWrapper.setBackgroundColor(Color.parseColor(strAppHeaderBackgroundColor));

				txtUserName.setTextColor(Color.parseColor(strAppHeaderTextColor));
				txtPoint.setTextColor(Color.parseColor(strAppHeaderTextColor));
			}
		} else { // force set settings header
			vBorder.setBackgroundResource(R.drawable.box_line);
		}

		// set background color/image
		Drawable background = null;
		int backgroundType = template.getAppBackgroundType();

		// Type 1 uses the image only if the file exists on disk; otherwise the template color is
		// used, and with no color set the background is left unchanged.
		if (backgroundType == 1 && (new File(template.getAppBackgroundImage())).exists()) {
			String appBackgroundImage = template.getAppBackgroundImage();
			background = new BitmapDrawable(actActivity.getResources(), BitmapFactory.decodeFile(appBackgroundImage));
		} else {
			String appBackgroundColor = template.getAppBackgroundColor();
			Log.e(TAG, "Background webview color: " + appBackgroundColor);

			if (!TextUtils.isEmpty(appBackgroundColor)) {
				background = new ColorDrawable(Color.parseColor(appBackgroundColor));
			}
		}

		if (background != null) {
			if(webView != null){
				webView.setBackground(background);
			}

			// Only these three screen types and the settings screen have a category area that gets
			// the background; other screens get it on the WebView alone, when one exists.
			if(actActivity instanceof TicketActivity || actActivity instanceof FreePageActivity || actActivity instanceof NewsActivity) {
				final ViewGroup categoryContent = actActivity.findViewById(R.id.userWidgetCategory);
				categoryContent.setBackground(background);
			} else if(isSettingsActivity) {
				final ViewGroup categoryContent = actActivity.findViewById(R.id.scrollView);
				categoryContent.setBackground(background);
			}
		}

		// The point banner is refreshed last, from the stored expiry values.
		showPointDetails(actActivity);
	}


	public static boolean isNeedShowBadge(Context cntContext) {
		int remaining = getPointRemaining(cntContext);
		int expDay = getPointExpDay(cntContext);

		// Uses the same test as the banner in showPointDetails, so the badge and the banner appear
		// together.
		return remaining != 0 || expDay != 0;
	}

	public static void checkShowBadgeHome(Context context) {
		if(isNeedShowBadge(context)) {
			// The badge count is always 1, not the number of points.
			setBadgeCount(context, 1);
		} else {
			removeBadgeCount(context);
		}
	}

	/**
	 * A ShortcutBadgeException is printed and ignored, so badge failures never reach the caller.
	 */
	private static void setBadgeCount(Context cntContext, int countBadge) {
		try {
			ShortcutBadger.applyCountOrThrow(cntContext, countBadge);
		} catch (ShortcutBadgeException e) {
			e.printStackTrace();
		}
	}

	private static void removeBadgeCount(Context cntContext) {
		try {
			ShortcutBadger.removeCountOrThrow(cntContext);
		} catch (ShortcutBadgeException e) {
			e.printStackTrace();
		}
	}

	public static void showPointDetails(Activity act) {
		final TextView tvPointDetails = act.findViewById(R.id.tvPointDetails);

		int remainingNum = getPointRemaining(act);

		int _expDayRemaining = getPointExpDay(act);

		// The banner is hidden only when both stored values are 0.
		boolean isShowPointDetails = remainingNum != 0 || _expDayRemaining != 0;

		if(!isShowPointDetails) {
			tvPointDetails.setVisibility(View.GONE);
		} else {
			// Format arguments go days first, then points.
			String remainingPointText = String.format("あと、%d日で%dptが失効します。", _expDayRemaining, remainingNum);

			tvPointDetails.setText(remainingPointText);
			tvPointDetails.setVisibility(View.VISIBLE);

			// The slide animation starts only when none is attached, so repeated refreshes don't
			// restart it.
			if(tvPointDetails.getAnimation() == null) {
				Animation moveLeftRight = AnimationUtils.loadAnimation(act, R.anim.anim_left_right);
				tvPointDetails.startAnimation(moveLeftRight);
			}
		}
	}

	public static void parseAndSavePointDetails(Activity act, JSONObject jsnObject) throws JSONException {
		// A missing point_expiration stores 0 for both values, which hides the banner and removes
		// the badge.
		boolean isPointExpiration = jsnObject.has("point_expiration");

		int remaining = 0;
		int expDay = 0;

		if(isPointExpiration) {
			JSONObject pointExpiration = jsnObject.getJSONObject("point_expiration");

			remaining = pointExpiration.getInt("point");

			String expDayValue = pointExpiration.getString("expiration_day");
			if(!TextUtils.isEmpty(expDayValue)) {
				// An empty expiration_day keeps 0 days, and non-numeric text throws
				// NumberFormatException.
				expDay = Integer.parseInt(expDayValue);
			}
		}

		// Both values are saved before the banner, menu and badge are refreshed, since the banner
		// and badge read them back from preferences.
		setPointRemaining(act, remaining);
		setPointExpDay(act, expDay);

		showPointDetails(act);
		act.invalidateOptionsMenu();
		checkShowBadgeHome(act);
	}


	/**
	 * Updates only the point label from the stored string and leaves the banner as it is.
	 */
	public static void setPossessionPoint(Activity actActivity) {
		String strPossessionPoint = getPosessionPoint(actActivity);

		// set text message
		String txtPoint = "現在のポイント：　" + strPossessionPoint + "ポイント";

		// update view
		final TextView tvPoint = actActivity.findViewById(R.id.txtPoint);
		tvPoint.setText(txtPoint);
	}

	/**
	 * Code points 0–127 and 65377–65439 count 1 and all others count 2. Example: "abc" gives 3,
	 * and three kanji give 6.
	 */
	public static int getHalfFullLength(String strString) {
		int totalByte = 0;

		// check each character. if it's half size character, add 1. else add 2.
		for (int i=strString.length() - 1; i >= 0; i--){
			int iChar = strString.codePointAt(i);

			if( (iChar >= 0 && iChar <= 127) || (65377 <= iChar && iChar <= 65439) ) //half size
				totalByte++;
			else // full size
				totalByte += 2;
		}

		return totalByte;
	}


	/**
	 * Returns the shortest prefix whose width reaches the limit, using the same weights as
	 * getHalfFullLength. It may run one unit over when a width-2 character crosses the limit:
	 * limit 16 on 15 ASCII letters followed by a kanji returns 16 characters of width 17. A string
	 * narrower than the limit comes back whole, and an empty string gives "".
	 */
	public static String getHalfFullSubstring(String strString, int intHalfFullCharactorNumber) {
		int totalByte = 0;
		int iAddPosition = 0;

		// check each character. if it's half size character, add 1. else add 2.
		for (int i=0; i<strString.length() && totalByte < intHalfFullCharactorNumber; i = iAddPosition) {
			int iChar = strString.codePointAt(i);

			if( (iChar >= 0 && iChar <= 127) || (65377 <= iChar && iChar <= 65439) ) {//half size
				totalByte++;
			}
			else {// full size
				totalByte += 2;
			}

			// Steps by charCount, so a supplementary character is read once and the cut never
			// splits a surrogate pair.
			iAddPosition = i + Character.charCount(iChar);
		}

		return strString.substring(0, iAddPosition);
	}

	/**
	 * if authenticate user is false, go to select activity
	 * @param currentActivity current activity
	 */
	public static void goToSelectIfAuthUserFalse(Activity currentActivity) {

		// Stored user data is cleared before the select screen starts.
		clearUserInfoData(currentActivity);

		// open go back select activity
		Intent goToSelectActivity = new Intent(currentActivity, SelectActivity.class);
		// CLEAR_TASK with NEW_TASK drops the whole back stack, so Back can't return to signed-in
		// screens, and finish() ends this screen too.
		goToSelectActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		currentActivity.startActivity(goToSelectActivity);
		currentActivity.finish();
	}

	/**
	 * Clears the login flag, id, name, image, points, push token, expiry pair, email and password.
	 * Age, sex, shop id, last login date, category ids and user number stay stored.
	 */
	public static void clearUserInfoData(Context context){
		PrefUtils.clearPref(context, TAG_USER_LOGGED_IN);
		PrefUtils.clearPref(context, TAG_ID);
		PrefUtils.clearPref(context, TAG_USERNAME);
		PrefUtils.clearPref(context, TAG_USER_IMG);
		PrefUtils.clearPref(context, TAG_POSSESSION_POINT);
		PrefUtils.clearPref(context, TAG_REGISTRATION_ID);
		PrefUtils.clearPref(context, TAG_POINT_REMAINING);
		PrefUtils.clearPref(context, TAG_POINT_EXP_DAY);
		PrefUtils.clearPref(context, TAG_EMAIL);
		PrefUtils.clearPref(context, TAG_PASSWORD);
	}

	/**
	 * Stored under the push_token key, which clearUserInfoData also removes.
	 */
	public static void storeRegistrationId(Context cntContext, String strRegId) {
		PrefUtils.setStringPreference(cntContext, TAG_REGISTRATION_ID, strRegId);
	}
	
	public static String getRegistrationId(Context cntContext){
		return PrefUtils.getStringPreference(cntContext, TAG_REGISTRATION_ID, "");
	}

	/**
	 * Cookie values share the preference store with the profile, keyed by the given name, so a
	 * cookie name equal to a profile key would overwrite it.
	 */
	public static void putCookieValue(Context cntContext, String strPref, String strValue){

		PrefUtils.setStringPreference(cntContext, strPref, strValue);
	}

	public static String getCookieValue(Context conContext, String strValue, String strDefaultValue){
		return PrefUtils.getStringPreference(conContext, strValue, strDefaultValue);
	}
	
	public static void deleteCookie(Context conContext){
		// Only the PHPSESSID entry is removed.
		PrefUtils.clearPref(conContext, "PHPSESSID");
	}
	
	
	public static void setUserId(Context cntContext, String userId){
		PrefUtils.setStringPreference(cntContext, TAG_ID, userId);
	}
	
	public static void setUserName(Context cntContext, String strUserName){
		PrefUtils.setStringPreference(cntContext, TAG_USERNAME, strUserName);
	}
	
	public static void setLastLoginDate(Context cntContext, String strLastLoginDate){
		PrefUtils.setStringPreference(cntContext, TAG_LAST_LOGIN_DATE, strLastLoginDate);
	}
	
	public static void setPosessionPoint(Context cntContext, String strPossessionPoint){
		PrefUtils.setStringPreference(cntContext, TAG_POSSESSION_POINT, strPossessionPoint);
	}
	
	public static void setUserImg(Context cntContext, String strUserImg){
		PrefUtils.setStringPreference(cntContext, TAG_USER_IMG, strUserImg);
	}
	
	public static void setAge(Context cntContext, String strAge){
		PrefUtils.setStringPreference(cntContext, TAG_AGE, strAge);
	}
	
	public static void setSex(Context cntContext, String strSex){
		PrefUtils.setStringPreference(cntContext, TAG_SEX, strSex);
	}
	
	public static void setShopId(Context cntContext, String strShopId){
		PrefUtils.setStringPreference(cntContext, TAG_SHOP_ID, strShopId);
	}
	
	public static void setEmail(Context cntContext, String strEmail){
		PrefUtils.setStringPreference(cntContext, TAG_EMAIL, strEmail);
	}
	
	public static void setPassword(Context cntContext, String strPassword){
		PrefUtils.setStringPreference(cntContext, TAG_PASSWORD, strPassword);
	}
	
	public static void setNewCategoryId(Context cntContext, String strNewCategoryId){
		PrefUtils.setStringPreference(cntContext, TAG_NEW_CATEGORY_ID, strNewCategoryId);
	}
	
	public static void setCouponCategoryId(Context cntContext, String strCouponCategoryId){
		PrefUtils.setStringPreference(cntContext, TAG_COUPON_CATEGORY_ID, strCouponCategoryId);
	}

	public static void setUserLoggedIn(Context cntContext, String strUserId){
		PrefUtils.setStringPreference(cntContext, TAG_USER_LOGGED_IN, strUserId);
	}

	/**
	 * Expiry values are ints and read back with a default of 0, which counts as "nothing
	 * expiring".
	 */
	public static void setPointRemaining(Context context, int point) {
		PrefUtils.setIntPreference(context, TAG_POINT_REMAINING, point);
	}

	public static void setPointExpDay(Context context, int expDay) {
		PrefUtils.setIntPreference(context, TAG_POINT_EXP_DAY, expDay);
	}

	public static String getUserLoggedIn(Context cntContext){
		return PrefUtils.getStringPreference(cntContext, TAG_USER_LOGGED_IN, "");
	}

	public static String getUserId(Context cntContext){
		return PrefUtils.getStringPreference(cntContext, TAG_ID, "");
	}
	
	public static String getUserName(Context cntContext){
		return PrefUtils.getStringPreference(cntContext, TAG_USERNAME, "");
	}
	
	public static String getPosessionPoint(Context cntContext){
		// Defaults differ by field: points and password default to "0", the user image to null,
		// and the other strings to "".
		return PrefUtils.getStringPreference(cntContext, TAG_POSSESSION_POINT, "0");
	}
	
	public static String getUserImg(Context cntContext){
		return PrefUtils.getStringPreference(cntContext, TAG_USER_IMG, null);
	}
	
	public static String getAge(Context cntContext){
		return PrefUtils.getStringPreference(cntContext, TAG_AGE, "");
	}
	
	public static String getSex(Context cntContext){
		return PrefUtils.getStringPreference(cntContext, TAG_SEX, "");
	}
	
	public static String getShopId(Context cntContext){
		return PrefUtils.getStringPreference(cntContext, TAG_SHOP_ID, "");
	}
	
	public static String getEmail(Context cntContext){
		return PrefUtils.getStringPreference(cntContext, TAG_EMAIL, "");
	}
	
	public static String getPassword(Context cntContext){
		return PrefUtils.getStringPreference(cntContext, TAG_PASSWORD, "0");
	}
	
	public static String getNewCategoryId(Context cntContext){
		return PrefUtils.getStringPreference(cntContext, TAG_NEW_CATEGORY_ID, "");
	}
	
	public static String getCouponCategoryId(Context cntContext){
		return PrefUtils.getStringPreference(cntContext, TAG_COUPON_CATEGORY_ID, "");
	}
	
	public static String getUserNumber(Context cntContext){
		return PrefUtils.getStringPreference(cntContext, TAG_USER_NUMBER, "");
	}

	public static int getPointRemaining(Context cntContext) {
		return PrefUtils.getIntPreference(cntContext, TAG_POINT_REMAINING, 0);
	}

	public static int getPointExpDay(Context cntContext) {
		return PrefUtils.getIntPreference(cntContext, TAG_POINT_EXP_DAY, 0);
	}

	/**
	 * NameNotFoundException for the app's own package is rethrown unchecked, so this never returns
	 * the initial 0.
	 */
	public static int getApplicationVersion(Context cntContext){
		int versionCode = 0;

		try {
			versionCode = cntContext.getPackageManager().getPackageInfo(cntContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("package not found : " + e);
		}

		return versionCode;
	}
}
