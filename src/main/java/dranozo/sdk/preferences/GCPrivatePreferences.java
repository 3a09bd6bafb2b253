/*
 * Stores string values in this app's private Android shared preferences file named "dranozo",
 * reading with a caller-supplied default and saving changes asynchronously through apply().
 */
package dranozo.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class GCPrivatePreferences {

    private final SharedPreferences preferences;

    public GCPrivatePreferences(Context context) {
        preferences = context.getSharedPreferences("dranozo", Context.MODE_PRIVATE);
    }

    public String getValueForKey(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setValueForKey(String key, String value) {
        // apply() returns before the change reaches disk.
        preferences.edit().putString(key, value).apply();
    }
}
