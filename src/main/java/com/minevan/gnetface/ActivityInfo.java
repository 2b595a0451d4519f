/*
 * Shows the information screen. It writes the app name and installed version into the navigation
 * header, stores itself in the inherited infoActivity field, sets scanEnabled, and inflates its
 * layout into the shared content frame. Back closes an open drawer before leaving, and each resume
 * highlights the first drawer entry.
 */
package com.minevan.gnetface;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class ActivityInfo  extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            PackageInfo pInfo= getPackageManager().getPackageInfo(getPackageName(), 0);
            // The header reads appName, " v" and versionName. If the lookup fails, the header text
            // stays as it was and the rest of onCreate still runs.
            String version = pInfo.versionName;

            NavigationView navigationView=(NavigationView) findViewById(R.id.nav_view);
            View headerView =navigationView.getHeaderView(0);
            TextView navTextView =  headerView.findViewById(R.id.textViewappname);
            navTextView.setText(appName+" v" +version);
        }catch (Exception e){}

        infoActivity =this;
        scanEnabled =true;
        final LinearLayout contentFrameLayout = (LinearLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activityinfo, contentFrameLayout);

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NavigationView navigationView=(NavigationView) findViewById(R.id.nav_view);
        // Checks the first drawer entry, where Activity4 and Activity5 check the third.
        navigationView.getMenu().getItem(0).setChecked(true);
    }

}
