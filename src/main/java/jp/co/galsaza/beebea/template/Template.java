/*
 * Holds one app look-and-feel template as Gson fills it from JSON, with each field bound to the
 * snake_case key in its @SerializedName, which differs from the Java name. A key missing from the
 * JSON leaves its field at the Java default: null for strings and arrays, 0 for ints. Most members
 * are plain accessors, but the isEnable* methods turn the raw plan option codes and the int flags
 * into booleans for callers. TemplatePrefs copies a subset of these fields into preferences and
 * rebuilds a Template from them, so an instance can come from the network or from local storage.
 */
package jp.co.galsaza.beebea.template;

import com.google.gson.annotations.SerializedName;

public class Template {
	@SerializedName("plan")
    int plan;
	/**
	 * Raw int code taken as received; nothing in this class interprets it, so any mapping to a
	 * drawing mode lives with the caller.
	 */
	@SerializedName("app_bg_type")
    int appBackgroundType;
	@SerializedName("app_bg_color")
    String appBackgroundColor;
	/**
	 * Image fields here hold whatever string the JSON carries; TemplatePrefs.setTemplatePrefs
	 * prepends the template folder path to most of them before storing, so a Template read back
	 * from preferences holds full paths instead.
	 */
	@SerializedName("app_bg_img")
    String appBackgroundImage;
	@SerializedName("app_header_bg_color")
    String appHeaderBackgroundColor;
	@SerializedName("app_header_text_color")
    String appHeaderTextColor;
	@SerializedName("app_header_border_color")
    String appHeaderBorderColor;
	@SerializedName("app_footer_bg_color")
    String appFooterBackgroundColor;
	/**
	 * The footer background, icon colour and selection fields are not written by TemplatePrefs, so
	 * they are only populated on a Template parsed directly from JSON.
	 */
	@SerializedName("app_footer_bg_img")
    String appFooterBackgroundImage;
	@SerializedName("app_footer_bg_type")
    int appFooterBackgroundType;
	@SerializedName("app_footer_icon_color")
    String appFooterIconColor;
	@SerializedName("app_footer_select_bg_color")
    String appFooterSelectBackgroundColor;
	@SerializedName("app_footer_select_bg_img")
    String appFooterSelectBackgroundImage;
	@SerializedName("app_footer_select_bg_type")
    int appFooterSelectBackgroundType;
	@SerializedName("app_footer_select_icon_color")
    String appFooterSelectIconColor;
	/**
	 * Footer slots come as five icon and name pairs numbered 1 to 5; TemplatePrefs persists only
	 * the names, so the icons are lost when the template is rebuilt from preferences.
	 */
	@SerializedName("app_footer_icon1")
    String appFooterIcon1;
	@SerializedName("app_footer_name1")
    String appFooterName1;
	@SerializedName("app_footer_icon2")
    String appFooterIcon2;
	@SerializedName("app_footer_name2")
    String appFooterName2;
	@SerializedName("app_footer_icon3")
    String appFooterIcon3;
	@SerializedName("app_footer_name3")
    String appFooterName3;
	@SerializedName("app_footer_icon4")
    String appFooterIcon4;
	@SerializedName("app_footer_name4")
    String appFooterName4;
	@SerializedName("app_footer_icon5")
    String appFooterIcon5;
	@SerializedName("app_footer_name5")
    String appFooterName5;
	@SerializedName("app_splash_img")
    String appSplashImage;
	@SerializedName("app_reload_img")
    String appReloadImage;
	@SerializedName("app_category_img")
    String appCategoryImage;

    @SerializedName("app_transfer_img")
    String appTransferImage;

    @SerializedName("app_register_img")
    String appRegisterImage;

    @SerializedName("app_load_more_img")
    String appLoadMoreImage;
	@SerializedName("app_dummy_img")
    String appDummyImage;
	@SerializedName("app_back_img")
    String appBackImage;
	/**
	 * Kept as the raw string from the JSON; no UUID parsing or format check happens here.
	 */
	@SerializedName("beacon_UUID")
    String beaconUUID;
	/**
	 * Stored and compared as an opaque string, with no date parsing in this class.
	 */
	@SerializedName("update_date")
    String updateDate;
	/**
	 * Array of option codes as strings; each isEnable* method scans it for one exact code, and a
	 * null array, as when the key is absent, makes every one of them return false.
	 */
	@SerializedName("plan_options")
    String[] appPlanOptions;
	@SerializedName("app_menu_img")
    String appMenuImg;
	/**
	 * Only the value 1 turns the introduce-user feature on; 0, the default when the key is
	 * missing, and any other value leave it off.
	 */
	@SerializedName("introduce_user")
    int introduceUser;

	/**
	 * Uses the opposite convention from introduceUser: 0, which is also the default when the key
	 * is absent, enables point use.
	 */
	@SerializedName("use_point_status")
    int usePointStatus;

	public String getAppTransferImage() {
		return appTransferImage;
	}

	public void setAppTransferImage(String appTransferImage) {
		this.appTransferImage = appTransferImage;
	}

	public String getAppRegisterImage() {
		return appRegisterImage;
	}

	public void setAppRegisterImage(String appRegisterImage) {
		this.appRegisterImage = appRegisterImage;
	}

	public int getPlan() {
		return plan;
	}
	public void setPlan(int plan) {
		this.plan = plan;
	}
	public int getAppBackgroundType() {
		return appBackgroundType;
	}
	public void setAppBackgroundType(int appBackgroundType) {
		this.appBackgroundType = appBackgroundType;
	}
	public String getAppBackgroundColor() {
		return appBackgroundColor;
	}
	public void setAppBackgroundColor(String appBackgroundColor) {
		this.appBackgroundColor = appBackgroundColor;
	}
	public String getUpdateDate() {
		return updateDate;
	}
	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}
	public String getAppBackgroundImage() {
		return appBackgroundImage;
	}
	public void setAppBackgroundImage(String appBackgroundImage) {
		this.appBackgroundImage = appBackgroundImage;
	}
	public String getAppHeaderBackgroundColor() {
		return appHeaderBackgroundColor;
	}
	public void setAppHeaderBackgroundColor(String appHeaderBackgroundColor) {
		this.appHeaderBackgroundColor = appHeaderBackgroundColor;
	}
	public String getAppHeaderTextColor() {
		return appHeaderTextColor;
	}
	public void setAppHeaderTextColor(String appHeaderTextColor) {
		this.appHeaderTextColor = appHeaderTextColor;
	}
	public String getAppHeaderBorderColor() {
		return appHeaderBorderColor;
	}
	public void setAppHeaderBorderColor(String appHeaderBorderColor) {
		this.appHeaderBorderColor = appHeaderBorderColor;
	}

    /**
     * Linear scan with String.equals, so only the exact text "6" matches; for example ["6","12"]
     * gives true here and in isEnableBookingMenu, while ["16"] gives false because whole strings
     * are compared, not substrings.
     */
    public boolean isEnableStampRallyListMenu() {
        if (appPlanOptions == null) return false;

        for (String item : appPlanOptions) {
            if (item.equals("6")) {
                return true;
            }
        }

        return false;
    }

	/**
	 * Same scan as isEnableStampRallyListMenu but for the exact code "12"; the loop returns on the
	 * first match, so duplicate codes change nothing.
	 */
	public boolean isEnableBookingMenu() {
		if (appPlanOptions == null) return false;

		for (String item : appPlanOptions) {
			if (item.equals("12")) {
					return true;
				}
			}

		return false;
		}

    // 決済履歴ページを使用する場合はtrue - プランベース
    public boolean isEnablePaymentHistory() {
        // A null array means no plan options were received or stored, and it is treated as the
        // option being absent rather than as an error.
        if (appPlanOptions == null) return false;

        for (String item : appPlanOptions) {
            // Matches only the exact string "16"; with options ["6","16"] the loop skips "6" and
            // returns true at the second element.
            if (item.equals("16")) {
                return true;
            }
        }

        return false;
    }

    // 景表法ユーザー情報ページを使用する場合はtrue - プランベース
    public boolean isEnablePrize() {
        if (appPlanOptions == null) return false;

        for (String item : appPlanOptions) {
            // Matches only the exact string "15"; an empty array falls straight through the loop
            // to false.
            if (item.equals("15")) {
                return true;
            }
        }

        return false;
    }

    // ポイント使用する場合はtrue
    public boolean isEnableUsePoint() {
        // Compares with 0, not 1: usePointStatus 0 gives true and 1 or any other value gives
        // false, so a template whose JSON omits use_point_status has point use enabled.
        return usePointStatus == 0;
    }

    // ユーザー紹介機能を使用する場合はtrue - オプション
    public boolean isEnableIntroduceUser() {
        // Returns true only for exactly 1; a missing key (0) or a value such as 2 gives false.
        return introduceUser == 1;
    }

	/**
	 * Returns the field itself, so writing into the returned array changes what the isEnable*
	 * methods see afterwards.
	 */
	public String[] getAppPlanOptions() {
		return appPlanOptions;
	}
	public void setAppPlanOptions(String[] appPlanOptions) {
		this.appPlanOptions = appPlanOptions;
	}

	public int getAppFooterBackgroundType() {
		return appFooterBackgroundType;
	}
	public void setAppFooterBackgroundType(int appFooterBackgroundType) {
		this.appFooterBackgroundType = appFooterBackgroundType;
	}
	public String getAppFooterBackgroundColor() {
		return appFooterBackgroundColor;
	}
	public void setAppFooterBackgroundColor(String appFooterBackgroundColor) {
		this.appFooterBackgroundColor = appFooterBackgroundColor;
	}
	public String getAppFooterBackgroundImage() {
		return appFooterBackgroundImage;
	}
	public void setAppFooterBackgroundImage(String appFooterBackgroundImage) {
		this.appFooterBackgroundImage = appFooterBackgroundImage;
	}

	public String getAppFooterIconColor() {
		return appFooterIconColor;
	}
	public void setAppFooterIconColor(String appFooterIconColor) {
		this.appFooterIconColor = appFooterIconColor;
	}
	public int getAppFooterSelectBackgroundType() {
		return appFooterSelectBackgroundType;
	}
	public void setAppFooterSelectBackgroundType(int appFooterSelectBackgroundType) {
		this.appFooterSelectBackgroundType = appFooterSelectBackgroundType;
	}
	public String getAppFooterSelectBackgroundColor() {
		return appFooterSelectBackgroundColor;
	}
	public void setAppFooterSelectBackgroundColor(String appFooterSelectBackgroundColor) {
		this.appFooterSelectBackgroundColor = appFooterSelectBackgroundColor;
	}
	public String getAppFooterSelectBackgroundImage() {
		return appFooterSelectBackgroundImage;
	}
	public void setAppFooterSelectBackgroundImage(String appFooterSelectBackgroundImage) {
		this.appFooterSelectBackgroundImage = appFooterSelectBackgroundImage;
	}
	public String getAppFooterSelectIconColor() {
		return appFooterSelectIconColor;
	}
	public void setAppFooterSelectIconColor(String appFooterSelectIconColor) {
		this.appFooterSelectIconColor = appFooterSelectIconColor;
	}
	public String getAppFooterIcon1() {
		return appFooterIcon1;
	}
	public void setAppFooterIcon1(String appFooterIcon1) {
		this.appFooterIcon1 = appFooterIcon1;
	}
	public String getAppFooterName1() {
		return appFooterName1;
	}
	public void setAppFooterName1(String appFooterName1) {
		this.appFooterName1 = appFooterName1;
	}
	public String getAppFooterIcon2() {
		return appFooterIcon2;
	}
	public void setAppFooterIcon2(String appFooterIcon2) {
		this.appFooterIcon2 = appFooterIcon2;
	}
	public String getAppFooterName2() {
		return appFooterName2;
	}
	public void setAppFooterName2(String appFooterName2) {
		this.appFooterName2 = appFooterName2;
	}
	public String getAppFooterIcon3() {
		return appFooterIcon3;
	}
	public void setAppFooterIcon3(String appFooterIcon3) {
		this.appFooterIcon3 = appFooterIcon3;
	}
	public String getAppFooterName3() {
		return appFooterName3;
	}
	public void setAppFooterName3(String appFooterName3) {
		this.appFooterName3 = appFooterName3;
	}
	public String getAppFooterIcon4() {
		return appFooterIcon4;
	}
	public void setAppFooterIcon4(String appFooterIcon4) {
		this.appFooterIcon4 = appFooterIcon4;
	}
	public String getAppFooterName4() {
		return appFooterName4;
	}
	public void setAppFooterName4(String appFooterName4) {
		this.appFooterName4 = appFooterName4;
	}
	public String getAppFooterIcon5() {
		return appFooterIcon5;
	}
	public void setAppFooterIcon5(String appFooterIcon5) {
		this.appFooterIcon5 = appFooterIcon5;
	}
	public String getAppFooterName5() {
		return appFooterName5;
	}
	public void setAppFooterName5(String appFooterName5) {
		this.appFooterName5 = appFooterName5;
	}

	public String getAppSplashImage() {
		return appSplashImage;
	}

	public void setAppSplashImage(String appSplashImage) {
		this.appSplashImage = appSplashImage;
	}

	public String getAppReloadImage() {
		return appReloadImage;
	}
	public void setAppReloadImage(String appReloadImage) {
		this.appReloadImage = appReloadImage;
	}

    public String getAppCategoryImage() {
        return appCategoryImage;
    }
    public void setAppCategoryImage(String appCategoryImage) {
        this.appCategoryImage = appCategoryImage;
    }

    public String getAppLoadMoreImage() {
		return appLoadMoreImage;
	}
	public void setAppLoadMoreImage(String appLoadMoreImage) {
		this.appLoadMoreImage = appLoadMoreImage;
	}
	public String getAppDummyImage() {
		return appDummyImage;
	}
	public void setAppDummyImage(String appDummyImage) {
		this.appDummyImage = appDummyImage;
	}
	public String getAppBackImage() {
		return appBackImage;
	}
	public void setAppBackImage(String appBackImage) {
		this.appBackImage = appBackImage;
	}
	public String getBeaconUUID() {
		return beaconUUID;
	}
	public void setBeaconUUID(String beaconUUID) {
		this.beaconUUID = beaconUUID;
	}

	public String getAppMenuImg() {
		return appMenuImg;
	}
	public void setAppMenuImg(String appMenuImg) {
		this.appMenuImg = appMenuImg;
	}
	/**
	 * Exposes the raw introduceUser int under a Flag name; TemplatePrefs.isEnableIntroduceUser
	 * applies the same == 1 test as isEnableIntroduceUser here.
	 */
	public int getIntroduceUserFlag() {
		return introduceUser;
	}
	public void setIntroduceUserFlag(int introduceUser) {
		this.introduceUser = introduceUser;
	}

	/**
	 * Raw status value; callers that need the enabled meaning should use isEnableUsePoint, which
	 * inverts the usual 1-means-on reading.
	 */
	public int getUsePointStatus() {
		return usePointStatus;
	}

	public void setUsePointStatus(int usePointStatus) {
		this.usePointStatus = usePointStatus;
	}
}
