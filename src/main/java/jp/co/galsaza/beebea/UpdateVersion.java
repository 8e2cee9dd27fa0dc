package jp.co.galsaza.beebea;

import com.google.gson.annotations.SerializedName;

/**
 * Version info from the server: the lowest version the app must have, and where to update it.
 */
public class UpdateVersion {
    /**
     * Gson fills these from the server's JSON keys, so the annotation strings must match those
     * keys.
     */
    @SerializedName("required_version")
    String requiredVersion;
    @SerializedName("update_url")
    String updateUrl;

    public String getRequiredVersion() {
        return requiredVersion;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }
}
