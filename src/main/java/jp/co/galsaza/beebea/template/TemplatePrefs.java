/*
 * Persists a Template into key-value preferences through PrefUtils and rebuilds one from them,
 * along with two extra values: the time of the last download and the folder that downloaded
 * template files sit in. setTemplatePrefs reads that folder path first and prefixes it onto the
 * image names before storing, so setPathToTemplateFile must be called before saving for the stored
 * paths to point at the right folder. getTemplatePrefs reads the same keys back with empty or zero
 * defaults and returns a Template whose image fields are already full paths. The static isEnable*
 * helpers rebuild the Template from preferences on each call and then delegate to its own checks.
 */
package jp.co.galsaza.beebea.template;

import android.content.Context;

import com.google.gson.Gson;

import jp.co.galsaza.beebea.Constants;
import jp.co.galsaza.beebea.utils.PrefUtils;

public class TemplatePrefs {

    private static final String LOG_TAG = "TemplatePrefs";

	/**
	 * Preference key names, which differ from the JSON keys in Template; changing any of them
	 * makes previously saved values unreadable under the new name.
	 */
	private static final String KEY_PLAN = "plan";
	private static final String KEY_APP_BACKGROUND_TYPE = "app_background_type";
	private static final String KEY_APP_BACKGROUND_COLOR = "app_background_color";
	private static final String KEY_APP_BACKGROUND_IMAGE = "app_background_image";
	private static final String KEY_APP_HEADER_BACKGROUND_COLOR = "app_header_background_color";
	private static final String KEY_APP_HEADER_TEXT_COLOR = "app_header_text_color";
	private static final String KEY_APP_HEADER_BORDER_COLOR = "app_header_border_color";
	private static final String KEY_APP_FOOTER_NAME_1 = "app_footer_name_1";
	private static final String KEY_APP_FOOTER_NAME_2 = "app_footer_name_2";
	private static final String KEY_APP_FOOTER_NAME_3 = "app_footer_name_3";
	private static final String KEY_APP_FOOTER_NAME_4 = "app_footer_name_4";
	private static final String KEY_APP_FOOTER_NAME_5 = "app_footer_name_5";
	private static final String KEY_APP_SPLASH_IMAGE = "app_splash_image";
	private static final String KEY_APP_RELOAD_IMAGE = "app_reload_image";
	private static final String KEY_APP_CATEGORY_IMAGE = "app_category_image";
    private static final String KEY_APP_TRANSFER_IMAGE = "app_transfer_image";
    private static final String KEY_APP_REGISTER_IMAGE = "app_register_image";
    private static final String KEY_APP_LOAD_MORE_IMAGE = "app_load_more_image";
	private static final String KEY_APP_DUMMY_IMAGE = "app_dummy_image";
	private static final String KEY_APP_BACK_IMAGE = "app_back_image";
	private static final String KEY_BEACON_UUID = "beacon_uuid";
	private static final String KEY_UPDATE_DATE = "update_date";
	private static final String KEY_PLAN_OPTIONS = "plan_options";
	private static final String KEY_APP_MENU_IMAGE = "app_menu_image";
	private static final String KEY_INTRODUCE_USER = "app_introduce_user";
	private static final String KEY_USE_POINT_STATUS = "use_point_status";

	/**
	 * Holds epoch milliseconds written by setLastestDownloadTime.
	 */
	private static final String PREF_LASTEST_DOWNLOAD_TIME = "PREF_LASTEST_DOWNLOAD_TIME";

	/**
	 * Looked up by this exact string, so editing it orphans any folder path already saved.
	 */
	private static final String PREF_PATH_TEMPLATE_FILE = "PREF_PATH_TEMPlATE_FILE";


	/**
     * Template.javaのモデルクラスの情報をPrefUtilsで保持する
     *
     * @param c
     * @param t
     */
	public static void setTemplatePrefs(Context c, Template t) {
		// Read once before any writes; every image value below is this folder path joined directly
		// to the file name with no separator added, so the path must already end in whatever
		// separator the names need.
		String pathToImage = getPathToTemplateFile(c);

		// Ints and colours are stored as received, without the folder prefix.
		PrefUtils.setIntPreference(c, KEY_PLAN, t.getPlan());
		PrefUtils.setIntPreference(c, KEY_APP_BACKGROUND_TYPE, t.getAppBackgroundType());
		PrefUtils.setStringPreference(c, KEY_APP_BACKGROUND_COLOR, t.getAppBackgroundColor());
		// String concatenation turns a null image name into the text "null" after the folder path,
		// so the stored value is never null or empty for these keys.
		PrefUtils.setStringPreference(c, KEY_APP_BACKGROUND_IMAGE, pathToImage + t.getAppBackgroundImage());

		PrefUtils.setStringPreference(c, KEY_APP_HEADER_BACKGROUND_COLOR, t.getAppHeaderBackgroundColor());
		PrefUtils.setStringPreference(c, KEY_APP_HEADER_TEXT_COLOR, t.getAppHeaderTextColor());
		PrefUtils.setStringPreference(c, KEY_APP_HEADER_BORDER_COLOR, t.getAppHeaderBorderColor());

		// Footer names are stored as plain text; the footer icons, colours and background types
		// from Template are not stored at all.
		PrefUtils.setStringPreference(c, KEY_APP_FOOTER_NAME_1, t.getAppFooterName1());
		PrefUtils.setStringPreference(c, KEY_APP_FOOTER_NAME_2, t.getAppFooterName2());
		PrefUtils.setStringPreference(c, KEY_APP_FOOTER_NAME_3, t.getAppFooterName3());
		PrefUtils.setStringPreference(c, KEY_APP_FOOTER_NAME_4, t.getAppFooterName4());
		PrefUtils.setStringPreference(c, KEY_APP_FOOTER_NAME_5, t.getAppFooterName5());

        PrefUtils.setStringPreference(c, KEY_APP_TRANSFER_IMAGE, pathToImage + t.getAppTransferImage());
        PrefUtils.setStringPreference(c, KEY_APP_REGISTER_IMAGE, pathToImage + t.getAppRegisterImage());
		PrefUtils.setStringPreference(c, KEY_APP_SPLASH_IMAGE, pathToImage + t.getAppSplashImage());
		PrefUtils.setStringPreference(c, KEY_APP_RELOAD_IMAGE, pathToImage + t.getAppReloadImage());
		PrefUtils.setStringPreference(c, KEY_APP_CATEGORY_IMAGE, pathToImage + t.getAppCategoryImage());
		PrefUtils.setStringPreference(c, KEY_APP_LOAD_MORE_IMAGE, pathToImage + t.getAppLoadMoreImage());
		PrefUtils.setStringPreference(c, KEY_APP_DUMMY_IMAGE, pathToImage + t.getAppDummyImage());
		PrefUtils.setStringPreference(c, KEY_APP_BACK_IMAGE, pathToImage + t.getAppBackImage());
		PrefUtils.setStringPreference(c, KEY_BEACON_UUID, t.getBeaconUUID());
		PrefUtils.setStringPreference(c, KEY_UPDATE_DATE, t.getUpdateDate());

		// 配列をjsonでシリアライズして保存する
		PrefUtils.setStringPreference(c, KEY_PLAN_OPTIONS, new Gson().toJson(t.getAppPlanOptions()));

		// The menu image gets the same folder prefix as the other images, even though it sits
		// after the plan options.
		PrefUtils.setStringPreference(c, KEY_APP_MENU_IMAGE, pathToImage + t.getAppMenuImg());
		// Stored as the raw int, so the == 1 test in the isEnableIntroduceUser methods still works
		// after a round trip.
		PrefUtils.setIntPreference(c, KEY_INTRODUCE_USER, t.getIntroduceUserFlag());
		PrefUtils.setIntPreference(c, KEY_USE_POINT_STATUS, t.getUsePointStatus());
	}

    /**
     * PrefUtilsからTemplateに関する情報をTemplate.javaのモデルにセットしてそれを返す
     *
     * @param c
     * @return
     */
	public static Template getTemplatePrefs(Context c) {
		// Starts from an empty Template; fields this class never stores, such as the footer icons
		// and colours, stay null or 0 in the result.
		Template template = new Template();

		// Defaults apply when the key has never been saved: 0 for ints and "" for strings, so a
		// fresh install yields a Template with empty colours and an isEnableUsePoint of true.
		int plan = PrefUtils.getIntPreference(c, KEY_PLAN, 0);
		int appBackgroundType = PrefUtils.getIntPreference(c, KEY_APP_BACKGROUND_TYPE, 0);
		String appBackgroundColor = PrefUtils.getStringPreference(c, KEY_APP_BACKGROUND_COLOR, "");
		// Image values come back as the prefixed paths written by setTemplatePrefs, so passing
		// this Template back into setTemplatePrefs would prefix the folder a second time.
		String appBackgroundImage = PrefUtils.getStringPreference(c, KEY_APP_BACKGROUND_IMAGE, "");

		String appHeaderBackgroundColor = PrefUtils.getStringPreference(c, KEY_APP_HEADER_BACKGROUND_COLOR, "");
		String appHeaderTextColor = PrefUtils.getStringPreference(c, KEY_APP_HEADER_TEXT_COLOR, "");
		String appHeaderBorderColor = PrefUtils.getStringPreference(c, KEY_APP_HEADER_BORDER_COLOR, "");

		String appFooterName1 = PrefUtils.getStringPreference(c, KEY_APP_FOOTER_NAME_1, "");
		String appFooterName2 = PrefUtils.getStringPreference(c, KEY_APP_FOOTER_NAME_2, "");
		String appFooterName3 = PrefUtils.getStringPreference(c, KEY_APP_FOOTER_NAME_3, "");
		String appFooterName4 = PrefUtils.getStringPreference(c, KEY_APP_FOOTER_NAME_4, "");
		String appFooterName5 = PrefUtils.getStringPreference(c, KEY_APP_FOOTER_NAME_5, "");

        String appTransferImage = PrefUtils.getStringPreference(c, KEY_APP_TRANSFER_IMAGE, "");
        String appRegisterImage = PrefUtils.getStringPreference(c, KEY_APP_REGISTER_IMAGE, "");
		String appSplashImage = PrefUtils.getStringPreference(c, KEY_APP_SPLASH_IMAGE, "");
		String appReloadImage = PrefUtils.getStringPreference(c, KEY_APP_RELOAD_IMAGE, "");
        String appCategoryImage = PrefUtils.getStringPreference(c, KEY_APP_CATEGORY_IMAGE, "");
		String appLoadMoreImage = PrefUtils.getStringPreference(c, KEY_APP_LOAD_MORE_IMAGE, "");
		String appDummyImage = PrefUtils.getStringPreference(c, KEY_APP_DUMMY_IMAGE, "");
		String appBackImage = PrefUtils.getStringPreference(c, KEY_APP_BACK_IMAGE, "");
		String beaconUUID = PrefUtils.getStringPreference(c, KEY_BEACON_UUID, "");
		String updateDate = PrefUtils.getStringPreference(c, KEY_UPDATE_DATE, "");
		// Holds the JSON text of the options array, or "" if nothing was saved.
		String planOptions = PrefUtils.getStringPreference(c, KEY_PLAN_OPTIONS, "");
		String appMenuImage = PrefUtils.getStringPreference(c, KEY_APP_MENU_IMAGE, "");
		int introduceUserFlag = PrefUtils.getIntPreference(c, KEY_INTRODUCE_USER, 0);
		int usePointStatus = PrefUtils.getIntPreference(c, KEY_USE_POINT_STATUS, 0);

		template.setPlan(plan);
		template.setAppBackgroundType(appBackgroundType);
		template.setAppBackgroundColor(appBackgroundColor);
		template.setAppBackgroundImage(appBackgroundImage);
		template.setAppHeaderBackgroundColor(appHeaderBackgroundColor);
		template.setAppHeaderTextColor(appHeaderTextColor);
		template.setAppHeaderBorderColor(appHeaderBorderColor);
		template.setAppFooterName1(appFooterName1);
		template.setAppFooterName2(appFooterName2);
		template.setAppFooterName3(appFooterName3);
		template.setAppFooterName4(appFooterName4);
		template.setAppFooterName5(appFooterName5);
        template.setAppTransferImage(appTransferImage);
        template.setAppRegisterImage(appRegisterImage);
		template.setAppSplashImage(appSplashImage);
		template.setAppReloadImage(appReloadImage);
        template.setAppCategoryImage(appCategoryImage);
		template.setAppLoadMoreImage(appLoadMoreImage);
		template.setAppDummyImage(appDummyImage);
		template.setAppBackImage(appBackImage);
		template.setBeaconUUID(beaconUUID);
		template.setUpdateDate(updateDate);
		// Gson turns the stored "null" text back into a null array, and the plan option checks on
		// Template then return false instead of failing.
		template.setAppPlanOptions(new Gson().fromJson(planOptions, String[].class));
		template.setAppMenuImg(appMenuImage);
		template.setIntroduceUserFlag(introduceUserFlag);
		template.setUsePointStatus(usePointStatus);

		return template;
	}

	public static void setLastestDownloadTime(Context c) {
		// Records the device's wall-clock time at the moment of the call, not a time from the
		// server.
		PrefUtils.setLongPreference(c, PREF_LASTEST_DOWNLOAD_TIME, System.currentTimeMillis());
	}

	public static long getLastestDownloadTime(Context c) {
		// 0 means no download time has been recorded yet.
		return PrefUtils.getLongPreference(c, PREF_LASTEST_DOWNLOAD_TIME, 0L);
	}


	/**
     * ダウンロードしたテンプレートファイルが配備されているフォルダのパスを保持する
     *
     * @param c
     * @param pathToImage
     */
	public static void setPathToTemplateFile(Context c, String pathToImage) {
		// Must run before setTemplatePrefs, since that method reads this value to build every
		// stored image path.
		PrefUtils.setStringPreference(c, PREF_PATH_TEMPLATE_FILE, pathToImage);
	}

	/**
     * ダウンロードしたテンプレートファイルが配備されているフォルダのパスを返す
     *
     * @param c
     * @return
     */
	public static String getPathToTemplateFile(Context c) {
		// Falls back to Constants.DESTINATIONAL_FOLDER_PATH when no folder has been saved.
		return PrefUtils.getStringPreference(c, PREF_PATH_TEMPLATE_FILE, Constants.DESTINATIONAL_FOLDER_PATH);
	}


    /**
     * ユーザー紹介機能を使用する場合はtrue - オプション
     *
     * @return
     */
    public static boolean isEnableIntroduceUser(Context c) {
        // Rebuilds the whole Template from preferences just to read one int, so callers that
        // already hold a Template should use the overload that takes it.
        return (TemplatePrefs.getTemplatePrefs(c).getIntroduceUserFlag() == 1);
    }

    /**
     * ユーザー紹介機能を使用する場合はtrue - オプション
     *
     * @param t
     * @return
     */
    public static boolean isEnableIntroduceUser(Template t) {
        // Same == 1 test on a Template the caller already has, without touching preferences.
        return (t.getIntroduceUserFlag() == 1);
    }

	/**
	 * 決済履歴ページを使用する場合はtrue - プランベース
	 *
	 * @return
	 */
	public static boolean isShowPointPaymentHistory(Context c) {
		// Reads the plan options from preferences on each call; after a download, the result
		// reflects new options only once setTemplatePrefs has saved them.
		Template template = TemplatePrefs.getTemplatePrefs(c);

		return template.isEnablePaymentHistory();
	}

}
