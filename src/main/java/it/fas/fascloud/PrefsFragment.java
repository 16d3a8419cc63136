/*
 * Builds the app's settings screen by inflating its preference entries from the preferences XML
 * resource.
 */
package it.fas.fascloud;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class PrefsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
