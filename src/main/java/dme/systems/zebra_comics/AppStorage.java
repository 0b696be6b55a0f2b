/*
 * Wraps the app's private SharedPreferences file named AppStorage behind a static shared instance;
 * getString returns null when the key is absent.
 */
package dme.systems.zebra_comics;

import android.content.Context;
import android.content.SharedPreferences;

public class AppStorage {

    public static AppStorage instance;

    private final SharedPreferences preferences;

    public AppStorage(Context context) {
        preferences = context.getSharedPreferences("AppStorage", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }
}
