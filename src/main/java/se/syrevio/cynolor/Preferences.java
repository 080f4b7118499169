package se.syrevio.cynolor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences screen. Its one setting, pref_allownonrandom, lets the browser open files that
 * have no random access.
 */
public class Preferences extends PreferenceActivity {
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
