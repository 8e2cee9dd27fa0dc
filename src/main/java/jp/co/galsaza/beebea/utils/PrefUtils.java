package jp.co.galsaza.beebea.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Typed wrappers over the default SharedPreferences file, where a null context reads as the
 * default and turns writes into no-ops.
 */
public class PrefUtils {
    /**
     * Get a boolean value from persistent storage in the default preferences file
     *
     * @param pContext Context for accessing shared preferences location
     * @param pKey     Name of preference to retrieve
     * @param pDefault Value to return if preference does not exist
     * @return Preference value if it exists, or default value
     */
    public static boolean getBooleanPreference(Context pContext, String pKey, boolean pDefault) {
        // Reading a key that was stored with another type throws ClassCastException rather than
        // returning the default.
        return pContext != null ? PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean(pKey, pDefault) : pDefault;
    }

    /**
     * Set a boolean value in persistent storage in the default preferences file
     *
     * @param pContext Context for accessing shared preferences location
     * @param pKey     Name of preference to modify
     * @param pValue   New value for preference
     */
    public static void setBooleanPreference(Context pContext, String pKey, boolean pValue) {
        if (pContext != null) {
            // apply() updates memory at once and writes to disk asynchronously, so a later read in
            // the process sees the value.
            PreferenceManager.getDefaultSharedPreferences(pContext).edit().putBoolean(pKey, pValue).apply();
        }
    }

    /**
     * Get an integer from persistent storage in the default preferences file
     *
     * @param pContext Context for accessing shared preferences location
     * @param pKey     Name of preference to retrieve
     * @param pDefault Value to return if preference does not exist
     * @return Preference value if it exists, or default value
     */
    public static int getIntPreference(Context pContext, String pKey, int pDefault) {
        // A missing key returns pDefault, so a default of 0 cannot be told apart from a stored 0.
        return pContext != null ? PreferenceManager.getDefaultSharedPreferences(pContext).getInt(pKey, pDefault) : pDefault;
    }

    /**
     * Set an integer value in persistent storage in the default preferences file
     *
     * @param pContext Context for accessing shared preferences location
     * @param pKey     Name of preference to modify
     * @param pValue   New value for preference
     */
    public static void setIntPreference(Context pContext, String pKey, int pValue) {
        if (pContext != null) {
            PreferenceManager.getDefaultSharedPreferences(pContext).edit().putInt(pKey, pValue).apply();
        }
    }

    /**
     * Get a long from persistent storage in the default preferences file
     *
     * @param pContext Context for accessing shared preferences location
     * @param pKey     Name of preference to retrieve
     * @param pDefault Value to return if preference does not exist
     * @return Preference value if it exists, or default value
     */
    public static long getLongPreference(Context pContext, String pKey, long pDefault) {
        return pContext != null ? PreferenceManager.getDefaultSharedPreferences(pContext).getLong(pKey, pDefault) : pDefault;
    }

    /**
     * Set a long integer in persistent storage in the default preferences file
     *
     * @param pContext Context for accessing shared preferences location
     * @param pKey     Name of preference to modify
     * @param pValue   New value for preference
     */
    public static void setLongPreference(Context pContext, String pKey, long pValue) {
        if (pContext != null) {
            PreferenceManager.getDefaultSharedPreferences(pContext).edit().putLong(pKey, pValue).apply();
        }
    }

    /**
     * Get a string from persistent storage in the default preferences file
     *
     * @param pContext Context for accessing shared preferences location
     * @param pKey     Name of preference to retrieve
     * @param pDefault Value to return if preference does not exist
     * @return Preference value if it exists, or default value
     */
    public static String getStringPreference(Context pContext, String pKey, String pDefault) {
        // A stored null string and a missing key both return pDefault.
        return pContext != null ? PreferenceManager.getDefaultSharedPreferences(pContext).getString(pKey, pDefault) : pDefault;
    }

    /**
     * Set a string in persistent storage in the default preferences file
     *
     * @param pContext Context for accessing shared preferences location
     * @param pKey     Name of preference to modify
     * @param pValue   New value for preference
     */
    public static void setStringPreference(Context pContext, String pKey, String pValue) {
        if (pContext != null) {
            // Putting a null value removes the key, so later reads return the caller's default.
            PreferenceManager.getDefaultSharedPreferences(pContext).edit().putString(pKey, pValue).apply();
        }
    }

    /**
     * Get a float from persistent storage in the default preferences file
     *
     * @param pContext Context for accessing shared preferences location
     * @param pKey     Name of preference to retrieve
     * @param pDefault Value to return if preference does not exist
     * @return Preference value if it exists, or default value
     */
    public static float getFloatPreference(Context pContext, String pKey, float pDefault) {
        return pContext != null ? PreferenceManager.getDefaultSharedPreferences(pContext).getFloat(pKey, pDefault) : pDefault;
    }

    /**
     * Set a float in persistent storage in the default preferences file
     *
     * @param pContext Context for accessing shared preferences location
     * @param pKey     Name of preference to modify
     * @param pValue   New value for preference
     */
    public static void setFloatPreference(Context pContext, String pKey, float pValue) {
        if (pContext != null) {
            PreferenceManager.getDefaultSharedPreferences(pContext).edit().putFloat(pKey, pValue).apply();
        }
    }

    /**
     * Clear preferences key-value
     *
     * @param pContext Context for accessing shared preferences location
     * @param pKey     Name of preference to modify
     */
    public static void clearPref(Context pContext, String pKey) {
        // Unlike the getters and setters, these two have no null check, so a null context throws.
        PreferenceManager.getDefaultSharedPreferences(pContext).edit().remove(pKey).apply();
    }
    /**
     * Clear all preferences key-value
     *
     * @param pContext Context for accessing shared preferences location
     */
    public static void clearAllPref(Context pContext) {
        // Removes every key in the default file, including the home-shortcut flag used by
        // AndroidUtils.
        PreferenceManager.getDefaultSharedPreferences(pContext).edit().clear().apply();
    }
}
