/*
 * Shows the About screen inside the drawer layout inherited from MainActivity, inflating the about
 * layout into the shared content frame. On resume it checks the fourth navigation item, and the
 * back button closes an open drawer before leaving.
 */
package com.minevan.gnetface;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class About extends MainActivity {

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Back closes the drawer first and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets MainActivity's static lastInstance to this screen and turns off the inherited
        // scanEnabled flag.
        MainActivity.lastInstance = this;
        scanEnabled = false;
        LinearLayout content = findViewById(R.id.content_frame);

        getLayoutInflater().inflate(R.layout.about, content);

    }
    @Override
    protected void onResume() {

        super.onResume();
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Index 3 is the fourth menu item. Checking it in onResume restores the highlight when the
        // screen is returned to.
        MenuItem about_item = navigationView.getMenu().getItem(3);
        about_item.setChecked(true);
    }
}
