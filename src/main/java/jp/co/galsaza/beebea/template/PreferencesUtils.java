/*
 * Wraps one private SharedPreferences file opened by name, giving a key check, a string read with
 * a default and a full clear.
 */
package jp.co.galsaza.beebea.template;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and clears one named preferences file (the old version's files, for SynchPrefs).
 */
public class PreferencesUtils {
    private final SharedPreferences mPreferences;

    public PreferencesUtils(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean isContainKey(String key) {
        return mPreferences.contains(key);
    }

    public String getStringValue(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void clearSharePreferences() {
        // commit() writes the emptied file synchronously before returning; its result is not
        // checked.
        mPreferences.edit().clear().commit();
    }
}
