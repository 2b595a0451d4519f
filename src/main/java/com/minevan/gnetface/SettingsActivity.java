package com.minevan.gnetface;

import android.os.Bundle;

import com.google.android.material.navigation.NavigationView;

import app.embeddings.SettingsFragment;

/**
 * Shows the settings in the content frame; the screens read them again when they come back.
 */
public class SettingsActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(6).setChecked(true);
    }
}
