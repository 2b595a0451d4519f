/*
 * Fragment that loads the app's preference screen from the preferences XML resource when it is
 * created.
 */
package app.embeddings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.minevan.gnetface.R;

/**
 * Shows the settings of the application.
 */
@SuppressLint("NewApi")
public class SettingsFragment extends PreferenceFragment {

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the XML throws, the exception is ignored and the fragment shows no
        // preferences.
        try {
            addPreferencesFromResource(R.xml.preferences);
        } catch (Exception e) {
        }
    }
}
